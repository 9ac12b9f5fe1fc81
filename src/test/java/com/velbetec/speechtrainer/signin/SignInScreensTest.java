package com.velbetec.speechtrainer.signin;

import static com.velbetec.speechtrainer.signin.SignInSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp_new_client.splash_screen.SpMainUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.credentials.SpLoginUiActivity;

import lib.common.lms.client.AuthService;
import lib.common.lms.client.RegistrationService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.core.server.config.ServerConfig;
import stubserver.StubServer;

/** The sign-in screens, each opened as SP opens it, on what a user types and taps. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {

	private static final String NEXT_SCREEN = "com.velbetec.speechtrainer.sp_new_client.ui.SpLanguageSelectionUiActivity";

	private static StubServer server;

	@BeforeClass
	public static void serve() throws Exception {
		server = SignInSupport.startServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void started() throws Exception {
		System.setProperty(ServerConfig.BASE_URL_SETTING, server.getBaseUrl());
		startedApp();
	}

	private static SpMainUiActivity onboarding() {
		return Robolectric.buildActivity(SpMainUiActivity.class, TrainerApplication.getIntentsProvider().getMainIntent()).setup().get();
	}

	private static Intent nextScreen(Activity activity) {
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void onboardingStartsAGuestAndMovesOnToTheNextScreen() throws Exception {
		SpMainUiActivity main = onboarding();
		assertEquals(4, ((ViewPager) main.findViewById(R.id.fragments_view_pager)).getAdapter().getCount());

		main.findViewById(R.id.register_btn).performClick();

		assertEquals(NEXT_SCREEN, nextScreen(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
		String deviceId = TrainerApplication.getDeviceInfo().getDeviceId();
		assertEquals(0, AuthService.verifyLogin(deviceId, deviceId).status);
		assertEquals(deviceId, TrainerApplication.getLessonRepository().getRegion());
		assertFalse(TrainerApplication.getLessonRepository().getSessionId().isEmpty());
	}

	@Test
	public void emailLoginChecksWhatIsTypedThenSignsIn() throws Exception {
		RegistrationService.register("ann@example.com", "secret123", "tablet");
		SpMainUiActivity main = onboarding();
		main.findViewById(R.id.login_btn).performClick();
		SpLoginUiActivity login = Robolectric.buildActivity(SpLoginUiActivity.class, nextScreen(main)).setup().get();

		type(login, R.id.user_mail, "ann@example");
		type(login, R.id.user_password, "secret123");
		login.findViewById(R.id.login_with_email).performClick();
		assertEquals("Please enter a valid e-mail address.", text(login, R.id.error));

		type(login, R.id.user_mail, "ann@example.com");
		type(login, R.id.user_password, "secret");
		login.findViewById(R.id.login_with_email).performClick();
		assertEquals("The password needs at least 8 characters.", text(login, R.id.error));

		type(login, R.id.user_password, "secret124");
		login.findViewById(R.id.show_password).performClick();
		assertSame(HideReturnsTransformationMethod.getInstance(), ((EditText) login.findViewById(R.id.user_password)).getTransformationMethod());
		assertEquals("Hide", text(login, R.id.show_password));
		login.findViewById(R.id.login_with_email).performClick();
		until(() -> login.findViewById(R.id.error).getVisibility() == View.VISIBLE);
		assertEquals("The e-mail address and the password do not match.", text(login, R.id.error));

		type(login, R.id.user_password, "secret123");
		login.findViewById(R.id.login_with_email).performClick();
		assertEquals(NEXT_SCREEN, nextScreen(login).getComponent().getClassName());
		assertEquals("ann@example.com", TrainerApplication.getLessonRepository().getRegion());
		assertFalse(TrainerApplication.getLessonRepository().getSessionId().isEmpty());
	}
}
