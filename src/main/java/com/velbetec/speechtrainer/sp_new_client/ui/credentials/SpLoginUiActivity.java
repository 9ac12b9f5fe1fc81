/*
 * Drives the email/password and Facebook sign-in screen and the steps that follow a login.
 * onCreate connects an ActivityResultHandler and wires the views. onResume rereads the
 * sender_is_dashboard extra and rebuilds the form listeners. Login outcomes arrive through the
 * LoginCallback methods, which show errors in errorView or a license dialog. A finished login
 * requests banners; onSignedOut requests purchase plans first. Each fetch callback hands off to
 * the other fetch, guarded by plansRequested and bannersRequested. Each is requested at most once
 * per chain, which ends in proceedToMain starting the next screen and finishing this one.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.credentials;

import com.velbetec.speechtrainer.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.database.keys.UserDataKey;
import com.velbetec.speechtrainer.login2.ActivityResultHandler;
import com.velbetec.speechtrainer.login2.ConnectionError;
import com.velbetec.speechtrainer.login2.LoginCallback;
import com.velbetec.speechtrainer.login2.ServerStatus;
import com.velbetec.speechtrainer.config.login.LoginConfig;
import com.velbetec.speechtrainer.config.login.LoginConfig.LoginDefaults;
import com.velbetec.speechtrainer.sp_base.web.BannerAndPlanCallback;
import com.velbetec.speechtrainer.sp_base.web.BannerCallback;
import com.velbetec.speechtrainer.sp_base.web.WebRequestManager;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomTextView;
import com.velbetec.speechtrainer.utils.ConnectionUtils;

import app.flow.FlowEngine;
import lib.ui.widgets.dialog.alert.AlertDialogBuilder;
import sdk.common.util.Logger;

/**
 * The Activity in charge of Log-In/Sign-In. A facebook log-in option exists
 * next to the user-name/password form.
 * 
 * If facebook is not supported - the facebook log-in vanishes.
 */
public class SpLoginUiActivity extends Activity implements LoginCallback, BannerAndPlanCallback, BannerCallback {

	private EditText emailInput;
	private EditText passwordInput;
	private CustomTextView registerLink;
	private CustomTextView forgotPasswordLink;
	private CustomTextView loginWithEmailButton;
	private CustomTextView loginWithFacebookButton;
	private CustomTextView showPasswordToggle;
	private CustomTextView errorView;
	private View backButton;
	/**
	 * Snapshot of the form taken by validateCredentials and passed to loginWithEmail; stays null
	 * until the first login click.
	 */
	private String userName;
	private String password;

	private ActivityResultHandler accountConnectionManager;
	private final String logTag = SpLoginUiActivity.class.getSimpleName();
	private ProgressBar progressBar;
	/**
	 * Read from the launching intent on every resume. It hides the back button when false and is
	 * forwarded to the register and forgot-password screens.
	 */
	private boolean senderIsDashboard;
	/**
	 * Set by fetchBannersOrProceed once the plans step has completed, so the plans request is not
	 * issued again in the same chain.
	 */
	private boolean plansRequested = false;
	/**
	 * Set by fetchPurchasePlansOrProceed once the banners step has completed, so banners are not
	 * requested again.
	 */
	private boolean bannersRequested = false;
	/**
	 * Lets setupLoginForm, which runs on every resume, prefill the email and add the password
	 * watcher only once. Without it, typed text would be overwritten and watchers would pile up.
	 */
	private boolean loginFormInitialized = false;

	private LoginDefaults labelSet = LoginConfig.DEFAULTS;

	private void fillDefaultCredentials() {
		emailInput.setText(getString(labelSet.getEmailResId()));
		passwordInput.setText(getString(labelSet.getPasswordResId()));
	}

	private void proceedToMain() {
		Logger.info(logTag, "Moving to SelectLanguageScreen");
		try {
			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception e) {
			Logger.warn(logTag, "An exception occured while trying to set the progress bar visibility, the view is probabley null.");
		}
		// finish() after starting the next screen keeps the login screen off the back stack.
		startActivity(TrainerApplication.getIntentsProvider().getNextScreenIntent());
		finish();
	}

	/**
	 * If needed, requests purchase plans, otherwise proceeds to the next screen.
	 * There are 2 cases to check in order to skip fetching purchase plans:
	 * 1. Plans already present in the user data
	 * 2. Plans already handled
	 */
	private void fetchPurchasePlansOrProceed() {
		// Called after the banners step, so it marks that step done. Example: banners fetched,
		// plans absent, plansRequested false, so plans are requested. That later lands in
		// fetchBannersOrProceed, which proceeds because bannersRequested is now true.
		bannersRequested = true;
		if (TrainerApplication.getAppSettings().getValue(UserDataKey.PURCHASE_PLANS) == null && !plansRequested) {
			// Fetch all available plans
			WebRequestManager.getInstance().requestPurchasePlans(this, this);
		}
		else {
			proceedToMain();
		}
	}

	/**
	 * If needed, requests banners, otherwise proceeds to the next screen.
	 * There are 2 cases to check in order to skip fetching banners:
	 * 1. Banners already present in the user data
	 * 2. Banners already handled
	 */
	private void fetchBannersOrProceed() {
		// Mirror of fetchPurchasePlansOrProceed for the plans step. After onSignedOut's plan
		// request it fetches banners once if their metadata is missing, and otherwise proceeds.
		plansRequested = true;
		if (TrainerApplication.getAppSettings().getValue(UserDataKey.BANNER_LIST_METADATA) == null && !bannersRequested) {
			// Passes this activity typed as a BannerAndPlanCallback, since the class implements
			// both callback interfaces.
			WebRequestManager.getInstance().requestBanners((BannerAndPlanCallback) this);
		}
		else {
			proceedToMain();
		}
	}

	/**
	 * Sets up the register link
	 */
	private void setupRegisterLink() {
		registerLink = (CustomTextView) findViewById(R.id.go_to_register);
		if (!(TrainerApplication.getApplicationHelper().isRegistrationEnabled())) {
			registerLink.setVisibility(View.GONE);
			return;
		}
		registerLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SpLoginUiActivity.this, SpEmailLoginUiActivity.class);
				intent.putExtra("sender_is_dashboard", senderIsDashboard);
				// FLAG_ACTIVITY_CLEAR_TOP plus finish() leaves only the email registration screen
				// in place of this one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				SpLoginUiActivity.this.finish();
			}
		});
	}

	/**
	 * Sets up the facebook sign-in
	 */
	private void setupFacebookLogin() {
		loginWithFacebookButton = (CustomTextView) findViewById(R.id.login_with_facebook);
		// When Facebook login is disabled, both the button and the "or" divider above it are
		// removed; no listener is set.
		if (!(TrainerApplication.getApplicationHelper().isFacebookLoginEnabled())) {
			loginWithFacebookButton.setVisibility(View.GONE);
			findViewById(R.id.orUnionBeforeFacebookLoginButton).setVisibility(View.GONE);
			return;
		}
		loginWithFacebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorView.setVisibility(View.INVISIBLE);
				// errorView is read only at click time, so it is already assigned even though this
				// setup runs before the field is looked up in onCreate.
				accountConnectionManager.loginWithFacebook(SpLoginUiActivity.this);
			}
		});
	}

	/**
	 * Sets up the log-in form
	 */
	private void setupLoginForm() {
		final String userName = TrainerApplication.getAppSettings().getValue(UserDataKey.USER_NAME);
		// The stored password is read but not filled into the form
		TrainerApplication.getAppSettings().getValue(UserDataKey.PASSWORD);
		// Setup the back button
		if (!senderIsDashboard) {
			// The button is only hidden here. When senderIsDashboard is true, it keeps whatever
			// visibility it already has.
			backButton.setVisibility(View.INVISIBLE);
			backButton.setClickable(false);
		}

		// ************ Setup the Log-In Form Fields *******************
		// Fill the email input box with the stored user name
		if (!loginFormInitialized && userName != null && LoginConfig.isValidEmail(userName)) {
			emailInput.setText(userName);
		}
		// Setup the Forgot password link
		forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SpLoginUiActivity.this, SpForgotPasswordUiActivity.class);
				intent.putExtra("sender_is_dashboard", senderIsDashboard);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				SpLoginUiActivity.this.finish();
			}
		});
		// Setup the password input text change listener (for the hide/show control display)
		if (!loginFormInitialized) passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The show/hide toggle is visible only while the password field has text.
				showPasswordToggle.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		loginFormInitialized = true;
		// Setup the password hide/show toggle
		showPasswordToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Identity comparison against the singleton: any other transformation counts as
				// hidden, so the first click reveals the text and sets the label to hide.
				if (passwordInput.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
					passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					showPasswordToggle.setText(getString(R.string.show));
				}
				else {
					passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					showPasswordToggle.setText(getString(R.string.hide));
				}
			}

		});
		// Setup the log-in button
		loginWithEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorView.setVisibility(View.INVISIBLE);
				if (validateCredentials()){
					// Uses the fields just filled by validateCredentials rather than rereading the
					// inputs.
					accountConnectionManager.loginWithEmail(SpLoginUiActivity.this.userName, SpLoginUiActivity.this.password, SpLoginUiActivity.this);
				}
			}
		});
	}

	/**
	 * Validates user credentials for correct length, valid email link and password length.
	 * 
	 * Any issues with the credentials cause an <b>error message</b> to show in the UI.
	 *
	 * @return true if no issues were found with the user name and password,
	 * 		   false otherwise.
	 */
	private boolean validateCredentials() {
		this.userName = emailInput.getText().toString();
		this.password = passwordInput.getText().toString();
		errorView.setVisibility(View.INVISIBLE);
		boolean isValid = true;
		// check whether email string only contains valid characters
		if (!LoginConfig.isValidEmail(userName) || userName.trim().length() < 5) {
			isValid = false;
			errorView.setVisibility(View.VISIBLE);
			errorView.setText(getString(R.string.credentials_user_name_invalid_notice));
		}
		else if (password == null || password.trim().length() < 8) {
			isValid = false;
			errorView.setVisibility(View.VISIBLE);
			errorView.setText(getString(R.string.error_lms_error_invalid_password));
		}
		return isValid;
	}

	@Override
	public void onServerStatus(final ServerStatus status) {
		try {
			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception e) {
			Logger.warn(logTag, "An exception occured while trying to set the progress bar visibility, the view is probabley null.");
		}
		// Every status path shows a message and leaves the progress bar hidden; default does
		// nothing further.
		Logger.warn(logTag, "Account connection manager failed");
        switch(status)
        {
        case ACCOUNT_EXISTS:
            // The support email address is formatted into the message.
            errorView.setText(String.format(getString(R.string.user_already_exists), getString(R.string.support_email)));
            errorView.setVisibility(View.VISIBLE);
            break;
		case TOO_MANY_DEVICES:
			errorView.setText(getString(R.string.sign_in_failed_too_many_devices_body));
			errorView.setVisibility(View.VISIBLE);
			break;
		case NO_DATA:
        case SYSTEM_ERROR:
        case OTHER:
            errorView.setText(getString(R.string.general_error_contact_support));
            errorView.setVisibility(View.VISIBLE);
            break;
        case USERNAME_PASSWORD_MISMATCH:
            errorView.setText(getString(R.string.sign_in_failed_credentials_body));
            errorView.setVisibility(View.VISIBLE);
            break;
		case LICENSE_EXPIRED:
			// The dialog is built on the UI thread and skipped when the activity is already
			// finishing. Both buttons dismiss it and finish the screen; the positive one also
			// opens support contact.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}
					AlertDialogBuilder alertDialogBuilder = AlertDialogBuilder.getInstance(SpLoginUiActivity.this);
					alertDialogBuilder.setTitleText(getString(R.string.sign_in_failed_title));
					alertDialogBuilder.setMessageText(getString(R.string.license_expired));
					alertDialogBuilder.setPositiveText(getString(R.string.talk_to_us));
					alertDialogBuilder.setPositiveClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							AlertDialogBuilder.getInstance(SpLoginUiActivity.this).dismiss();
							ConnectionUtils.contactSupport(null, SpLoginUiActivity.this);
							SpLoginUiActivity.this.finish();
						}
					});
					alertDialogBuilder.setNegativeText(getString(R.string.ok));
					alertDialogBuilder.setNegativeClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							AlertDialogBuilder.getInstance(SpLoginUiActivity.this).dismiss();
							SpLoginUiActivity.this.finish();
						}
					});
					alertDialogBuilder.show();
				}
			});            
        	break;
        default:
        }
    }

	@Override
	public void onConnectionError(ConnectionError connectionError) {
		// Only these two errors hide the progress bar; other connection errors leave it as it is.
		switch (connectionError) {
		case NO_CONNECITIVITY:
			try {
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
			catch (Exception e) {
				Logger.warn(logTag, "An exception occured while trying to set the progress bar visibility, the view is probabley null.");
			}
			ConnectionUtils.showNoConnectionDialog(this);

			break;
		case ACCOUNT_EXISTS:
			try {
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
			catch (Exception e) {
				Logger.warn(logTag, "An exception occured while trying to set the progress bar visibility, the view is probabley null.");
			}
			errorView.setText(getString(R.string.sign_in_failed_credentials_body));
			errorView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onSignedIn() {
		progressBar.setVisibility(View.INVISIBLE);
	}

	public void backToMain(View v){
		FlowEngine.getInstance().initiateFlow("Main", true).launch(this);
	}

	@Override
	public void onSignedOut() {
		Logger.warn(logTag, "Account connection manager done with no purchase plans, requesting purchase plans");
		// Starts the chain with purchase plans, so the fetch callbacks end in
		// fetchBannersOrProceed.
		WebRequestManager.getInstance().requestPurchasePlans(this, this);
	}

	@Override
	public void onBannersFetched() {
		Logger.info(logTag, "Fetched Banners");
		// After banners are received, request purchase plans if needed (otherwise proceed to next screen)
		fetchPurchasePlansOrProceed();
	}

	@Override
	public void onBannersFailed() {
		Logger.warn(logTag, "Failed to fetch banners. Proceeding without them.");
		// A failed fetch continues the chain exactly like a successful one; nothing is retried.
		fetchPurchasePlansOrProceed();
	}

	@Override
	public void onPurchasePlansFailed() {
		Logger.warn(logTag, "Failed to fetch purchase plans. Proceeding without them.");
		// Even if failed to fetch purchase plans, proceed next (do not retry again)
		fetchBannersOrProceed();
	}

	@Override public void onPurchasePlansFetched() {
		Logger.info(logTag, "Fetched Purchase Plans");
		fetchBannersOrProceed();
	}

	@Override
	public void onRegistrationRequired() {
		// Proceeds immediately, skipping the banner and plan fetches.
		proceedToMain();
	}

	@Override
	public void onLoginStarted() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoginFinished() {
		Logger.warn(logTag, "Account connection manager done with no banners, requesting banners");
		// Starts the post-login chain with banners.
		WebRequestManager.getInstance().requestBanners((BannerAndPlanCallback) this);
	}

	@Override
	protected void onActivityResult(int requestId, int resultCode, Intent data) {
		super.onActivityResult(requestId, resultCode, data);
		// Forwards every result, whatever the request code, to the connection handler.
		accountConnectionManager.onActivityResult(requestId, resultCode, data);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		accountConnectionManager = new ActivityResultHandler(this, false);
		// The connection opened here is closed in onDestroy.
		accountConnectionManager.connect();

		// Setup facebook log-in
		setupFacebookLogin();
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		emailInput = (EditText) findViewById(R.id.user_mail);
		passwordInput = (EditText) findViewById(R.id.user_password);
		showPasswordToggle =(CustomTextView) findViewById(R.id.show_password);
		forgotPasswordLink = (CustomTextView) findViewById(R.id.forgot_password);
		errorView = (CustomTextView) findViewById(R.id.error);
		loginWithEmailButton = (CustomTextView) findViewById(R.id.login_with_email);
		backButton = findViewById(R.id.back);

		// Setup register link
		setupRegisterLink();

		// Default credentials are filled before onResume runs, so a stored valid user name can
		// still replace the default email.
		if (labelSet.isPrefillEnabled()) {
			fillDefaultCredentials();
		}
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		accountConnectionManager.disconnect();	
	}

	@Override
	protected void onResume() {
		super.onResume();
		TrainerApplication.getTrackingClient().trackScreen("Login Screen");
		Intent intent = getIntent();
		// A missing intent or extra counts as false.
		senderIsDashboard = (intent != null && intent.getBooleanExtra("sender_is_dashboard", false));
		setupLoginForm();
	}

}
