package com.velbetec.speechtrainer.sp_new_client.splash_screen;

import com.velbetec.speechtrainer.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.speechtrainer.AttachmentStorage;
import com.velbetec.speechtrainer.GenericFileProvider;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.account.SyncClient;
import com.velbetec.speechtrainer.facebook.FacebookSession;
import com.velbetec.speechtrainer.login2.ActivityResultHandler;
import com.velbetec.speechtrainer.billing.PlanIdsSubmitter;
import com.velbetec.speechtrainer.database.keys.UserDataKey;
import com.velbetec.speechtrainer.network.ConnectionManager;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.utils.ConnectionUtils;
import com.velbetec.speechtrainer.sp_base.entities.BannerListMetadata;
import com.velbetec.speechtrainer.sp_base.entities.Plan;
import com.velbetec.speechtrainer.sp_base.entities.PurchasePlan;
import com.velbetec.speechtrainer.sp_base.web.BannerAndPlanCallback;
import com.velbetec.speechtrainer.sp_base.web.BannerCallback;
import com.velbetec.speechtrainer.sp_base.web.WebRequestManager;
import com.velbetec.speechtrainer.sp_new_client.push.PushRegistrar;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.credentials.BeforeLoggedInActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.DialogUtils;

import lib.ui.widgets.dialog.alert.AlertDialogBuilder;
import lib.core.analytics.events.ActionValue;
import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.DeviceInfo;
import sdk.common.util.Logger;
import lib.common.lms.client.LmsException;

import app.flow.FlowEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public abstract class SplashScreenActivity extends BeforeLoggedInActivity implements BannerAndPlanCallback,
		BannerCallback {

	protected enum RequestCode {
		/**
		 * Only the ordinal is used, as the activity request code.
		 */
		CREDENTIALS_REQUEST_CODE, MAIN_REQUEST_CODE
	}

	private static final String LOG_TAG = SplashScreenActivity.class.getSimpleName();
	/**
	 * Allocated once per class load and shared by every instance. It is returned from
	 * getRequestCode().
	 */
	private static int themeId = SpUiActivityBase.allocateRequestCode();
	/**
	 * Show Login key string used in {@link android.content.SharedPreferences} under the key {@code SHOW_LOGIN_KEY}. The
	 * value stored under this key can be accessed via
	 * {@code PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(SHOW_LOGIN_KEY, false)}
	 * <p/>
	 * <p>
	 * A true value under this key will result in a login screen being shown on boot by this activity.
	 * <p/>
	 * <p>
	 * The false value would omit any login process and lead the user straight to the main activity.
	 */
	public static String SHOW_LOGIN_KEY = "com.velbetec.speechtrainer.sp.main.SHOW_LOGIN_KEY";
	private ActivityResultHandler activityResultHandler;
	private String username;
	private String password;
	private boolean authenticating;
	private boolean navigationPending;
	private TextView progressText;
	private String[] progressTexts;
	private int progressIndex = 0;
	private Handler handler;
	/**
	 * Shows the next progress text every 800 ms and stops after the last one. With four texts it
	 * fires four times. progressIndex is never reset, so reposting after the array is exhausted
	 * shows nothing.
	 */
	private final Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (progressIndex < progressTexts.length) {
				if (progressText != null) {
					progressText.setText(progressTexts[progressIndex]);
				}
				progressIndex++;
				handler.postDelayed(this, 800);
			}

		}
	};

	/**
	 * Kicks of authentication;
	 */
	private void authenticate() {
		// Skips a call that arrives while an earlier attempt is still inside the try block. The
		// flag is cleared in finally, so any later attempt, after success or failure, can run.
		if (authenticating) {
			return;
		}
		authenticating = true;
		// Connectivity is captured before the attempt. The catch blocks use it to choose between a
		// connection error (network up, server failed) and the no-connectivity dialog.
		final boolean connected = ConnectionUtils.isNetworkAvailable(getApplicationContext());
		SyncClient lmsConnection = TrainerApplication.getLmsConnection();
		String regId = null;
		
		if (TrainerApplication.isPlayServicesAvailable()) {
			PushRegistrar registrar = new PushRegistrar(getApplicationContext());
			regId = registrar.getRegistrationId();

			// Registers for push only when no stored registration id exists. Without Play
			// Services, regId stays null and null is passed to setUserName.
			if (regId == null || regId.isEmpty()) {
				regId = registrar.register(getApplicationContext());
			}
		}
		Logger.debug(LOG_TAG, "\n*****************  LMS Session ID  *****************\n  %s  \n",
		        lmsConnection.getSettings().getSessionId());
		Logger.debug(LOG_TAG, "\n*****************  Authenticating  *****************\n");
		Logger.debug(LOG_TAG, "\n*****************  RegId  *****************\n  %s  \n", regId);

		boolean success = false;
		try {
			TrainerApplication
			        .getTrackingClient()
			        .trackEvent(AnalyticsEvent.MiscSplashScreenLoaded, ActionValue.LoginAttemptEmail.toString(), 1L);
			lmsConnection.setCredentials(username, password);
			lmsConnection.setPushId(regId);
			lmsConnection.isConnected();
			lmsConnection.getConnectionInfo();
			String bannerListMetadataString = TrainerApplication.getAppSettings().getSetting(
					UserDataKey.BANNER_LIST_METADATA);
			// Restores cached banner metadata and purchase plans from settings before the fresh
			// load. A missing setting leaves the application state as it was.
			if (null != bannerListMetadataString) {
				TrainerApplication.setBannerMetadata(BannerListMetadata.fromString(bannerListMetadataString));
			}
			String purchasePlansString = TrainerApplication.getAppSettings().getSetting(UserDataKey.PURCHASE_PLANS);
			if (null != purchasePlansString) {
				TrainerApplication.setPurchasePlan(PurchasePlan.fromString(purchasePlansString));
			}
			// Starts the callback chain: onBannerRequestDone() loads purchase plans, and
			// onPurchasePlansRequestDone() then submits their ids.
			WebRequestManager.getInstance().loadBannerAndPlans(this);
			success = true;
		} catch (IOException e) {
			if (connected) {
				showConnectionError(e, true);

			} else {
				showNoConnectivityDialog();
			}
		} catch (LmsException e) {
			handleLmsRefusal(e);
		} catch (SAXException e) {
			if (connected) {
				showConnectionError(e, true);
			} else {
				showNoConnectivityDialog();
			}
		} catch (Exception e) {
			if (connected) {
				showConnectionError(e, true);
			} else {
				showNoConnectivityDialog();
			}
		} finally {
			authenticating = false;
		}
		// Handle the case where the authentication has succeeded
		if (success) {
			onAuthenticated();
			ConnectionManager.getInstance().connect();
		} else {
			ConnectionManager.disconnect();
		}
	}

	/**
	 * Called when the authentication has succeeded and we can proceed
	 */

	private void onAuthenticated() {
		Logger.info(LOG_TAG, "Authentication done.");

		// save the user name and password on successful login
		Session session = TrainerApplication.getLmsConnection().getSettings();
		// Credentials are stored only when both are non-empty. Afterwards they are blanked in the
		// fields and in the intent extras, so a later processIntentExtras() reads empty strings
		// rather than the password.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			session.setCredentials(username, password, false);
			getIntent().putExtra("com.velbetec.speechtrainer.sp.USERNAME_KEY", "")
					.putExtra("com.velbetec.speechtrainer.sp.PASSWORD_KEY", "");
			username = "";
			password = "";
		}

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				TrainerApplication.getApplicationHelper().preload(SplashScreenActivity.this);
				return null;
			}
		}.execute();

		// authenticate() runs inside the background task started by checkLoginAndProceed(), so
		// onAuthenticated() is also off the UI thread. The LMS initialize call is therefore posted
		// to the UI thread, while the asset preload gets its own background task.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TrainerApplication.getLmsConnection().initialize(getApplicationContext());
			}
		});

		TrainerApplication.configureAds();

		// check network connectivity
		if (!ConnectionUtils.isNetworkAvailable(getApplicationContext())) {
			showNoConnectivityDialog();

		} else {
			openMainScreen();
		}

	}

	/**
	 * Handles cases where the error received was valid, but the LMS did not authenticate the user credentials and
	 * refused service
	 *
	 * @param exception exception thrown
	 */
	private void handleLmsRefusal(LmsException exception) {

		// A value of 0 marks a refused login attempt, against 1 when the attempt starts in
		// authenticate().
		TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.MiscSplashScreenLoaded,
		        ActionValue.LoginAttemptEmail.toString(), 0L);
		Session session = TrainerApplication.getLmsConnection().getSettings();
		session.refresh();
		FacebookSession.logout();
		Intent intent = getIntent();
		// The password is blanked in the field and in the extras, so needsCredentials() now
		// returns true unless the session has credentials. In that case checkLoginAndProceed() goes to
		// guest login.
		password = "";
		intent.putExtra("com.velbetec.speechtrainer.sp.PASSWORD_KEY", "");
		checkLoginAndProceed();
	}

	/**
	 * exception may be null (from the no-connectivity dialog). Logging is then skipped, but the
	 * report is still sent. The subject is problem_subject, a space, then support_subject filled
	 * with app name, device model, "Android" and OS version.
	 */
	private void sendErrorReport(Exception exception) {
		if (exception != null) {
			String stackTrace = ConnectionUtils.getStackTrace(exception);
			if (exception instanceof LmsException) {
				Logger.warn(LOG_TAG, "LMS refused authentication:\nError Code - %s\nException Message -%s\nStack Trace - %s", String.valueOf(((LmsException) exception).getErrorCode()), String.valueOf(exception.getMessage()), stackTrace);
			} else {
				Logger.warn(LOG_TAG, "Authentication Failed:\n Exception Message -%s\nStack Trace - %s", String.valueOf(exception.getMessage()), stackTrace);
			}
		}

		DeviceInfo dinfo = TrainerApplication.getDeviceInfo();
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, getResources().getStringArray(R.array.feedback_emails));
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
		        getString(R.string.problem_subject)
		                + " "
		                + getString(R.string.support_subject, getText(R.string.app_name), TrainerApplication
		                                .getDeviceInfo().getDeviceModel(), "Android", String.valueOf(dinfo.getOsVersion())));
		intent.putExtra(
		        android.content.Intent.EXTRA_TEXT,
		        "\n\n\n\n" + TrainerApplication.getLmsConnection().getSettings().getSessionInfo() + "\n"
		                + TrainerApplication.getDebugInfo());
		intent.putExtra(android.content.Intent.EXTRA_STREAM,
				GenericFileProvider.getUri(AttachmentStorage.getAttachmentFile(this), this));
		startActivity(intent);
	}
	/**
	 * Convenience method to attach a connection error to the title and message.
	 *
	 * @param ex the error to attach.
	 */

	private void showConnectionError(Exception ex, boolean resetServerIp) {
		Logger.warn(LOG_TAG, "Error connecting to LMS:", ex);

		// Every caller passes true, so each connection error overwrites the stored IPS setting.
		if (resetServerIp) {
			TrainerApplication.getAppSettings().putSetting(UserDataKey.IPS,
				"http://203.0.113.13");
		}

		String title = getString(R.string.sign_in_failed_title);

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// The title switches to the connection-problem title only when no active network is
		// connected. The message is always the no-network text.
		if (networkInfo == null || !networkInfo.isConnected()) {
			title = getString(R.string.error_connection_problem_title);
		}

		String message = getString(R.string.no_network_error_message);
		// Callers can run on a background thread (the catch blocks in authenticate()), so the
		// dialog is always posted to the UI thread. From onPostExecute it simply runs at once.
		runOnUiThread(new ConnectionErrorDialog(this, title, message, ex));
	}

	/**
	 * Attempts to login as a generic user, i.e. using his device id (install id) as his user identifier
	 */
	private void loginAsGuest() {
		// The device id is used as the user identifier in the first two arguments. errorMessage
		// stays null only when the download returns without a caught exception.
		new AsyncTask<Void, Void, Exception>() {
			private String errorMessage = null;
			@Override
			protected Exception doInBackground(Void... unused) {
				SyncClient lmsConnection = TrainerApplication.getLmsConnection();
				String userId = TrainerApplication.getDeviceInfo().getDeviceId();
				try {
					lmsConnection.registerUser(userId, userId, "", true);
					return null;
				} catch (IOException ex) {
					Logger.info(LOG_TAG, "Connection error:", ex);
					errorMessage = getString(R.string.error_unable_to_connect);
					return ex;
				} catch (LmsException ex) {
					// 4: user already exists, 10001: too many devices
					switch (ex.getErrorCode()) {
						case 4:
							errorMessage = getString(R.string.user_already_exists, getString(R.string.support_email));
							break;
						case 10001:
							errorMessage = getString(R.string.sign_in_failed_too_many_devices_body);
							break;
						default:
							errorMessage = ex.getLocalizedMessage();
							break;
					}
					return ex;
				} catch (SAXException ex) {
					Logger.info(LOG_TAG, "Response parse error:", ex);
					errorMessage = getString(R.string.error_can_not_understand_server_response);
					return ex;
				}
			}

			@Override
			protected void onPostExecute(final Exception result) {
				// The app is marked loaded whatever the result. Offline always shows the
				// no-connectivity dialog, even after a successful guest login.
				TrainerApplication.getAppState().setLoaded(true);
				if (ConnectionUtils.isNetworkAvailable(getApplicationContext())) {
					if (result == null) {
						// The credentials are still empty here, so on re-entry
						// checkLoginAndProceed() picks its branch from session.hasCredentials().
						TrainerApplication.getUserProfile().setUserName(getString(R.string.guest_user));
						checkLoginAndProceed();
					} else {
						DialogUtils.showDialog(SplashScreenActivity.this,
								getString(R.string.sign_in_failed_title),
								errorMessage,
								-1,
								new DialogUtils.DialogButtonListener() {
									@Override
									public void onButtonClick(int button) {
										sendErrorReport(result);
										finish();
									}
								});
					}
				} else {
					showNoConnectivityDialog();
				}
			}

			@Override protected void onPreExecute() {
				TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.MiscSplashScreenLoaded,
						ActionValue.NoLoginGUest.toString(), 1L);
			}
		}.execute();
	}

	/**
	 * Checks if there is a login screen to show, or if just to proceed.
	 *
	 */
	private void checkLoginAndProceed() {
		// No credentials here nor in the session: guest login. Otherwise the SHOW_LOGIN_KEY preference
		// chooses between the login flow and direct authentication.
		if (needsCredentials()) {
			loginAsGuest();
		} else {
			// authenticate() does network I/O, so it must not run on the UI thread. Its UI work
			// goes through runOnUiThread or AsyncTask for this reason.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... unused) {
					if (shouldShowLogin()) {
						showLoginScreen();
					} else {
						authenticate();
					}
					return null;
				}

			}.execute();
		}
	}

	/**
	 * Shows an error dialog informing the user that there is no connection.
	 */
	private void showNoConnectivityDialog() {
		// Both buttons finish the activity. "Talk to us" first sends a report without an
		// exception.
		Logger.warn(LOG_TAG, "@@@@@ Important - User has no connectivity, the application will terminate @@@@@");
		final String title = getString(R.string.error_connection_problem_title);
		final String message = getString(R.string.no_network_error_message);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialogBuilder alert = AlertDialogBuilder
						.create(SplashScreenActivity.this);
				alert.setTitle(title);
				alert.setMessage(message);

				alert.setNeutralButtonText(getString(R.string.talk_to_us));
				alert.setNeutralButtonListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						sendErrorReport(null);
						finish();
					}
				});

				alert.setPositiveButtonText(getString(R.string.ok));
				alert.setPositiveButtonListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						finish();
					}
				});
				alert.show();
			}
		});
	}

	/**
	 * Processes the user credentials from the intent extras, and immediately begins the authentication process unless
	 * navigation has already been issued (in which case the flow should continue where it left off)
	 */
	private void processIntentExtras() {

		Intent intent = getIntent();
		username = intent.getStringExtra("com.velbetec.speechtrainer.sp.USERNAME_KEY");
		password = intent.getStringExtra("com.velbetec.speechtrainer.sp.PASSWORD_KEY");

		// With navigation pending, the extras are still reread, but neither the progress texts nor
		// the login flow are restarted. Otherwise each onResume reaching OK starts them again.
		if (!navigationPending) {
			handler.postDelayed(progressRunnable, 800);
			checkLoginAndProceed();
		}
	}

	@Override
	protected String getScreenName() {
		return "Splash Screen";
	}

	/**
	 * Returns the id of the splash screen layout.
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.splash_layout;
	}

	/**
	 * Returns the class name as the log tag.
	 */
	@Override
	protected String getLogTag() {
		return SplashScreenActivity.class.getName();
	}


	@Override
	protected int getRequestCode() {
		return themeId;
	}


	/**
	 * Pops up the login screen.
	 */
	protected void showLoginScreen() {
		navigationPending = true;
		// The enum ordinal is the request code (CREDENTIALS 0, MAIN 1), so reordering RequestCode
		// changes the codes the result handler receives.
		FlowEngine.getInstance().initiateFlow("Login")
				.launch(SplashScreenActivity.this, RequestCode.CREDENTIALS_REQUEST_CODE.ordinal());
	}

	protected boolean needsCredentials() {
		Session session = TrainerApplication.getLmsConnection().getSettings();
		// A session that has credentials never needs them, even when username or password is empty.
		return (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) && !session.hasCredentials();
	}

	protected boolean shouldShowLogin() {
		boolean showLoginScreen = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
				SHOW_LOGIN_KEY, false);
		Logger.debug(LOG_TAG, "Should show Login screen: " + showLoginScreen);
		return showLoginScreen;
	}

	/**
	 * Once we have successfully signed in, there's no further reason to stay on the splash screen. Issues a navigation
	 * event accordingly
	 */
	protected void openMainScreen() {
		navigationPending = true;
		FlowEngine.getInstance().initiateFlow("Main", true)
				.launch(SplashScreenActivity.this, RequestCode.MAIN_REQUEST_CODE.ordinal());
	}

	@Override
	public void onBannerRequestDone() {
		Logger.info(LOG_TAG, "onBannerRequestDone: will get the purchase plans");
		WebRequestManager.getInstance().loadPurchasePlans(this, this);
	}

	@Override
	public void onBannerRequestFailed() {
		Logger.info(LOG_TAG, "onBannerRequestFailed");
	}

	@Override
	public void onPurchasePlansRequestFailed() {
		Logger.info(LOG_TAG, "onPurchasePlansRequestFailed");
	}

	@Override
	public void onPurchasePlansRequestDone() {
		Logger.info(LOG_TAG, "onPurchasePlansRequestDone: completed");
		List<String> planIds = new ArrayList<String>();
		List<Plan> plansList = TrainerApplication.getShop().getPlans();
		// Ids are collected in shop order. An empty plan list is still submitted.
		for (int i = 0; i < plansList.size(); i++) {
			Logger.warn(LOG_TAG, "onPurchasePlansRequestDone: plan list item: " + plansList.get(i).getBillerPlanId());
			planIds.add(plansList.get(i).getBillerPlanId());
		}
		new PlanIdsSubmitter(getApplicationContext(), planIds).submit();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		activityResultHandler.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		TrainerApplication.getTrackingClient().trackEvent(
				AnalyticsEvent.ClickBackOrHomeToExitSpalshScreen, "1", null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.zoom_in, 0);
		navigationPending = false;
		ImageView progress = (ImageView) findViewById(R.id.splash_progress);
		// The progress view is optional. When present, its background must be an AnimationDrawable
		// or the cast fails.
		if (progress != null) {
			((AnimationDrawable) progress.getBackground()).start();
		}
		progressText = (TextView) findViewById(R.id.progress_text);
		handler = new Handler();
		// Loaded in onCreate so the array exists before onResume can post progressRunnable.
		progressTexts = getResources().getStringArray(R.array.splash_progress_texts);
		activityResultHandler = new ActivityResultHandler(this, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The connectivity check runs off the UI thread. An unavailable network shows the
		// no-connectivity dialog.
		new AsyncTask<Void, Void, ConnectivityState>() {
			@Override
			protected ConnectivityState doInBackground(Void... unused) {
				if (	!ConnectionUtils.isNetworkAvailable(getApplicationContext()) ) {
					return ConnectivityState.NO_CONNECITIVITY;
				} else {
					return ConnectivityState.OK;
				}
			}

			@Override
			protected void onPostExecute(ConnectivityState state) {
				switch (state) {
				case NO_CONNECITIVITY:
					showNoConnectivityDialog();
					break;
				case NO_DNS:
					showConnectionError(new IOException("Could not resolve dns ip. Check the log file for more details.\n"), true);
					break;
				case OK:
					processIntentExtras();
					break;
				default:
					break;
				}
			}

		}.execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving via Home logs the same event as the back button.
		TrainerApplication.getTrackingClient().trackEvent(
						AnalyticsEvent.ClickBackOrHomeToExitSpalshScreen, "1", null);
		super.onUserLeaveHint();
	}


	/**
	 * Shows the connection error dialog.
	 *
	 */
	private static class ConnectionErrorDialog implements Runnable {

		/**
		 * The activity reference lets the static button listeners call sendErrorReport and finish.
		 * Both buttons end the activity.
		 */
		final SplashScreenActivity activity;

		final String title;

		final String message;

		final Exception error;

		/**
		 * Creates a new connection problem dialog wrapper.
		 *
		 * @param activity the context for the dialog
		 * @param title the title of the dialog
		 * @param message the message of the dialog
		 * @param error the error to attach to the dialog
		 */
		ConnectionErrorDialog(SplashScreenActivity activity, String title, String message,
				Exception error) {
			this.activity = activity;
			this.title = title;
			this.message = message;
			this.error = error;
		}

		@Override
		public void run() {
			AlertDialogBuilder alert = AlertDialogBuilder.create(activity);
			alert.setTitle(title);
			alert.setMessage(message);
			alert.setNeutralButtonText(activity.getString(R.string.talk_to_us));
			alert.setNeutralButtonListener(new ReportAndFinishListener(this));
			alert.setPositiveButtonText(activity.getString(R.string.ok));
			alert.setPositiveButtonListener(new DismissListener(this));
			alert.show();
		}

		/**
		 * This class performs the report and finish action when the user selects the "talk to us" option
		 *
		 */
		static class ReportAndFinishListener implements View.OnClickListener {

			final ConnectionErrorDialog dialog;

			/**
			 * Creates a new report and finish listener
			 *
			 * @param dialog the containing dialog
			 */
			ReportAndFinishListener(ConnectionErrorDialog dialog) {
				this.dialog = dialog;
			}

			@Override
			public void onClick(View view) {
				dialog.activity.sendErrorReport(dialog.error);
				dialog.activity.finish();
			}
		}

		/**
		 * A generic dismiss listener that finishes the containing activity.
		 *
		 */
		static class DismissListener implements View.OnClickListener {

			final ConnectionErrorDialog dialog;

			/**
			 * Creates a new dismissal listener.
			 *
			 * @param dialog the containing dialog
			 */
			DismissListener(ConnectionErrorDialog dialog) {
				this.dialog = dialog;
			}

			@Override
			public void onClick(View view) {
				dialog.activity.finish();
			}
		}
	}

	/**
	 *
	 * Represents the connectivity status of the application.
	 *
	 */
	private static enum ConnectivityState {

		/**
		 * Indicates that there is no network connectivity
		 */
		NO_CONNECITIVITY,

		/**
		 * Indicates that the application was unable to resolve the http url
		 */
		NO_DNS,

		/**
		 * Indicates that all systems are operational
		 */
		OK;
	}

}
