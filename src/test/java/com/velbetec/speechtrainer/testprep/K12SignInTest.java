/*
 * Tests of the start-up and sign-in path: the splash, the e-mail and guest login, and the
 * registration form. One stub server, serving the bundled units archive, is shared by the whole
 * class. Before each test the application is reinstalled through LessonsSupport and the download
 * service is bound through a shadow. AsyncTask work also runs synchronously, so only main-looper
 * callbacks need idle(). Each test drives the screens and inspects the next started intent, the
 * latest alert dialog, the session and the shared preferences.
 */
package com.velbetec.speechtrainer.testprep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.sp_new_client.splash_screen.SplashScreenActivity;
import com.velbetec.speechtrainer.testprep.main.K12MainActivity;
import com.velbetec.speechtrainer.testprep.ui.K12EmailLoginUiActivity;
import com.velbetec.speechtrainer.testprep.ui.K12RegisterExtraDataUiActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubserver.StubServer;

/** K12's start: the splash, its Login flow or silent sign-in, the e-mail login and the registration details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = K12TrainerApplication.class)
public class K12SignInTest {

	/**
	 * Static and shared by all tests. A test that stops it must start it again.
	 */
	private static StubServer server;
	private final TrainerApplication app = (TrainerApplication) RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws IOException {
		server = StubServer.start(0, new File("src/main/assets/units/units2.zip"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * K12 has started (LessonsSupport: its units installed, its flows in a fresh engine); the host has
	 * bound the download service; background work runs at once.
	 */
	@Before
	public void started() throws Exception {
		LessonsSupport.startedApp();
		// The shadow answers a bindService for this intent with the service's own binder, so
		// bindDownloaderService connects without a real system.
		DownloaderService service = Robolectric.setupService(DownloaderService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloaderService.class),
				new ComponentName(app, DownloaderService.class), service.onBind(null));
		app.bindDownloaderService();
		// AsyncTask bodies now run on the calling thread. Their results are still posted to the
		// main looper, which is why idle() is called after actions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		idle();
	}

	@After
	public void dropFlows() throws Exception {
		LessonsSupport.dropFlows();
	}

	private static void idle() {
		// Runs only the main-looper tasks due at the current clock time. Delayed ones need
		// idleFor, as the splash progress test uses.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(AlertDialog dialog) {
		// Formats a dialog as "title: message", the form every dialog assertion here compares
		// against.
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	@Test
	public void splashShowsItsProgressAndOpensTheLoginFlow() {
		// With no stored credentials and the Login flow not disabled, the splash starts the e-mail
		// login for result.
		K12MainActivity splash = Robolectric.buildActivity(K12MainActivity.class).setup().get();

		Intent login = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals(K12EmailLoginUiActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("Login", login.getStringExtra("org.tankus.flowengine.FLOW_ID"));
		TextView progress = splash.findViewById(R.id.progress_text);
		// Each idleFor advances the clock by 800 ms. The text reads "Loading…" at 800 ms and
		// "Signing in…" at 1600 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertEquals("Loading…", progress.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertEquals("Signing in…", progress.getText().toString());
	}

	/** As a sign-in leaves them: an account, its stored credentials and no Login flow to show. */
	private static void signedInBefore(String password) {
		// Registers the account with password "secret12", then stores the given password. A
		// different password makes the stored one wrong. The boolean is written with commit(),
		// which is synchronous, so the splash reads SHOW_LOGIN_KEY as false and skips the Login
		// flow.
		assertTrue(TrainerApplication.getLmsConnection().registerNewUser("ann@example.com", "secret12").succeeded);
		TrainerApplication.getSession().setCredentials("ann@example.com", password, false);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SplashScreenActivity.SHOW_LOGIN_KEY, false).commit();
	}

	@Test
	public void splashSignsInWithTheStoredCredentialsAndOpensTheMainFlow() {
		signedInBefore("secret12");

		K12MainActivity splash = Robolectric.buildActivity(K12MainActivity.class).setup().get();
		// Lets the sign-in callbacks run, after which the splash starts the Main flow's dashboard.
		idle();

		Intent main = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals("com.velbetec.speechtrainer.testprep.ui.K12DashboardFlatUiActivity", main.getComponent().getClassName());
		assertEquals("Main", main.getStringExtra("org.tankus.flowengine.FLOW_ID"));
		Session session = TrainerApplication.getSession();
		assertFalse(session.getSessionId().isEmpty());
		assertEquals("ann@example.com", session.getUsername());
	}

	@Test
	public void splashOffersResetOrExitWhenTheStoredPasswordIsRefused() {
		signedInBefore("wrong-password");

		K12MainActivity splash = Robolectric.buildActivity(K12MainActivity.class).setup().get();
		idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sign-in failed: Signing in did not work: The user name and password do not match", text(dialog));
		assertEquals("Sign in again", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The negative button exits: the splash finishes and starts nothing.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void splashSignsInAgainAfterTheLmsDroppedItsSession() {
		signedInBefore("secret12");
		Session session = TrainerApplication.getSession();
		session.saveCredentials("dropped-session", "key", "signature");
		session.setUserId(System.currentTimeMillis() + 3600000); // the session seems alive

		K12MainActivity splash = Robolectric.buildActivity(K12MainActivity.class).setup().get();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sign-in failed: Signing in did not work: The session is not valid", text(dialog));
		// Only one choice is offered for a dropped session, re-signing in.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility()); // one button
		// Signing in again replaces the dropped session id with a fresh one and opens the Main
		// flow.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("Main", shadowOf(splash).getNextStartedActivityForResult().intent.getStringExtra("org.tankus.flowengine.FLOW_ID"));
		assertNotEquals("dropped-session", session.getSessionId());
	}

	@Test
	public void splashClosesAfterTheConnectionErrorDialog() throws Exception {
		signedInBefore("secret12");
		server.stop(); // the units' metadata can't be had

		K12MainActivity splash;
		// The finally block restarts the shared server even if building the splash throws, so
		// later tests still have one. startServer() assigns a new server to the static field.
		try {
			splash = Robolectric.buildActivity(K12MainActivity.class).setup().get();
			idle();
		} finally {
			startServer();
		}

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sign-in failed: There is no network connection. Please check it and try again.", text(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(splash.isFinishing());
	}

	/** The e-mail login as K12's start opens it: its Login flow. */
	private static K12EmailLoginUiActivity login() {
		K12MainActivity splash = Robolectric.buildActivity(K12MainActivity.class).setup().get();
		Intent intent = shadowOf(splash).getNextStartedActivityForResult().intent;
		shadowOf(splash).clearNextStartedActivities();
		return Robolectric.buildActivity(K12EmailLoginUiActivity.class, intent).setup().get();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Returns null when the screen started nothing, so callers can compare with a class name
	 * directly.
	 */
	private static String opened(Activity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void emailLoginChecksItsFieldsAsTheyAreTyped() {
		K12EmailLoginUiActivity login = login();
		View button = login.findViewById(R.id.btn_login);

		// The fields are checked on each text change. Five characters is too short for a password,
		// and an empty username is invalid.
		type(login, R.id.signin_password_input, "short");
		assertEquals(View.VISIBLE, login.findViewById(R.id.password_invalid_text).getVisibility());
		assertFalse(button.isEnabled());
		type(login, R.id.signin_username_input, "ann@example.com");
		assertEquals(View.INVISIBLE, login.findViewById(R.id.username_invalid_text).getVisibility());
		assertTrue(button.isEnabled());
		type(login, R.id.signin_password_input, "secret12");
		assertEquals(View.INVISIBLE, login.findViewById(R.id.password_invalid_text).getVisibility());
		type(login, R.id.signin_username_input, "");
		assertEquals(View.VISIBLE, login.findViewById(R.id.username_invalid_text).getVisibility());
		assertFalse(button.isEnabled());
	}

	@Test
	public void guestLoginRegistersTheDeviceThenLogsInAndRestarts() throws Exception {
		K12EmailLoginUiActivity login = login();
		// Guest login registers the device's session id as both username and password; verifyLogin
		// with it returning 0 confirms that.
		login.findViewById(R.id.loginGuest).performClick();
		idle();

		assertEquals(K12RegisterExtraDataUiActivity.class.getName(), opened(login));
		String device = TrainerApplication.getDeviceInfo().getSessionId();
		assertEquals(0, lib.common.lms.client.AuthService.verifyLogin(device, device).status);
		// The default is true, so false proves the guest login wrote the preference.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SplashScreenActivity.SHOW_LOGIN_KEY, true));
		assertTrue(TrainerApplication.getSession().isGuestMode()); // a guest

		// With the session ended, the same button restarts the program instead of opening the
		// form.
		TrainerApplication.getSession().logout(); // the session has ended
		login.findViewById(R.id.loginGuest).performClick();
		idle();
		assertRestarted();
	}

	/** The program started again from its launcher. */
	private void assertRestarted() {
		// The restart is started on the application, not the login screen. It targets the
		// package's launch component and its flags are exactly CLEAR_TOP | NEW_TASK.
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), restart.getComponent());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
	}

	/**
	 * Types both fields, then sends and runs the sign-in callbacks before the caller checks the
	 * result.
	 */
	private static void logIn(K12EmailLoginUiActivity login, String email, String password) {
		type(login, R.id.signin_username_input, email);
		type(login, R.id.signin_password_input, password);
		login.findViewById(R.id.btn_login).performClick();
		idle();
	}

	@Test
	public void emailLoginTurnsTheGuestIntoItsEmailAccountUnlessAnotherAccountHasIt() throws Exception {
		// An account registered for this address first makes the guest's e-mail login fail with
		// the in-use dialog. The next login uses an unregistered address, and the guest account
		// takes it over with the given password.
		assertTrue(TrainerApplication.getLmsConnection().registerNewUser("bob@example.com", "bobsecret1").succeeded);
		K12EmailLoginUiActivity login = login();
		login.findViewById(R.id.loginGuest).performClick();
		idle();

		logIn(login, "bob@example.com", "whatever12");
		assertEquals("E-mail address in use: Another account has this e-mail address.", text(ShadowAlertDialog.getLatestAlertDialog()));

		logIn(login, "ann@example.com", "secret12");
		assertEquals(K12RegisterExtraDataUiActivity.class.getName(), opened(login));
		assertEquals(0, lib.common.lms.client.AuthService.verifyLogin("ann@example.com", "secret12").status);
		assertEquals("ann@example.com", TrainerApplication.getSession().getUsername());
		assertFalse(TrainerApplication.getSession().isGuestMode());
	}

	@Test
	public void emailLoginWithoutASessionSignsInOnlyAnAccountTheLmsKnows() {
		// No guest session exists here, so e-mail login only signs in an account the server
		// already has, and a wrong password is refused.
		assertTrue(TrainerApplication.getLmsConnection().registerNewUser("ann@example.com", "secret12").succeeded);
		K12EmailLoginUiActivity login = login();

		logIn(login, "ann@example.com", "wrong-password");
		assertEquals("Sign-in failed: This e-mail address and password may not sign in here. Please ask your school.",
				text(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(1, app.getSharedPreferences("device_info", 0).getInt("vendor_id", -1)); // the program's own vendor

		logIn(login, "ann@example.com", "secret12");
		assertEquals(K12RegisterExtraDataUiActivity.class.getName(), opened(login));
		assertFalse(TrainerApplication.getSession().getSessionId().isEmpty());
		assertEquals(0, app.getSharedPreferences("device_info", 0).getInt("vendor_id", -1)); // the account's vendor
	}

	@Test
	public void registrationDetailsGoToK12RegisterThenTheProgramStartsAgain() {
		K12EmailLoginUiActivity login = login();
		login.findViewById(R.id.loginGuest).performClick();
		idle();
		// The controller is kept so the test can pause, stop and destroy the form at the end.
		ActivityController<K12RegisterExtraDataUiActivity> form = Robolectric.buildActivity(K12RegisterExtraDataUiActivity.class,
				shadowOf(login).getNextStartedActivity()).setup();
		Activity details = form.get();
		// getPosted returns null until something has been posted to this path.
		String path = "/services/examplecorp_rest/k12Register";

		// Sending with empty fields shows the missing-details note and posts nothing.
		details.findViewById(R.id.k12_details_send).performClick();
		assertEquals(View.VISIBLE, details.findViewById(R.id.k12_details_missing).getVisibility());
		assertNull(server.getPosted(path));

		type(details, R.id.k12_details_first_name, "Ann");
		type(details, R.id.k12_details_email, "ann@example.com");
		type(details, R.id.k12_details_phone, "555 0100");
		type(details, R.id.k12_details_age, "14");
		type(details, R.id.k12_details_primary_school, "Hill School");
		((android.widget.RadioButton) details.findViewById(R.id.k12_details_student)).setChecked(true);
		details.findViewById(R.id.k12_details_send).performClick();
		idle();

		// The posted body is JSON. Choosing the student role sends "1", and the age goes as a
		// number.
		JsonObject sent = JsonParser.parseString(new String(server.getPosted(path), StandardCharsets.UTF_8)).getAsJsonObject();
		assertEquals("Ann", sent.get("first_name").getAsString());
		assertEquals("555 0100", sent.get("phone_number").getAsString());
		assertEquals("1", sent.get("role").getAsString());
		assertEquals(14, sent.get("age").getAsInt());
		assertEquals("Hill School", sent.get("primary_school_name").getAsString());
		assertRestarted();

		TrainerApplication.getSession().logout(); // without a session the server refuses them
		details.findViewById(R.id.k12_details_send).performClick();
		idle();
		assertEquals("Details not sent: No session or no details", text(ShadowAlertDialog.getLatestAlertDialog()));

		details.findViewById(R.id.k12_details_send).performClick(); // and the user leaves the form before the answer
		// The form is destroyed before idle() delivers the answer. The test has no assertion after
		// this and passes only if delivering the answer to a destroyed form throws nothing.
		form.pause().stop().destroy();
		idle();
	}
}
