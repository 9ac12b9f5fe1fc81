/*
 * Lets a user request a password reset email for an address. The reset button is enabled only
 * while the input holds a valid email. That check reruns after every edit and on each resume, when
 * the last used account is filled in if it is itself a valid email. A click runs
 * LmsApi.resetPassword on a background AsyncTask behind a progress dialog. On success a dialog
 * closes the screen with RESULT_OK; on failure one of two error dialogs is shown, and each outcome
 * is recorded as a UserProfileResetPassword analytics event.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.credentials;

import com.velbetec.speechtrainer.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.config.login.LoginConfig;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.DialogUtils;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.DialogUtils.DialogButtonListener;
import com.velbetec.speechtrainer.utils.ConnectionUtils;

import lib.core.analytics.events.AnalyticsEvent;
import lib.core.analytics.events.ActionValue;
import shared.core.lms.api.LmsApi;
import lib.common.lms.client.LmsException;

/**
 * Retrieve password screen.
 *
 * This screen is shown when a user has forgotten his/her password.
 */
public class SpForgotPasswordUiActivity extends BeforeLoggedInActivity {
	/**
	 * Allocated once, when the class is initialised, from the base activity's counter, and handed
	 * to the base through getRequestCode.
	 */
	public static final int REQUEST_CODE = SpUiActivityBase.allocateRequestCode();

	private EditText emailInput;
	private Button resetButton;

	@Override
	protected String getScreenName() {
		return "Forgot Password";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.forgot_password;
	}

	@Override
	protected String getLogTag() {
		return SpForgotPasswordUiActivity.class.getName();
	}

	@Override
	protected int getRequestCode() {
		return REQUEST_CODE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		emailInput = (EditText) findViewById(com.velbetec.speechtrainer.R.id.reset_email_input);
		resetButton = (Button) findViewById(com.velbetec.speechtrainer.R.id.btn_reset);

		// Only afterTextChanged does work, so the button state is recomputed once per completed
		// edit; the other two callbacks are intentionally empty.
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateResetButton();
			}
		};
		emailInput.addTextChangedListener(textWatcher);
	}

	// Enables the reset button only for a non-empty, valid email address
	private void updateResetButton() {
		// The isEmpty test comes first, so empty input yields false without calling isValidEmail.
		boolean isValid = !TextUtils.isEmpty(emailInput.getText()) && LoginConfig.isValidEmail(emailInput.getText().toString());
		resetButton.setEnabled(isValid);
	}

	@SuppressLint("StaticFieldLeak")
	public void onResetPasswordClicked(View v) {
		// Failures are returned rather than thrown, so onPostExecute on the UI thread receives
		// null for success or the caught exception. onPreExecute runs before doInBackground, so
		// progressDialog is always set before onPostExecute dismisses it.
		new AsyncTask<String, Void, Exception>() {
			ProgressDialog progressDialog;

			@Override
			protected Exception doInBackground(String... params) {
				try {
					LmsApi.resetPassword(params[0]);
					// If we are here - success (no exception)
					return null;
				}
				catch(LmsException e) {
					return e;
				}
				catch(Exception e2) {
					return e2;
				}
			}

			@Override
			protected void onPostExecute(Exception exception) {
				progressDialog.dismiss();
				if (exception == null) {
					// The address is read from the input when the request completes, not when it
					// was clicked, so text edited in the meantime is what appears in the message.
					final String emailBody =
							SpForgotPasswordUiActivity.this.getString(com.velbetec.speechtrainer.R.string.cred_recovery_success, emailInput.getText());
					DialogUtils.showMessageDialog(SpForgotPasswordUiActivity.this,
							SpForgotPasswordUiActivity.this.getText(com.velbetec.speechtrainer.R.string.cred_recovery), emailBody,
							-1, new DialogButtonListener() {
								@Override
								public void onButtonClicked(int which) {
									// The result is set, and the screen closed, only when the user
									// presses the dialog button, not when the reset succeeds.
									setResult(Activity.RESULT_OK);
									finish();
								}
							});

					TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.UserProfileResetPassword, ActionValue.ValidEmailTrue.toString(), null);
				}
				else {
					final String errorTitle;
					final String errorMessage;

					// An LmsException is reported as an unknown email address; any other
					// exception, such as a network failure, is reported as a server error. Both
					// messages include the support email address.
					if (exception instanceof LmsException) {
						errorTitle = getString(com.velbetec.speechtrainer.R.string.reset_fail_title_unknwon_email);
						errorMessage = getString(com.velbetec.speechtrainer.R.string.no_user_found_for_email, getString(com.velbetec.speechtrainer.R.string.support_email));
					}
					else {
						errorTitle = getString(com.velbetec.speechtrainer.R.string.reset_fail_title_server_error);
						errorMessage = getString(com.velbetec.speechtrainer.R.string.reset_fail_message_server_error, getString(com.velbetec.speechtrainer.R.string.support_email));
					}

					TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.UserProfileResetPassword, ActionValue.ValidEmailFalse.toString(), null);

					DialogUtils.showMessage(SpForgotPasswordUiActivity.this,
							errorTitle, errorMessage, -1);
				}
			}

			@Override
			protected void onPreExecute() {
				progressDialog = DialogUtils.createProgressDialog(SpForgotPasswordUiActivity.this, getString(com.velbetec.speechtrainer.R.string.please_wait), "");
				progressDialog.show();
			}
		}.execute(emailInput.getText().toString());
	}

	public void onSupportClicked(View v) {
		// Opens the shared support contact flow, with a null first argument and this activity as
		// context.
		ConnectionUtils.contactSupport(null, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String lastUserAccount = TrainerApplication.getUserPreferences().getLastUserAccount();
		// The stored account replaces whatever is in the field on every resume, but only when it
		// is a valid email.
		if (lastUserAccount != null && LoginConfig.isValidEmail(lastUserAccount)) {
			emailInput.setText(lastUserAccount);
		}
		// Called explicitly because nothing may have been filled in; for empty input this leaves
		// the button disabled.
		updateResetButton();
	}

}
