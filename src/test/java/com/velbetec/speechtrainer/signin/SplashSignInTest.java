/*
 * Drives SP's splash screen under Robolectric against a stub REST server and checks where it
 * leads. The cases are a guest signed in by device id, stored credentials signing in, the Login
 * flow when asked for, and the two error dialogs. The server runs once for the class, and each
 * test points the app's base URL at it before the shared start-up joins the initializer threads
 * and binds the download service. Each test then builds the splash and pumps the main looper
 * through until(), since sign-in and unit work end on background threads and post their results
 * back.
 */
package com.velbetec.speechtrainer.signin;

import static com.velbetec.speechtrainer.signin.SignInSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.database.keys.UserDataKey;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.sp_new_client.splash_screen.SplashScreenActivity;
import com.velbetec.speechtrainer.sp_new_client.splash_screen.SpSplashScreenActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.credentials.SpLoginSelectionUiActivity;
import com.velbetec.speechtrainer.unit.UnitManager;

import lib.common.lms.client.AuthService;
import lib.common.lms.client.RegistrationService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sdk.core.server.config.ServerConfig;
import stubserver.StubServer;

/** SP's start from its launcher: the splash signs in, then opens the Main or the Login flow. */
@RunWith(RobolectricTestRunner.class)
public class SplashSignInTest {

	/**
	 * Shared by all tests of the class: started once before the first test and stopped after the
	 * last.
	 */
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
		// Set before startedApp, so the app's start and the splash's sign-in already reach this
		// server's URL.
		System.setProperty(ServerConfig.BASE_URL_SETTING, server.getBaseUrl());
		// Joins the initializer threads and binds the download service, as Android would have done
		// before any screen opens.
		startedApp();
	}

	/** Starts SP as its launcher icon does and runs it until it opens another screen. */
	private static Intent launch() {
		// setup() runs create, start and resume, which sets off the splash's sign-in on background
		// work.
		SpSplashScreenActivity splash = Robolectric.buildActivity(SpSplashScreenActivity.class).setup().get();
		// The first wait ends as soon as any screen has been started, finished splash or not.
		until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// the splash finishes right after it starts the next screen, except for the Login flow
		until(() -> splash.isFinishing() || "Login".equals(shadowOf(splash).peekNextStartedActivity().getStringExtra("org.tankus.flowengine.FLOW_ID")));
		// getNextStartedActivity consumes the intent that the waits above only peeked at.
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void aFirstStartSignsInAGuestByDeviceIdThenOpensTheMainFlow() throws Exception {
		// No credentials are stored, so the splash signs a guest in with the device id as both
		// username and password, which verifyLogin below confirms with status 0.
		Intent main = launch();

		assertEquals("com.velbetec.speechtrainer.sp_new_client.ui.SpDashboardFlatUiActivity", main.getComponent().getClassName());
		assertEquals("Main", main.getStringExtra("org.tankus.flowengine.FLOW_ID"));
		String deviceId = TrainerApplication.getDeviceInfo().getDeviceId();
		Session session = TrainerApplication.getSession();
		assertEquals(deviceId, session.getUsername());
		assertTrue(session.isGuestMode());
		assertFalse(session.getSessionId().isEmpty());
		assertEquals(0, AuthService.verifyLogin(deviceId, deviceId).status);
		// The purchase plans arrive after the flow has opened, so the test waits for them in the
		// app settings before reading the first plan.
		until(() -> TrainerApplication.getAppSettings().getString(UserDataKey.PURCHASE_PLANS) != null);
		assertEquals("category.everyday_english", TrainerApplication.getPurchasePlan().getPlans().get(0).getBillerPlanId());
		// the LMS names the units' metadata of the server, which has a unit more than the bundled ones
		assertNotNull(UnitManager.getInstance().getUnit(1006));
	}

	@Test
	public void storedCredentialsSignInThenTheMainFlowOrTheLoginFlowWhenItIsAskedFor() throws Exception {
		// The account is registered on the server first, so the credentials stored next can sign
		// in.
		RegistrationService.register("ann@example.com", "secret123", "tablet");
		TrainerApplication.getSession().setCredentials("ann@example.com", "secret123", false);

		assertEquals("Main", launch().getStringExtra("org.tankus.flowengine.FLOW_ID"));
		assertEquals("ann@example.com", TrainerApplication.getSession().getUsername());
		assertFalse(TrainerApplication.getSession().getSessionId().isEmpty());

		// commit writes the show-login flag before the next launch reads it; with the same stored
		// credentials, that flag alone turns the Main flow into the Login flow.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SplashScreenActivity.SHOW_LOGIN_KEY, true).commit();
		Intent login = launch();
		assertEquals(SpLoginSelectionUiActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("Login", login.getStringExtra("org.tankus.flowengine.FLOW_ID"));
	}

	@Test
	public void withoutANetworkTheNoConnectivityDialogOffersToWriteToUs() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection, so the splash shows its dialog
		// instead of signing in.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SpSplashScreenActivity splash = Robolectric.buildActivity(SpSplashScreenActivity.class).setup().get();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connection problem", shadowOf(dialog).getTitle().toString());
		assertEquals(splash.getString(com.velbetec.speechtrainer.R.string.no_network_error_message), shadowOf(dialog).getMessage().toString());
		// The neutral button writes to support: it starts a send intent with a content URI
		// attached and finishes the splash.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		Intent report = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, report.getAction());
		assertArrayEquals(new String[]{"support@example.com"}, report.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("content", ((Uri) report.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aServerThatDoesNotAnswerShowsTheConnectionErrorDialog() throws Exception {
		StubServer gone = StubServer.start(0);
		gone.stop();
		RegistrationService.register("ann@example.com", "secret123", "tablet");
		TrainerApplication.getSession().setCredentials("ann@example.com", "secret123", false);

		SpSplashScreenActivity splash = Robolectric.buildActivity(SpSplashScreenActivity.class).setup().get();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sign-in failed", shadowOf(dialog).getTitle().toString());
		// Confirming the sign-in error closes the splash without opening any other screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
