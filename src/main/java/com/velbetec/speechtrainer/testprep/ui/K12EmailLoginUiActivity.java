/*
 * Drives an email sign-in screen where two text watchers keep the login button enabled only while
 * both fields are non-empty, and both buttons reset app data before passing credentials to
 * performLogin. performLogin does the LMS work on a background AsyncTask. If the LMS settings
 * already hold a session id, it changes credentials; otherwise it authenticates, sets the vendor,
 * refreshes and syncs, and for guests also registers. Failures become a title and message inside
 * doInBackground plus a null result, which onPostExecute shows in a dialog. Result codes 0 and 1
 * clear the splash-screen login flag and then either launch the extra registration fields flow or
 * restart the app.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.account.SyncClient;
import com.velbetec.speechtrainer.sp_new_client.splash_screen.SplashScreenActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.DialogUtils;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.web.RegistrationClient;

import app.flow.FlowEngine;

import lib.core.analytics.events.ActionValue;
import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;
import lib.common.lms.client.LmsException;
import lib.common.lms.client.Accounts.AccountInfo;
import lib.common.lms.client.LmsResults.LmsResult;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Email login screen. Registers a new user or signs in an existing one
 * against the LMS, either with entered credentials or as a guest.
 */
public class K12EmailLoginUiActivity extends SpUiActivityBase {
    /**
     * Allocated once when the class loads and returned by getRequestCode as this screen's request
     * code.
     */
    public final static int baseScreenId = allocateRequestCode();
    private final static String TAG = K12EmailLoginUiActivity.class.getSimpleName();

    // UI Elements
    private EditText usernameInput;
    private EditText passwordInput;
    private TextView usernameInvalidText;
    private TextView passwordInvalidText;
    private Button loginButton, loginGuestButton;

    // Member Variables
    private boolean passwordFilled = false;
    /**
     * Each flag holds the last validation result for its own field. The login button's enabled
     * state is the AND of both, so each validator recomputes it after updating its own flag.
     */
    private boolean usernameFilled = false;
    /**
     * Copied from device info in setupListeners and sent as both username and password when
     * logging in as a guest.
     */
    private String sessionId;

    /**
     * Must run before setupListeners, because the listeners attach to these fields and they stay
     * null until this method assigns them.
     */
    private void bindViews() {
        usernameInput = (EditText) findViewById(R.id.signin_username_input);
        passwordInput = (EditText) findViewById(R.id.signin_password_input);
        usernameInvalidText = (TextView) findViewById(R.id.username_invalid_text);
        passwordInvalidText = (TextView) findViewById(R.id.password_invalid_text);
        loginGuestButton = (Button) findViewById(R.id.loginGuest);
        loginButton = (Button) findViewById(R.id.btn_login);
    }

    private void setupListeners() {
        // Read once at setup, so the guest button keeps using this value for the life of the
        // activity.
        sessionId = TrainerApplication.getDeviceInfo().getSessionId();

        passwordInput.addTextChangedListener(passwordWatcher);
        usernameInput.addTextChangedListener(usernameWatcher);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrainerApplication app = (TrainerApplication) getApplication();
                // Both buttons reset application data with all three flags false before any login
                // attempt starts.
                app.resetAppData(false, false, false);
                String username = usernameInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                performLogin(username, password, false);
            }
        });

        loginGuestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrainerApplication app = (TrainerApplication) getApplication();
                app.resetAppData(false, false, false);
                // A guest login reuses the device session id for both credentials and passes true,
                // which later turns on guest mode and the registerUser paths.
                performLogin(sessionId, sessionId, true);
            }
        });

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only clicks while the button is enabled. Because it always returns true, the
                // keyboard action is consumed even when the fields are incomplete.
                if (loginButton.isEnabled()) {
                    loginButton.performClick();
                }
                return true;
            }
        });
    }

    private TextWatcher passwordWatcher = new TextWatcher() {

        /**
         * This method checks the validity of the text entered in the password fields once the text
         * has changed in order to inform the user immediately
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires only when characters were inserted. afterTextChanged also validates on every
            // change, including deletions, so an insertion is validated twice.
            if (count > 0)
                validatePassword();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            validatePassword();
        }
    };

    private TextWatcher usernameWatcher = new TextWatcher() {

        /**
         * This method checks the validity of the text entered in the username fields once the text
         * has changed in order to inform the user immediately
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same pattern as the password watcher: validate on insertion here, and again on every
            // change in afterTextChanged.
            if (count > 0)
                validateUsername();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            validateUsername();
        }
    };

    /**
     * Checks whether the username field is filled, showing the invalid message if it is not.
     * The login button is enabled only when both fields are filled.
     */
    private void validateUsername() {

        // TextUtils.isEmpty is true for null or zero length, so whitespace-only input such as " "
        // counts as filled even though the click handler trims it to an empty string.
        usernameFilled = !TextUtils.isEmpty(usernameInput.getText());

        if (!usernameFilled) {

            usernameInvalidText.setVisibility(View.VISIBLE);
        } else {
            usernameInvalidText.setVisibility(View.INVISIBLE);
        }

        // Recomputed from both flags, so clearing either field disables the button right away.
        loginButton.setEnabled(passwordFilled && usernameFilled);
    }

    /**
     * Checks whether the password field is filled, showing the invalid message while the
     * password is shorter than 8 characters.
     * The login button is enabled only when both fields are filled.
     */
    private void validatePassword() {
        passwordFilled = !TextUtils.isEmpty(passwordInput.getText());

        // The 8-character rule drives only the message. A 3-character password shows the message
        // but still enables the button once the username is filled.
        if ((passwordInput == null) || (passwordInput.length() < 8)) {
            passwordInvalidText.setVisibility(View.VISIBLE);
        } else {
            passwordInvalidText.setVisibility(View.INVISIBLE);
        }

        loginButton.setEnabled(passwordFilled && usernameFilled);
    }

    @Override
    protected String getScreenName() {
        return "Login Email";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.k12_email_login;
    }

    @Override
    protected String getLogTag() {
        return K12EmailLoginUiActivity.class.getName();
    }

    @Override
    protected boolean isSessionCheckEnabled() {
        // Turns off the base class's session check for this screen.
        return false;
    }

    @Override
    protected int getRequestCode() {
        return baseScreenId;
    }

    /**
     * Performs the Asynchronous Task against the LMS in order to change the user's
     * credentials or register the user, showing an error dialog on failure
     */
    protected void performLogin(final String username, final String password,
                                final boolean inOffers) {

        new AsyncTask<Void, Void, Integer>() {
            ProgressDialog progressDialog;
            // These task fields start at defaults (resultCode 0, message null, a generic failure
            // title), and the catch blocks overwrite message and title. onPostExecute reads them
            // after the background work.
            int resultCode;
            String message;
            String failureTitle = getString(R.string.sign_in_failed_title);
            boolean authenticated;
            LmsResult loginResult;
            SyncClient client = TrainerApplication.getLmsConnection();

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // The branch depends on whether the LMS settings already carry a session id: a
                    // non-empty id means credentials are changed, while an empty one means the
                    // authenticate and register path.
                    if (!TextUtils.isEmpty(client.getSettings().getSessionId())) {
                        Logger.log(TAG, "Lms change credentials");
                        Logger.log(TAG, "Session Id %s \n UserName %s", client.getSettings().getSessionId(), username);
                        // The status from changeCredentials becomes the task result and decides
                        // the success handling in onPostExecute.
                        resultCode = client.changeCredentials(username, password, false).status;
                        authenticated = RegistrationClient.authenticate(username, password, K12EmailLoginUiActivity.this);
                        Logger.log(TAG, "Lms result code for change credentials %d", resultCode);

                    } else {
                        Logger.log(TAG, "Lms register new user");
                        Logger.log(TAG, "No Session Id \n UserName %s", username);
                        authenticated = RegistrationClient.authenticate(username, password, K12EmailLoginUiActivity.this);

                        AccountInfo profile = TrainerApplication.getLmsConnection().getProfile();
                        // Uses the profile's vendor id when the profile exists and is valid,
                        // otherwise the vendor id from the integer resource.
                        if (profile != null && profile.isValid())
                            TrainerApplication.getDeviceInfo().setVendor(getApplicationContext(), profile.vendorId);
                        else
                            TrainerApplication.getDeviceInfo().setVendor(getApplicationContext(), getResources().getInteger(R.integer.vendor_id));

                        // The session is refreshed and the connection synced after the vendor is
                        // set.
                        TrainerApplication.getSession().refresh();

                        TrainerApplication.getLmsConnection().sync();

                        if (!authenticated) {
                            // marks a refused registration for onPostExecute
                            resultCode = -9238191;
                            message = getString(R.string.registration_not_allowed);
                        }

                        if (inOffers) {
                            // Guest registration overwrites resultCode, so for guests the marker
                            // above is replaced by registerUser's status.
                            loginResult = client.registerUser(username, password, username, false);
                            resultCode = loginResult.status;
                            authenticated = RegistrationClient.authenticate(username, password, K12EmailLoginUiActivity.this);
                        }

                        Logger.log(TAG, "Lmas result code for register new user %d", resultCode);
                    }
                    // Example: a non-guest whose authentication succeeds never assigns resultCode
                    // here, so the task returns 0 and onPostExecute opens the extra fields flow.
                    return resultCode;
                } catch (LmsException e) {
                    // Every case ends with a message set and falls through to return null. The
                    // exception is the guest registerUser fallback, which returns its own status.
                    switch (e.getErrorCode()) {
                        // For a guest login, error 2 falls back to registerUser and returns its
                        // code. Otherwise, or if that call throws, the message is kept, the task
                        // returns null and the failure dialog is shown.
                        case 2:
                            try {
                                if (inOffers) {
                                    loginResult = client.registerUser(username, password, username, false);

                                    resultCode = loginResult.status;
                                    authenticated = RegistrationClient.authenticate(username, password, K12EmailLoginUiActivity.this);
                                    return resultCode;
                                } else {
                                    message = e.getLocalizedMessage();
                                }
                            } catch (Exception ex) {
                                message = ex.getLocalizedMessage();
                            }
                            break;
                        // Only this case replaces the default failure title as well as the
                        // message.
                        case 4:
                            message = getString(R.string.email_sign_in_fail);
                            failureTitle = getString(R.string.email_sign_in_fail_title);
                            TrainerApplication.getTrackingClient().track(AnalyticsEvent.UserProfileRegister, ActionValue.Fail.toString(), 1L);
                            break;
                        case 10001:
                            message = getString(R.string.sign_in_failed_too_many_devices_body);
                            TrainerApplication.getTrackingClient().track(AnalyticsEvent.UserProfileLogin, ActionValue.Fail.toString(), 1L);
                            break;
                        default:
                            message = e.getLocalizedMessage();
                    }
                    // Logged for every LmsException that did not return early from the fallback
                    // above.
                    Logger.log(getLogTag(), "Failed LMS service call:", e);
                } catch (IOException e) {
                    Logger.log(getLogTag(), "Connection error:", e);
                    message = getString(R.string.error_unable_to_connect);
                    TrainerApplication.getTrackingClient().track(AnalyticsEvent.UserProfileRegisterLoginException, ActionValue.ExceptionIO.toString(), 1L);
                } catch (SAXException e) {
                    Logger.log(getLogTag(), "Response parse error:", e);
                    message = getString(R.string.error_can_not_understand_server_response);
                    TrainerApplication.getTrackingClient().track(AnalyticsEvent.UserProfileRegisterLoginException, ActionValue.ExceptionSAX.toString(), 1L);
                }
                // A null result tells onPostExecute to show the failure dialog built from message
                // and failureTitle.
                return null;
            }

            protected void onPreExecute() {
                // Shown on the UI thread before the background work starts, and dismissed first in
                // onPostExecute whichever branch runs.
                progressDialog = DialogUtils.showProgressDialog(
                        K12EmailLoginUiActivity.this,
                        getText(R.string.please_wait),
                        getText(R.string.wait_while_register_message));
                progressDialog.show();
            }

            ;

            protected void onPostExecute(Integer result) {
                DialogUtils.dismiss(progressDialog, TAG);
                boolean showExtraFields = false;
                boolean needsRestart = false;

                // Compares the field rather than the result. Refusal is the only path that sets
                // this value, and it shows the registration-not-allowed message.
                if (resultCode == -9238191) {
                    DialogUtils.showMessageDialog(
                            K12EmailLoginUiActivity.this,
                            failureTitle,
                            message,
                            -1);
                } else if (result != null) {
                    // Runs for any non-null code. A code other than 0 or 1 records the user and
                    // guest flag but shows nothing further.
                    TrainerApplication.getAppState().logUser(username);
                    // Code 0 opens the extra registration fields and code 1 restarts the app. Any
                    // other non-null code records the user and guest flag but shows nothing.
                    int successCode = result;
                    // True only for the guest button, so an email login clears any earlier guest
                    // mode.
                    TrainerApplication.getSession().setGuestMode(inOffers);
                    // 0: registered, 1: logged in
                    if ((successCode == 0) || (successCode == 1)) {
                        if (successCode == 0) {
                            TrainerApplication.getTrackingClient().track(AnalyticsEvent.UserProfileRegister, ActionValue.Success.toString(), 1L);
                            showExtraFields = true;
                        }
                        if (successCode == 1) {
                            needsRestart = true;
                             TrainerApplication.getTrackingClient().track(AnalyticsEvent.UserProfileLogin, ActionValue.Success.toString(), 1L);
                        }
                        Logger.info(TAG, "Logged in with email - remove the need to go to login selection screen");
                        // commit writes synchronously, so the splash screen's login flag is
                        // already stored as false when runRestartAction runs below.
                        SharedPreferences splashScreenPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = splashScreenPrefs.edit();
                        editor.putBoolean(SplashScreenActivity.SHOW_LOGIN_KEY, false);
                        editor.commit();
                    }

                    // The two flags never both hold, since code 0 sets only showExtraFields and
                    // code 1 sets only needsRestart.
                    if (showExtraFields)
                        FlowEngine.getInstance().newLauncher("RegisterExtraFields").start(K12EmailLoginUiActivity.this);

                    if (needsRestart)
                        TrainerApplication.runRestartAction();

                } else {
                    // Reached on a null result. If the guest fallback itself threw, the message
                    // comes from that second exception.
                    DialogUtils.showMessageDialog(
                            K12EmailLoginUiActivity.this,
                            failureTitle,
                            message,
                            -1);
                }
            }

        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracks the email click on every onCreate call, including when the activity is recreated.
        TrainerApplication.getTrackingClient().track(AnalyticsEvent.ClickEmail, ActionValue.Null.toString(), null );
        // bindViews must come before setupListeners, which dereferences the bound views.
        bindViews();
        setupListeners();
    }

};
