/*
 * Robolectric tests walk the sign-in screens: the onboarding, e-mail login and registration,
 * password recovery, login selection, Facebook login, the details form after login and the
 * profile. Each screen is built from the intent the previous one started, found through
 * nextScreen, so the tests follow the app's own navigation. A server from SignInSupport answers
 * the account calls; before each test its URL is set as the server config property and startedApp
 * runs. Tests check what each screen shows and which comes next, then check the session (user
 * name, session id, login provider, guest mode) and, through AuthService.verifyLogin, what the
 * server holds. Screens that restart the app start the splash from the application context, which
 * restart reads.
 */
package com.velbetec.speechtrainer.signin;

import static com.velbetec.speechtrainer.signin.SignInSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.sp_new_client.splash_screen.SpMainUiActivity;
import com.velbetec.speechtrainer.sp_new_client.splash_screen.SpSplashScreenActivity;
import com.velbetec.speechtrainer.sp_new_client.splash_screen.SplashScreenActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.credentials.SpEmailLoginUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.credentials.SpForgotPasswordUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.credentials.SpLoginSelectionUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.credentials.SpLoginUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpDashboardFlatUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpLanguageSelectionUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.userprofile.SpUserProfileUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.user_details_input_after_login.GenderAgeFormAfterLoginActivity;

import lib.common.lms.client.AuthService;
import lib.common.lms.client.RegistrationService;

import com.squareup.picasso.PicassoProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.flow.FlowEngine;

import sdk.core.server.config.ServerConfig;
import stubserver.StubServer;

/** The sign-in screens, each opened as SP opens it, on what a user types and taps. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {

	/**
	 * Held as a string and compared with the component class name of the intent started after a
	 * successful sign-in.
	 */
	private static final String NEXT_SCREEN = "com.velbetec.speechtrainer.sp_new_client.ui.SpLanguageSelectionUiActivity";

	private static StubServer server;

	@BeforeClass
	public static void serve() throws Exception {
		// Started once for the class and stopped in stopServer after the last test.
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

	/**
	 * Built from the intents provider's main intent, so the onboarding gets the same extras as
	 * when the app opens it.
	 */
	private static SpMainUiActivity onboarding() {
		return Robolectric.buildActivity(SpMainUiActivity.class, TrainerApplication.getIntentsProvider().getMainIntent()).setup().get();
	}

	/**
	 * Sign-in work ends on background threads, so this waits with peek, which leaves the queue
	 * untouched, and only then takes the intent; taking it removes it, so a later call sees only
	 * newer starts.
	 */
	private static Intent nextScreen(Activity activity) {
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * setText fires the field's text watchers as typing does, which is what makes validation views
	 * react in the registration test.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void onboardingStartsAGuestAndMovesOnToTheNextScreen() throws Exception {
		SpMainUiActivity main = onboarding();
		// The onboarding pager holds four pages.
		assertEquals(4, ((ViewPager) main.findViewById(R.id.fragments_view_pager)).getAdapter().getCount());

		main.findViewById(R.id.register_btn).performClick();

		assertEquals(NEXT_SCREEN, nextScreen(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
		// The guest account uses the device id as both user name and password; status 0 is what
		// the server returns for an accepted login, as the registration test also checks.
		String deviceId = TrainerApplication.getDeviceInfo().getDeviceId();
		assertEquals(0, AuthService.verifyLogin(deviceId, deviceId).status);
		assertEquals(deviceId, TrainerApplication.getSession().getUsername());
		assertFalse(TrainerApplication.getSession().getSessionId().isEmpty());
	}

	@Test
	public void onboardingTellsWhenTheServerCannotSignTheGuestIn() throws Exception {
		StubServer.start(0).stop();
		SpMainUiActivity main = onboarding();
		main.findViewById(R.id.register_btn).performClick();

		// message waits past the progress dialog to the failure dialog.
		AlertDialog failed = message();
		assertEquals("Sign-in failed", shadowOf(failed).getTitle().toString());
		assertEquals(main.getString(R.string.general_error_contact_support), shadowOf(failed).getMessage().toString());
		// The negative button closes the onboarding and starts no further screen.
		failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void emailLoginChecksWhatIsTypedThenSignsIn() throws Exception {
		// The account exists on the server before the app tries to sign in with it.
		RegistrationService.register("ann@example.com", "secret123", "tablet");
		SpMainUiActivity main = onboarding();
		main.findViewById(R.id.login_btn).performClick();
		SpLoginUiActivity login = Robolectric.buildActivity(SpLoginUiActivity.class, nextScreen(main)).setup().get();

		// The malformed address and, below, the 6-character password are reported right after the
		// click with no waiting, unlike the mismatch further down, which needs the server's
		// answer.
		type(login, R.id.user_mail, "ann@example");
		type(login, R.id.user_password, "secret123");
		login.findViewById(R.id.login_with_email).performClick();
		assertEquals("Please enter a valid e-mail address.", text(login, R.id.error));

		type(login, R.id.user_mail, "ann@example.com");
		type(login, R.id.user_password, "secret");
		login.findViewById(R.id.login_with_email).performClick();
		assertEquals("The password needs at least 8 characters.", text(login, R.id.error));

		type(login, R.id.user_password, "secret124");
		// Tapping show_password turns the field to plain text and relabels the toggle Hide.
		login.findViewById(R.id.show_password).performClick();
		assertSame(HideReturnsTransformationMethod.getInstance(), ((EditText) login.findViewById(R.id.user_password)).getTransformationMethod());
		assertEquals("Hide", text(login, R.id.show_password));
		login.findViewById(R.id.login_with_email).performClick();
		// The mismatch is known only when the server replies, so the test waits for the error view
		// to appear.
		until(() -> login.findViewById(R.id.error).getVisibility() == View.VISIBLE);
		assertEquals("The e-mail address and the password do not match.", text(login, R.id.error));

		// With the registered password the login moves on, and the session takes the address as
		// its user name.
		type(login, R.id.user_password, "secret123");
		login.findViewById(R.id.login_with_email).performClick();
		assertEquals(NEXT_SCREEN, nextScreen(login).getComponent().getClassName());
		assertEquals("ann@example.com", TrainerApplication.getSession().getUsername());
		assertFalse(TrainerApplication.getSession().getSessionId().isEmpty());
	}

	@Test
	public void passwordRecoveryOffersTheAccountLastSignedInByEmail() throws Exception {
		RegistrationService.register("ann@example.com", "secret123", "tablet");
		SpMainUiActivity main = onboarding();
		main.findViewById(R.id.login_btn).performClick();
		SpLoginUiActivity login = Robolectric.buildActivity(SpLoginUiActivity.class, nextScreen(main)).setup().get();
		type(login, R.id.user_mail, "ann@example.com");
		type(login, R.id.user_password, "secret123");
		login.findViewById(R.id.login_with_email).performClick();
		// Called to wait for the sign-in to finish and to consume the intent it started; the
		// address is now remembered for the next login screen.
		nextScreen(login);

		SpMainUiActivity again = onboarding();
		again.findViewById(R.id.login_btn).performClick();
		SpLoginUiActivity next = Robolectric.buildActivity(SpLoginUiActivity.class, nextScreen(again)).setup().get();
		next.findViewById(R.id.forgot_password).performClick();
		// The recovery screen opened from the second login is prefilled with the last address used
		// by e-mail, and its reset button is enabled at once.
		SpForgotPasswordUiActivity forgot = Robolectric.buildActivity(SpForgotPasswordUiActivity.class, nextScreen(next)).setup().get();
		assertEquals("ann@example.com", text(forgot, R.id.reset_email_input));
		assertTrue(forgot.findViewById(R.id.btn_reset).isEnabled());
	}

	/** The message dialog shown once the work behind its progress dialog ends. */
	private static AlertDialog message() {
		// ProgressDialog is itself an AlertDialog, so it is excluded explicitly; instanceof also
		// rejects a null latest dialog, and the dialog must be showing.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The Login flow's first screen, as the flow opens it. */
	private static SpLoginSelectionUiActivity loginSelection() {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// Robolectric records the intent the "Login" flow starts from a bare activity, and the
		// selection screen is built from that.
		FlowEngine.getInstance().initiateFlow("Login").start(from);
		return Robolectric.buildActivity(SpLoginSelectionUiActivity.class, nextScreen(from)).setup().get();
	}

	/**
	 * The restart is started from the application context rather than from an activity, so it is
	 * read from the application's shadow.
	 */
	private static Intent restart() {
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void registeringAnEmailGivesTheAccountItsCredentialsAndRestarts() throws Exception {
		// The address is already registered, so the first registration attempt with it must fail
		// as in use.
		RegistrationService.register("ann@example.com", "secret123", "tablet");
		SpLoginSelectionUiActivity selection = loginSelection();
		selection.findViewById(R.id.login_with_email).performClick();
		Intent email = nextScreen(selection);
		assertEquals(SpLoginUiActivity.class.getName(), email.getComponent().getClassName()); // the e-mail login, which links to registering
		SpLoginUiActivity login = Robolectric.buildActivity(SpLoginUiActivity.class, email).setup().get();
		login.findViewById(R.id.go_to_register).performClick();
		SpEmailLoginUiActivity register = Robolectric.buildActivity(SpEmailLoginUiActivity.class, nextScreen(login)).setup().get();

		type(register, R.id.signin_username_input, "ann@example.com");
		type(register, R.id.signin_password_input, "other123");
		register.findViewById(R.id.btn_login).performClick();
		assertEquals("E-mail address in use", shadowOf(message()).getTitle().toString());

		// The address without a domain suffix is flagged as it is typed and the button is
		// disabled, with no request made.
		type(register, R.id.signin_username_input, "bob@example");
		assertEquals(View.VISIBLE, register.findViewById(R.id.username_invalid_text).getVisibility());
		assertFalse(register.findViewById(R.id.btn_login).isEnabled());
		// The trailing space is dropped: the account verified below and the session's user name
		// have none.
		type(register, R.id.signin_username_input, "bob@example.com ");
		type(register, R.id.signin_password_input, "password1");
		register.findViewById(R.id.btn_login).performClick();

		// A successful registration finishes the screen and restarts the app at the splash,
		// leaving the session out of guest mode.
		assertEquals(SpSplashScreenActivity.class.getName(), restart().getComponent().getClassName());
		assertTrue(register.isFinishing());
		assertEquals(0, AuthService.verifyLogin("bob@example.com", "password1").status);
		assertEquals("bob@example.com", TrainerApplication.getSession().getUsername());
		assertFalse(TrainerApplication.getSession().isGuestMode());
	}

	@Test
	public void aForgottenPasswordIsResetForAKnownEmailOnly() throws Exception {
		RegistrationService.register("ann@example.com", "secret123", "tablet");
		SpMainUiActivity main = onboarding();
		main.findViewById(R.id.login_btn).performClick();
		SpLoginUiActivity login = Robolectric.buildActivity(SpLoginUiActivity.class, nextScreen(main)).setup().get();
		login.findViewById(R.id.forgot_password).performClick();
		SpForgotPasswordUiActivity forgot = Robolectric.buildActivity(SpForgotPasswordUiActivity.class, nextScreen(login)).setup().get();

		// An invalid address keeps the reset button disabled.
		type(forgot, R.id.reset_email_input, "ann@example");
		assertFalse(forgot.findViewById(R.id.btn_reset).isEnabled());
		// A well-formed but unregistered address reaches the server and gets the unknown-address
		// dialog, dismissed so the next attempt can show its own.
		type(forgot, R.id.reset_email_input, "nobody@example.com");
		forgot.findViewById(R.id.btn_reset).performClick();
		AlertDialog unknown = message();
		assertEquals("Unknown e-mail address", shadowOf(unknown).getTitle().toString());
		unknown.dismiss();

		type(forgot, R.id.reset_email_input, "ann@example.com");
		forgot.findViewById(R.id.btn_reset).performClick();
		AlertDialog sent = message();
		assertEquals("Password recovery", shadowOf(sent).getTitle().toString());
		assertEquals("We sent the way to a new password to ann@example.com.", shadowOf(sent).getMessage().toString());
		// Accepting the sent dialog finishes the screen with RESULT_OK.
		sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
		assertTrue(forgot.isFinishing());
	}

	@Test
	public void loginSelectionOpensThePolicyOrRecordsFacebookAndRestarts() {
		String deviceId = TrainerApplication.getDeviceInfo().getDeviceId();
		// The device id as user name and password, as the guest account uses, is stored before the
		// screen opens.
		TrainerApplication.getSession().setCredentials(deviceId, deviceId, true);
		SpLoginSelectionUiActivity selection = loginSelection();

		selection.findViewById(R.id.privacy_policy).performClick();
		// The policy opens as an ACTION_VIEW intent carrying the policy page as its data.
		Intent policy = shadowOf(selection).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		assertEquals("https://www.example.com/privacy", policy.getDataString());

		// On this screen the Facebook button only records the provider and restarts the app; no
		// screen of its own follows.
		selection.findViewById(R.id.login_with_facebook).performClick();
		assertEquals(Session.LoginProvider.FACEBOOK, TrainerApplication.getSession().getLoginProvider());
		assertEquals(SpSplashScreenActivity.class.getName(), restart().getComponent().getClassName());
	}

	@Test
	public void facebookLoginThroughTheStandInIsCancelledAndTheFormComesBack() {
		// Without the facebook.user property, which the next test sets, the Facebook login ends
		// cancelled: the progress bar is hidden, no screen starts and the provider stays NONE.
		SpMainUiActivity main = onboarding();
		main.findViewById(R.id.login_btn).performClick();
		SpLoginUiActivity login = Robolectric.buildActivity(SpLoginUiActivity.class, nextScreen(main)).setup().get();

		login.findViewById(R.id.login_with_facebook).performClick();
		// The progress bar is hidden when the attempt ends; idling then runs anything it posted
		// before the checks.
		until(() -> login.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
		idle();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		assertEquals(Session.LoginProvider.NONE, TrainerApplication.getSession().getLoginProvider());
	}

	@Test
	public void facebookLoginSignsTheNamedUserInToTheMainFlowWhoseProfileShowsThem() throws Exception {
		// The property gives the Facebook id and display name separated by a comma; it is cleared
		// once the language screen is built so later tests start without it.
		System.setProperty("facebook.user", "1017,Dana Levi");
		SpMainUiActivity main = onboarding();
		main.findViewById(R.id.login_btn).performClick();
		SpLoginUiActivity login = Robolectric.buildActivity(SpLoginUiActivity.class, nextScreen(main)).setup().get();
		login.findViewById(R.id.login_with_facebook).performClick();
		Activity language = Robolectric.buildActivity(SpLanguageSelectionUiActivity.class, nextScreen(login)).setup().get();
		System.clearProperty("facebook.user");
		assertEquals("1017", TrainerApplication.getSession().getUsername()); // the LMS account of the Facebook id
		assertFalse(TrainerApplication.getSession().getSessionId().isEmpty());

		// Cancelling the language screen opens the details form.
		language.findViewById(R.id.cancel).performClick();
		GenderAgeFormAfterLoginActivity details = Robolectric.buildActivity(GenderAgeFormAfterLoginActivity.class, nextScreen(language)).setup().get();
		details.findViewById(R.id.male_icon).performClick();
		details.findViewById(R.id.adultAgeGroup).performClick();
		((Spinner) details.findViewById(R.id.languagePickerButton)).setSelection(2);
		// Idling delivers the spinner's selection to its listener before save.
		idle();
		details.findViewById(R.id.saveButton).performClick();
		Intent flow = nextScreen(details);
		assertEquals(SpDashboardFlatUiActivity.class.getName(), flow.getComponent().getClassName()); // the Main flow's first
		SpDashboardFlatUiActivity dashboard = Robolectric.buildActivity(SpDashboardFlatUiActivity.class, flow).setup().get();
		dashboard.findViewById(R.id.profile_button).performClick();
		Robolectric.setupContentProvider(PicassoProvider.class); // as Android does from the manifest
		SpUserProfileUiActivity profile = Robolectric.buildActivity(SpUserProfileUiActivity.class, nextScreen(dashboard)).setup().get();
		// The profile shows the name given in the property and the Facebook picture in place of
		// the own profile picture.
		assertEquals("Dana Levi", text(profile, R.id.user_name));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.facebook_user_image).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.user_profile_picture).getVisibility());
	}

	@Test
	public void theDetailsAfterLoginKeepGenderAgeAndLanguageThenOpenTheMainFlow() {
		// Cleared so the language checked at the end can come only from the picker.
		TrainerApplication.getAppState().setLanguage(null);
		// after signing in: the language screen, then the details
		Activity language = Robolectric.buildActivity(SpLanguageSelectionUiActivity.class,
				TrainerApplication.getIntentsProvider().getNextScreenIntent()).setup().get();
		language.findViewById(R.id.cancel).performClick();
		Intent form = nextScreen(language);
		assertEquals(GenderAgeFormAfterLoginActivity.class.getName(), form.getComponent().getClassName());
		GenderAgeFormAfterLoginActivity details = Robolectric.buildActivity(GenderAgeFormAfterLoginActivity.class, form).setup().get();
		// The age section stays hidden until a gender is chosen.
		assertEquals(View.GONE, details.findViewById(R.id.ageGroupFormSection).getVisibility());

		details.findViewById(R.id.female_icon).performClick();
		assertTrue(details.findViewById(R.id.female_icon).isSelected());
		assertEquals(View.VISIBLE, details.findViewById(R.id.ageGroupFormSection).getVisibility());
		// Choosing female switches the age icons to the female set; the teen icon comes from
		// age_group_f2.
		assertEquals(R.drawable.age_group_f2, shadowOf(((ImageView) details.findViewById(R.id.teenAgeGroupIcon)).getDrawable()).getCreatedFromResId());

		details.findViewById(R.id.teenAgeGroup).performClick();
		// Choosing an age group reveals the native-language picker and the save button.
		assertEquals(View.VISIBLE, details.findViewById(R.id.nativeLanguageSection).getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.saveButton).getVisibility());
		((Spinner) details.findViewById(R.id.languagePickerButton)).setSelection(16);
		// Idling delivers the selection of position 16 before save; it is stored as "es".
		idle();
		details.findViewById(R.id.saveButton).performClick();

		Intent main = nextScreen(details);
		// The next intent names the Main flow in the flow engine's FLOW_ID extra.
		assertEquals("Main", main.getStringExtra("org.tankus.flowengine.FLOW_ID"));
		assertTrue(details.isFinishing());
		assertEquals("es", TrainerApplication.getAppState().getLanguage());
		// Gender and age group are kept as upper-case names in the app_data preferences.
		SharedPreferences profile = details.getSharedPreferences("app_data", Context.MODE_PRIVATE);
		assertEquals("FEMALE", profile.getString("gender", null));
		assertEquals("TEEN", profile.getString("age_group", null));
	}

	/** After signing in with no language yet: the language screen, cancelled, then the details. */
	private static GenderAgeFormAfterLoginActivity detailsAfterLogin() {
		// Clearing the language makes the screens run as after a first sign-in: the language
		// screen, then the details.
		TrainerApplication.getAppState().setLanguage(null);
		Activity language = Robolectric.buildActivity(SpLanguageSelectionUiActivity.class,
				TrainerApplication.getIntentsProvider().getNextScreenIntent()).setup().get();
		language.findViewById(R.id.cancel).performClick();
		return Robolectric.buildActivity(GenderAgeFormAfterLoginActivity.class, nextScreen(language)).setup().get();
	}

	@Test
	public void theDetailsAfterLoginKeepTheLanguageThePickerShowsWhenTheUserPicksNone() {
		GenderAgeFormAfterLoginActivity details = detailsAfterLogin();
		details.findViewById(R.id.male_icon).performClick();
		details.findViewById(R.id.adultAgeGroup).performClick();
		idle();
		// With no pick the picker shows Arabic, and saving stores "ar" as the language.
		assertEquals("Arabic", ((Spinner) details.findViewById(R.id.languagePickerButton)).getSelectedItem().toString());
		assertEquals(View.VISIBLE, details.findViewById(R.id.saveButton).getVisibility());
		details.findViewById(R.id.saveButton).performClick();

		assertEquals("Main", nextScreen(details).getStringExtra("org.tankus.flowengine.FLOW_ID"));
		assertEquals("ar", TrainerApplication.getAppState().getLanguage());
	}

	@Test
	public void theDetailsAfterLoginStoreMandarinByItsLanguageCode() {
		GenderAgeFormAfterLoginActivity details = detailsAfterLogin();
		details.findViewById(R.id.female_icon).performClick();
		details.findViewById(R.id.kidAgeGroup).performClick();
		Spinner picker = (Spinner) details.findViewById(R.id.languagePickerButton);
		// Position 11 is Mandarin, stored by its three-letter code "cmn" rather than a two-letter
		// one.
		picker.setSelection(11);
		idle();
		assertEquals("Mandarin", picker.getSelectedItem().toString());
		details.findViewById(R.id.saveButton).performClick();

		assertEquals("Main", nextScreen(details).getStringExtra("org.tankus.flowengine.FLOW_ID"));
		assertEquals("cmn", TrainerApplication.getAppState().getLanguage());
	}

	@Test
	public void continuingAsAGuestLogsTheAccountOutAndTheRestartSignsInTheGuest() throws Exception {
		// A signed-in account with a session id, plus SHOW_LOGIN_KEY set to true, is the state the
		// guest choice must undo.
		RegistrationService.register("ann@example.com", "secret123", "tablet");
		Session session = TrainerApplication.getSession();
		session.setCredentials("ann@example.com", "secret123", false);
		session.saveCredentials("session-1", "key", "signature");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SplashScreenActivity.SHOW_LOGIN_KEY, true).commit();
		SpLoginSelectionUiActivity selection = loginSelection();

		selection.findViewById(R.id.continue_as_guest).performClick();

		assertTrue(selection.isFinishing());
		// The tap removes the flag, clears the user name to null and the session id to an empty
		// string, and empties the unit repository.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(selection).contains(SplashScreenActivity.SHOW_LOGIN_KEY));
		assertNull(session.getUsername());
		assertEquals("", session.getSessionId());
		assertEquals(0, TrainerApplication.getUnitRepository().getAllUnits().length);
		Intent restart = restart();
		assertEquals(SpSplashScreenActivity.class.getName(), restart.getComponent().getClassName());

		// Running the splash from the restart intent signs the guest in: it starts the Main flow
		// and the user name becomes the device id.
		SpSplashScreenActivity splash = Robolectric.buildActivity(SpSplashScreenActivity.class, restart).setup().get();
		until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals("Main", shadowOf(splash).getNextStartedActivity().getStringExtra("org.tankus.flowengine.FLOW_ID"));
		assertEquals(TrainerApplication.getDeviceInfo().getDeviceId(), session.getUsername());
	}

	/** SP from its launcher to the profile of the user it signs in. */
	private static SpUserProfileUiActivity profile(Intent launch) {
		// A null launch intent gives a plain start from the launcher; the splash leads to the
		// dashboard, whose profile button opens the profile.
		SpSplashScreenActivity splash = Robolectric.buildActivity(SpSplashScreenActivity.class, launch).setup().get();
		Activity dashboard = Robolectric.buildActivity(SpDashboardFlatUiActivity.class, nextScreen(splash)).setup().get();
		dashboard.findViewById(R.id.profile_button).performClick();
		return Robolectric.buildActivity(SpUserProfileUiActivity.class, nextScreen(dashboard)).setup().get();
	}

	@Test
	public void aGuestSignsInFromTheProfileByRegisteringAnEmail() throws Exception {
		// No account is signed in, so the profile is a guest's and offers signing in.
		SpUserProfileUiActivity guest = profile(null);
		assertEquals(View.VISIBLE, guest.findViewById(R.id.sign_in_button).getVisibility());
		assertEquals("Sign in", text(guest, R.id.sign_in_or_shop_button)); // both buttons open the onboarding
		guest.findViewById(R.id.sign_in_or_shop_button).performClick();
		// This intent is taken here so that the nextScreen after the second button sees only the
		// intent that button started.
		assertEquals(SpMainUiActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
		guest.findViewById(R.id.sign_in_button).performClick();
		SpMainUiActivity main = Robolectric.buildActivity(SpMainUiActivity.class, nextScreen(guest)).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.login_container).getVisibility()); // Start and Log in
		main.findViewById(R.id.login_btn).performClick();
		SpLoginUiActivity login = Robolectric.buildActivity(SpLoginUiActivity.class, nextScreen(main)).setup().get();
		login.findViewById(R.id.go_to_register).performClick();
		SpEmailLoginUiActivity register = Robolectric.buildActivity(SpEmailLoginUiActivity.class, nextScreen(login)).setup().get();
		type(register, R.id.signin_username_input, "bob@example.com");
		type(register, R.id.signin_password_input, "password1");
		register.findViewById(R.id.btn_login).performClick();

		// The registration restarts the app; relaunching from the restart intent shows the new
		// account's name, and the button becomes Shop, which opens the material shop.
		SpUserProfileUiActivity bob = profile(restart());
		assertEquals("Bob", text(bob, R.id.user_name));
		assertEquals("Shop", text(bob, R.id.sign_in_or_shop_button));
		bob.findViewById(R.id.sign_in_or_shop_button).performClick();
		assertEquals("com.velbetec.speechtrainer.sp_new_client.ui.SpShopMaterialUiActivity",
				shadowOf(bob).getNextStartedActivity().getComponent().getClassName());
	}
}
