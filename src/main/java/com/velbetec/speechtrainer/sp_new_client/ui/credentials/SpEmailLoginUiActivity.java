/*
 * Lets a user sign in with an email address and password, either registering a new account or
 * changing the credentials of the current session. Text watchers revalidate both fields on each
 * edit, and the login button is enabled only when the email passes validation and the password is
 * non-empty. A click resets app data and runs an AsyncTask: a progress dialog on the UI thread,
 * the server call in the background, then result handling back on the UI thread. Status 0 or 1
 * marks the user as logged in and runs the restart action. Any non-null status finishes the
 * screen, while a failure shows an error dialog and keeps it open.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.credentials;

import com.velbetec.speechtrainer.R;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.account.SyncClient;
import com.velbetec.speechtrainer.config.login.LoginConfig;
import com.velbetec.speechtrainer.login2.ActivityResultHandler;
import com.velbetec.speechtrainer.login2.LoginType;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.DialogUtils;

import lib.core.analytics.events.ActionValue;
import lib.core.analytics.events.AnalyticsEvent;
import lib.common.lms.client.LmsException;
import lib.common.lms.client.LmsResults.LmsResult;
import sdk.common.util.Logger;

import java.io.IOException;

import org.xml.sax.SAXException;

public class SpEmailLoginUiActivity extends BeforeLoggedInActivity {
    public static final int REQUEST_CODE = allocateRequestCode();
    /**
     * Created in onCreate and used after a successful call to record the email login type.
     */
    private ActivityResultHandler loginHelper;

    protected EditText usernameInput;
    protected EditText passwordInput;
    protected TextView usernameError;
    protected TextView passwordError;
    protected Button loginButton;

    /**
     * Last results of the two validators; each validator updates its own flag and recomputes the
     * button state from the other's stored value.
     */
    private boolean hasPassword = false;
    private boolean validUsername = false;
    /**
     * When its isEnabled returns true, the fields are prefilled on create.
     */
    private LoginConfig.LoginDefaults defaultCredentials = LoginConfig.DEFAULTS;

    /**
     * Filling the fields also fires the text watchers; the explicit calls make sure both flags and
     * the button match the prefilled text.
     */
    private void populateFields() {
        usernameInput.setText(getString(defaultCredentials.getUsernameResId()));
        passwordInput.setText(getString(defaultCredentials.getPasswordResId()));
        validateUsername();
        validatePassword();
    }

    private void validateUsername() {
        // Requires non-empty text whose trimmed form passes LoginConfig.isValidEmail.
        validUsername = !TextUtils.isEmpty(usernameInput.getText()) &&  LoginConfig.isValidEmail(usernameInput.getText().toString().trim());
        if (!validUsername) {
            usernameError.setVisibility(View.VISIBLE);
        } else {
            usernameError.setVisibility(View.INVISIBLE);
        }
        // Enabled only when both flags are true, so a valid email with an empty password leaves
        // the button disabled.
        loginButton.setEnabled(!hasPassword || !validUsername ? false : true);
    }

    private void validatePassword() {
        hasPassword = !TextUtils.isEmpty(passwordInput.getText());
        // The 8-character rule only controls the error text; the button depends on hasPassword
        // alone.
        if (passwordInput == null || passwordInput.length() < 8) {
            passwordError.setVisibility(View.VISIBLE);
        } else {
            passwordError.setVisibility(View.INVISIBLE);
        }

        loginButton.setEnabled(!hasPassword || !validUsername ? false : true);
    }

    private void setLoginType(LoginType usePackageValue) {
        loginHelper.setLoginType(usePackageValue);
    }

    @Override
    protected String getScreenName() {
        return "Login Email";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.email_login;
    }

    @Override
    protected String getLogTag() {
        return SpEmailLoginUiActivity.class.getName();
    }

    /**
     * Returns the code from allocateRequestCode, fixed once when the class is initialised.
     */
    @Override
    protected int getRequestCode() {
        return REQUEST_CODE;
    }

    protected void register() {
        // Both values are read and trimmed on the UI thread before the task starts, so later edits
        // do not change the request.
        final String username = usernameInput.getText().toString().trim();
        final String password = passwordInput.getText().toString().trim();

        new AsyncTask<Void, Void, Integer>(){
            ProgressDialog progressDialog;
            String errorMessage;
            int resultCode;
            LmsResult loginResult;
            // Default dialog title; only LMS error code 4 replaces it.
            String errorTitle = getString(R.string.sign_in_failed_title);

            @Override
            protected Integer doInBackground(Void... unused) {
                try {
                    SyncClient server = TrainerApplication.getLmsConnection();
                    // With a stored session id, the current account's credentials are changed;
                    // otherwise a new user is registered, with the email also passed as the third
                    // argument.
                    if (!TextUtils.isEmpty(server.getSettings().getSessionId())) {
                        Logger.debug("SP_ST_SpEmailLoginUiActivity","Lmas change credentials" );
                        Logger.debug("SP_ST_SpEmailLoginUiActivity","Session Id %s \n UserName %s" , server.getSettings().getSessionId(), username );
                        resultCode = server.changeCredentials(username, password, false).status;
                        Logger.debug("SP_ST_SpEmailLoginUiActivity","Lmas result code for change credentials %d" , resultCode );
                        return resultCode;
                    }
                    Logger.debug("SP_ST_SpEmailLoginUiActivity","Lmas register new user" );
                    Logger.debug("SP_ST_SpEmailLoginUiActivity","No Session Id \n UserName %s" , username );
                    loginResult = server.registerUser(username, password, username , false);
                    resultCode = loginResult.status;
                    Logger.debug("SP_ST_SpEmailLoginUiActivity","Lmas result code for register new user %d" , resultCode );
                    return resultCode;

                }  catch (LmsException e) {
                    // Every catch returns null, which onPostExecute treats as failure and reports
                    // with errorMessage. Codes 4 and 10001 pick specific messages and track a
                    // failed register or login; other codes use the exception's localized message.
                    switch (e.getErrorCode()) {
                        case 4:
                            errorMessage = getString(R.string.email_sign_in_fail);
                            errorTitle = getString(R.string.email_sign_in_fail_title);
                            TrainerApplication.getTrackingClient().trackActionEvent(AnalyticsEvent.UserProfileRegister,ActionValue.Fail.toString(),1L);
                            break;
                        case 10001:
                            errorMessage = getString(R.string.sign_in_failed_too_many_devices_body);
                            TrainerApplication.getTrackingClient().trackActionEvent(AnalyticsEvent.UserProfileLogin,ActionValue.Fail.toString(),1L);
                            break;
                        default:
                            errorMessage = e.getLocalizedMessage();
                            break;
                    }

                    Logger.error(getLogTag(), "Failed LMS service call:", e, new Object[0]);

                    return null;
                } catch (IOException e) {
                    Logger.error(getLogTag(), "Connection error:", e, new Object[0]);
                    errorMessage = getString(R.string.error_unable_to_connect);
                    TrainerApplication.getTrackingClient().trackActionEvent(AnalyticsEvent.UserProfileRegisterLoginException, ActionValue.ExceptionIO.toString(), 1L);
                    return null;
                } catch (SAXException e) {
                    Logger.error(getLogTag(), "Response parse error:", e, new Object[0]);
                    errorMessage = getString(R.string.error_can_not_understand_server_response);
                    TrainerApplication.getTrackingClient().trackActionEvent(AnalyticsEvent.UserProfileRegisterLoginException, ActionValue.ExceptionSAX.toString(), 1L);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The dialog is dismissed first, whatever the outcome.
                DialogUtils.dismiss(progressDialog, getLogTag());

                // A failure keeps this screen open so the user can retry.
                if (result == null) {
                    TrainerApplication.getSession().setFailedLogin(true);
                    DialogUtils.showErrorDialog(SpEmailLoginUiActivity.this, errorTitle, errorMessage, -1);
                    return;
                }

                // Any non-null status, including codes other than 0 and 1, records the username,
                // clears the failed flag and sets the email login type.
                TrainerApplication.getAppState().setUsername(username);

                Integer loginResult = result;

                TrainerApplication.getSession().setFailedLogin(false);
                setLoginType(LoginType.EMAIL);

                final boolean start;
                switch (loginResult) {
                    // Status 0 tracks a successful registration; status 1 tracks a successful
                    // login and calls handleSessionReplaced before login is announced.
                    case 0:
                    case 1:
                        start = true;
                        if (loginResult == 0) {
                            TrainerApplication.getTrackingClient().trackActionEvent(AnalyticsEvent.UserProfileRegister,ActionValue.Success.toString(),1L);
                        }
                        if(loginResult == 1){
                            Logger.debug("SP_ST_SpEmailLoginUiActivity","The user is trying to login with an already existing account\n Last session id was - %s\nThis session got removed" ,TrainerApplication.getLmsConnection().getSettings().getSessionId());
                            TrainerApplication.getTrackingClient().trackActionEvent(AnalyticsEvent.UserProfileLogin, ActionValue.Success.toString(),1L);
                            TrainerApplication.getSession().handleSessionReplaced();
                        }
                        TrainerApplication.getAppState().notifyLoggedIn();
                        break;
                    default:
                        start = false;
                        break;
                }
                // Only statuses 0 and 1 run the restart action, but the screen finishes for every
                // non-null status.
                if (start) {
                    TrainerApplication.runRestartAction();
                }
                finish();

            }

            @Override
            protected void onPreExecute() {
                // Shown before the background work starts; onPostExecute dismisses it.
                progressDialog = DialogUtils.createProgressDialog(SpEmailLoginUiActivity.this,
                        getText(R.string.please_wait),
                        getText(R.string.wait_while_register_message));
                progressDialog.show();
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracks the email screen on each create.
        TrainerApplication.getTrackingClient().trackActionEvent(AnalyticsEvent.ClickEmail, ActionValue.Null.toString(),null);
        loginHelper = new ActivityResultHandler(this, false);

        usernameInput = (EditText) findViewById(R.id.signin_username_input);
        passwordInput = (EditText) findViewById(R.id.signin_password_input);
        usernameError = (TextView) findViewById(R.id.username_invalid_text);
        passwordError = (TextView) findViewById(R.id.password_invalid_text);
        loginButton = (Button) findViewById(R.id.btn_login);

        // Each click resets app data with all three flags false and then starts the request.
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TrainerApplication) getApplication()).resetAppData(false, false, false);

                register();

            }
        });

        TextWatcher passwordTextWatcher = new TextWatcher() {

            // onTextChanged validates only when characters were inserted, while afterTextChanged
            // validates on every edit, including deletions, so an insertion is validated twice.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    validatePassword();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validatePassword();
            }
        };

        TextWatcher usernameTextWatcher = new TextWatcher() {

            // Mirrors the password watcher for the email field.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    validateUsername();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateUsername();
            }
        };

        // Watchers are attached before any prefill, so the setText calls in populateFields also
        // trigger validation.
        usernameInput.addTextChangedListener(usernameTextWatcher);
        passwordInput.addTextChangedListener(passwordTextWatcher);

        if (defaultCredentials.isEnabled()) {
            populateFields();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
