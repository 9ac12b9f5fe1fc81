/*
 * Splash screen that decides whether to show the login flow or sign in at once, then hands off to
 * the main flow. onResume reads username and password from the intent extras, starts the rotating
 * progress text and calls decideNextScreen. That method, on a background AsyncTask, either
 * launches the Login flow or calls authenticate. A successful authenticate goes to
 * onAuthSucceeded, which stores the credentials and launches the Main flow; failures go to
 * handleAuthFailure or handleConnectionError, which post dialogs to the UI thread. When a launched
 * flow returns, onActivityResult keeps this screen open only for the expected result code.
 */
package com.velbetec.speechtrainer.testprep.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.account.SyncClient;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.sp_new_client.push.PushRegistrar;
import com.velbetec.speechtrainer.sp_new_client.splash_screen.SplashScreenActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.credentials.BeforeLoggedInActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.DialogUtils;
import com.velbetec.speechtrainer.network.ConnectionManager;
import com.velbetec.speechtrainer.testprep.R;

import app.flow.FlowEngine;
import app.flow.ads.AdProviderFactory;

import lib.core.analytics.events.ActionValue;
import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;
import lib.common.lms.client.LmsException;

import java.io.IOException;
import java.util.Date;

import org.xml.sax.SAXException;

public class K12MainActivity extends BeforeLoggedInActivity {

	/**
	 * Set to now plus 2500 ms in onResume; showLoginScreen logs it.
	 */
	private long splashEndTime;
	/** The {@link #onActivityResult(int, int, Intent)} code that is expected if this activity returns *without* terminating the app. */
    public static int expectedResultCode = SpUiActivityBase
            .allocateRequestCode();
    /**
     * Credentials taken from the intent extras, read again on each onResume. Both are blanked
     * after a successful sign-in, and the password also before a failed-login retry.
     */
    protected String username, password;
	/**
	 * Guards authenticate against overlapping runs, since each onResume or retry can start another
	 * background task.
	 */
	private boolean authInProgress;

    /**
     * Index of the next entry of progressTexts to show. It is kept across resumes, so the sequence
     * continues from where it stopped.
     */
    private int progressIndex = 0;
    private String[] progressTexts;
    private TextView progressText;
    private Handler progressHandler;

    /**
     * Shows one progress text every 800 ms and stops by not reposting once the array is used up.
     * With three texts, they appear 800, 1600 and 2400 ms after onResume, and the run at 3200 ms
     * posts nothing further.
     */
    private final Runnable progressTicker = new Runnable()
    {
        public void run()
        {
            if (progressIndex < progressTexts.length)
            {
                if (K12MainActivity.this != null)
                {
                    progressText.setText(progressTexts[progressIndex]);
                }
                progressIndex++;
                progressHandler.postDelayed(this, 800);
            }
        }
    };

	/**
	 * Runs on the AsyncTask thread, through authenticate, which is why the account client's
	 * initialize call is posted to the UI thread.
	 */
	private void onAuthSucceeded() {
		Logger.info(getLogTag(), "Authentication done.");
		
		final Session settings = TrainerApplication.getAccountClient().getSettings();
		//save username/password which were used here, as the "official" settings
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			settings.setCredentials(username, password, false);
			//Do not allow any inner transitions to use these credentials again.
			getIntent().putExtra("com.velbetec.speechtrainer.sp.USERNAME_KEY", "")
					.putExtra("com.velbetec.speechtrainer.sp.PASSWORD_KEY", "");
			// Blanking the fields as well means a later failed-login dialog sees empty credentials
			// and logs the stored session out before retrying.
			username = password = "";
		}

		TrainerApplication.getLmsConnection().resetLastSyncTime(this); //Listen to this activity's intents.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TrainerApplication.getAccountClient().initialize(getApplicationContext());
			}
		});

		// isReady decides whether interstitial ads are enabled; the ad provider comes from the
		// session settings.
		boolean enable = TrainerApplication.isReady();
		FlowEngine.getInstance().setAdProviderFactory(new AdProviderFactory(
				settings.getAdProvider()));
		FlowEngine.getInstance().setInterstitialEnabled(enable);

		// The request code is the ordinal, 1 for MAIN_REQUEST_CODE. onActivityResult checks the
		// returned result code against expectedResultCode, not this value.
		FlowEngine.getInstance().initiateFlow("Main").launch(this, RequestCode.MAIN_REQUEST_CODE.ordinal());//TODO, don't use ordinal -	gives dependency on order of enum items
	}

	@Override
	protected String getScreenName()
	{
		return "Splash Screen";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.splash_layout;
	}

	@Override
	protected String getLogTag() {
		return K12MainActivity.class.getName();
	}

	/**
	 * getRequestCode returns this too, so one allocated number serves as this screen's request
	 * code and as the result code a flow must return to keep the screen open.
	 */
	protected int getExpectedResultCode() {
		return expectedResultCode;
	}

	@Override
	protected int getRequestCode() {
		return getExpectedResultCode();
	}

	/**
	 * Called from decideNextScreen's doInBackground, so its blocking network calls run off the UI
	 * thread; any dialog that follows is posted with runOnUiThread.
	 */
	protected void authenticate() {
		if (authInProgress) {//only one such attempt at-a-time
			return;
		}
		
		authInProgress = true;
		
		final SyncClient accountClient = TrainerApplication.getAccountClient();

		// Obtain regId before trying to authenticate.
        String regId = null;
		// With push enabled, a stored registration id is reused, and registration runs only when
		// that id is null or empty. With push off, null is passed to setPushId.
		if (TrainerApplication.isPushEnabled())
		{
			PushRegistrar gcc = new PushRegistrar(getApplicationContext());
			regId = gcc.getRegistrationId();
			if (regId == null || regId.isEmpty())
			{
				regId = gcc.register(getApplicationContext());
			}
		}
		boolean authSucceeded = false;

		Logger.debug("SP_ST_MainActivity", "\n*****************  Authenticating  *****************\n");
		Logger.debug("SP_ST_MainActivity", "\n*****************  RegId  *****************\n  %s  \n", regId);
		// The attempt event is tracked with 1 before the calls; the failure handlers track it
		// again with 0.
		try {
			TrainerApplication.getAnalytics().trackEvent(AnalyticsEvent.MiscSplashScreenLoaded ,ActionValue.LoginAttemptEmail.toString(), 1L);
			accountClient.setCredentials(username, password);
			accountClient.setPushId(regId);
			// The return values are not used; success means all four calls returned without
			// throwing.
			accountClient.isConnected();
			accountClient.getConnectionInfo();
			authSucceeded = true;
		} catch (IOException e) {
			// IOException, SAXException and any other exception lead to the connection dialog;
			// only LmsException goes to handleAuthFailure.
			handleConnectionError(e);
		} catch (LmsException e) {
			handleAuthFailure(e);

		} catch (SAXException e) {
			handleConnectionError(e);

		} catch (Exception e){
			handleConnectionError(e);

		}finally {
			// The flag is cleared before onAuthSucceeded or disconnect runs.
			authInProgress = false;
		}
		// ConnectionManager.disconnect runs after any failure, alongside whichever dialog the
		// handler posted.
		if (authSucceeded)
			onAuthSucceeded();
		else 
			ConnectionManager.disconnect();
	}
	
    /**
     * Does nothing when the login provider is Facebook. Otherwise, on a background task, it reads
     * SHOW_LOGIN_KEY (default true): true launches the Login flow, false authenticates with the
     * current fields. Called from onResume and from the retry buttons of the failure dialogs.
     */
    protected void decideNextScreen()
    {
        Session settings = TrainerApplication.getAccountClient().getSettings();
        if (Session.LoginProvider.FACEBOOK != settings.getLoginProvider()) {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    final Context context = getApplicationContext();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    final boolean showLogin = prefs.getBoolean(SplashScreenActivity.SHOW_LOGIN_KEY, true);
                    Logger.warn("SP_ST_MainActivity", "Should show Login screen: " + String.valueOf(showLogin));
                    if (showLogin) {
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
     * Launches the Login flow with request code 0, the ordinal of CREDENTIALS_REQUEST_CODE.
     */
    protected void showLoginScreen()
    {
    	Logger.warn(getLogTag(), "Showing splash until: %s", new Date(splashEndTime));
        FlowEngine.getInstance().initiateFlow("Login").launch(this, RequestCode.CREDENTIALS_REQUEST_CODE.ordinal());	 //TODO, don't use ordinal -	gives dependency on order of enum items
    }

    /**
     * Ordinals serve as request codes, so reordering the constants changes the codes passed to the
     * flows.
     */
    protected enum RequestCode{CREDENTIALS_REQUEST_CODE,MAIN_REQUEST_CODE}


	/**
	 * Error code 2 with a Facebook login is only tracked and logged, and no dialog appears. Other
	 * failures show a dialog on the UI thread: for code 2 the user can reset the account or exit,
	 * and for other codes the single button retries.
	 */
	protected void handleAuthFailure(final LmsException exception) {
		
		if (exception.getCode() == 2 &&
				Session.LoginProvider.FACEBOOK == TrainerApplication.getAccountClient().getSettings().getLoginProvider()) {
			TrainerApplication.getAnalytics().trackEvent(AnalyticsEvent.MiscSplashScreenLoaded ,ActionValue.LoginAttemptFB.toString(), 0L);
			Logger.error(getLogTag(), "LMS refused Facebook token. Retrying in 2sec.", exception);
			return;
		}
		
		Logger.error(getLogTag(), "LMS refused authentication:", exception);//TODO: use this exception to decide what error message, and what rescue button, to display
		TrainerApplication.getAnalytics().trackEvent(AnalyticsEvent.MiscSplashScreenLoaded ,ActionValue.LoginAttemptEmail.toString(), 0L);

		// from now on, it's ui thread, so we can alert freely.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String dialogTitle = getString(R.string.sign_in_failed_title);
				String message = getString(R.string.sign_in_failed_body, exception.getLocalizedMessage());

				if (exception.getCode() != 2) {
					DialogUtils.show(K12MainActivity.this, dialogTitle, message,
							-1, new DialogUtils.DialogButtonListener() {

								@Override
								public void onButtonClick(int buttonId) {
									// If either credential field is empty, the stored session is
									// logged out first. The password is cleared in both the field
									// and the intent extra so the retry does not reuse it.
									if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
										TrainerApplication.getAccountClient().getSettings().logout();
									}
									getIntent().putExtra("com.velbetec.speechtrainer.sp.PASSWORD_KEY", "");
									password = "";
									decideNextScreen(); // Retry.
								}
							});
				} else {
					DialogUtils.show(K12MainActivity.this,
							R.drawable.ic_launcher, dialogTitle, message, -2,
							new DialogUtils.DialogButtonListener() {

								@Override
								public void onButtonClick(int buttonId) {
									// Button id 1 logs out and retries like the other branch, but
									// without the empty-field check; any other id cancels and
									// closes this screen.
									if (buttonId == 1) {
										TrainerApplication.getAccountClient().getSettings()
												.logout();
										getIntent().putExtra(
												"com.velbetec.speechtrainer.sp.PASSWORD_KEY",
												"");
										password = "";
										decideNextScreen(); // Retry.
									} else {
										setResult(Activity.RESULT_CANCELED);
										finish();
									}
								}
							}, getString(R.string.reset_user),
							getString(R.string.exit));
				}
			}
		});
	}

	/**
	 * The message is always the no-network text; only the title changes, to the connection-problem
	 * title when there is no active connected network. The dialog's button closes this screen.
	 */
	protected void handleConnectionError(Exception exception) {
		Logger.error(getLogTag(), "Error connecting to LMS:", exception);
		String dialogTitle = getString(R.string.sign_in_failed_title);
		String message = getString(R.string.no_network_error_message);
		boolean isConnected = false;
		// activeNetwork is null when no network is active, which counts as not connected.
		ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork=cm.getActiveNetworkInfo();
		if(null!=activeNetwork){
		    if(activeNetwork.isConnected()){
		        isConnected=true;
		    }
		}
		if(!isConnected){
			dialogTitle = getString(R.string.error_connection_problem_title);
		}
		final String finalDialogTitle = dialogTitle;
		final String finalMessage = message;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogUtils.show(K12MainActivity.this, R.drawable.ic_launcher, finalDialogTitle,
						finalMessage, -1, new DialogUtils.DialogButtonListener() {

							@Override
							public void onButtonClick(int buttonId) {
								finish();
							}
						});
			}
		});
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Compares resultCode whatever the requestCode was; any flow result other than
		// expectedResultCode closes the splash.
		if (resultCode != getExpectedResultCode()) {
			Logger.warn(getLogTag(), "App will exit");
		
			finish();
		}
	}


    @Override
    public void onBackPressed() {
    	// super runs first, then the exit is tracked with the current lesson id.
    	super.onBackPressed();
    	String lessonId = TrainerApplication.getLessonTracker().getCurrentLesson();
    	TrainerApplication.getAnalytics().trackEvent(AnalyticsEvent.ClickBackOrHomeToExitSpalshScreen ,lessonId, null);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Starts the splash animation and loads the progress texts; the ticker itself is scheduled
        // in onResume.
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.zoom_in,0);
        final ImageView progress = (ImageView) findViewById(R.id.splash_progress);
        AnimationDrawable animation = (AnimationDrawable) progress.getBackground();
        animation.start();

        progressText = (TextView) findViewById(R.id.progress_text);
        progressHandler = new Handler();
        progressTexts = getResources().getStringArray(R.array.splash_progress_texts);
    }

    @Override
	protected void onResume() {
		super.onResume();
    	
    	// Recomputed on each resume as 2500 ms from now.
    	splashEndTime = System.currentTimeMillis() + 2500;

    	// The extras are read again on each resume, so values blanked by onAuthSucceeded or a
    	// retry stay empty.
    	username = getIntent().getStringExtra("com.velbetec.speechtrainer.sp.USERNAME_KEY");
    	password = getIntent().getStringExtra("com.velbetec.speechtrainer.sp.PASSWORD_KEY");

        // Removing the pending callback first avoids a second ticker chain when the activity
        // resumes before the first chain has finished.
        progressHandler.removeCallbacks(progressTicker);
        progressHandler.postDelayed(progressTicker, 800);
    	decideNextScreen();
   
    }
	@Override
	protected void onDestroy() {
		// Stops the ticker so it no longer updates progressText after the activity is destroyed.
		progressHandler.removeCallbacks(progressTicker);
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
    	// Tracks the same exit event as onBackPressed when the user leaves with Home, here before
    	// calling super.
    	String lessonId = TrainerApplication.getLessonTracker().getCurrentLesson();
        TrainerApplication.getAnalytics().trackEvent(AnalyticsEvent.ClickBackOrHomeToExitSpalshScreen ,lessonId, null);

		super.onUserLeaveHint();
	}
}
