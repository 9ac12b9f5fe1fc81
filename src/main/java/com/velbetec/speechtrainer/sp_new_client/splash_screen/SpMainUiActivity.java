/*
 * Runs the splash screen: it works out whether a user is already connected, shows a pager of intro
 * fragments with start and login buttons, and then moves on through a chain of callbacks. On
 * resume, the activity reads the dashboard flag from the intent and creates an
 * ActivityResultHandler once. It then rebuilds the pages every time. A connected, online user gets
 * a session started straight away. Otherwise, tapping start registers as a guest and sets
 * startRequested. Once the plans request is done and banner metadata exists, the activity opens
 * either the next screen or the "Main" flow, depending on startRequested, and finishes.
 */
package com.velbetec.speechtrainer.sp_new_client.splash_screen;

import com.velbetec.speechtrainer.R;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.billing.PlanIdsSubmitter;
import com.velbetec.speechtrainer.database.keys.UserDataKey;
import com.velbetec.speechtrainer.login2.ActivityResultHandler;
import com.velbetec.speechtrainer.login2.ConnectionError;
import com.velbetec.speechtrainer.login2.LoginCallback;
import com.velbetec.speechtrainer.login2.ServerStatus;
import com.velbetec.speechtrainer.media.DialogCallback;
import com.velbetec.speechtrainer.sp_base.entities.Plan;
import com.velbetec.speechtrainer.sp_base.web.BannerAndPlanCallback;
import com.velbetec.speechtrainer.sp_base.web.BannerCallback;
import com.velbetec.speechtrainer.sp_base.web.WebRequestManager;
import com.velbetec.speechtrainer.testprep.media.QuizPagerAdapter;
import com.velbetec.speechtrainer.sp_new_client.ui.credentials.SpLoginUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.fragments.BannerFragment;
import com.velbetec.speechtrainer.sp_new_client.ui.fragments.PurchaseFragment;
import com.velbetec.speechtrainer.sp_new_client.ui.fragments.SignUpFragment;
import com.velbetec.speechtrainer.sp_new_client.ui.fragments.WelcomeFragment;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.DialogUtils;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CirclePageIndicator;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomAutoViewPager;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomTextView;
import com.velbetec.speechtrainer.utils.ConnectionUtils;

import app.flow.FlowEngine;

import lib.ui.widgets.dialog.alert.AlertDialogBuilder;
import lib.core.analytics.events.ActionValue;
import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself as the callback for login, banner, plan and dialog events, so the web and account
 * calls report back through the methods below.
 */
public class SpMainUiActivity extends FragmentActivity implements LoginCallback,
        BannerAndPlanCallback,
        BannerCallback,
        DialogCallback {

    /**
     * Only the ordinal of each constant is used as a request code, so MAIN_REQUEST_CODE is 1.
     * Reordering or inserting constants changes the codes sent with startForResult.
     */
    protected enum RequestCode {
        CREDENTIALS_REQUEST_CODE,
        MAIN_REQUEST_CODE;
    }

    private static final String TAG = SpMainUiActivity.class.getSimpleName();
    /**
     * Set from ConnectionUtils.isOnline, not from any session state. A connected user who is
     * offline gets the failure dialog instead of a session.
     */
    boolean isSessionReady;
    /**
     * Comes from the handler's isUserConnected. It picks the page set and hides the indicator, the
     * login row and the privacy link when true.
     */
    boolean isConnected = false;
    /**
     * Created in initConnection and cleared in onDestroy. onResume uses null as the sign that the
     * connection has not been set up yet.
     */
    private ActivityResultHandler connectionManager = null;
    private CustomAutoViewPager viewPager;
    private QuizPagerAdapter pagerAdapter;
    private List<Fragment> fragments;
    /**
     * Becomes true only when the start button is tapped, and initConnection resets it to false. It
     * decides whether a finished flow calls openNextScreen (true) or navigateToMain (false).
     */
    private boolean startRequested = false;
    private ArrayList<Dialog> dialogs;
    // Main page ui
    private LinearLayout loginContainer;
    private CustomTextView registerButton;
    protected CustomTextView loginButton;
    private CirclePageIndicator pageIndicator;
    /**
     * Read from the "sender_is_dashboard" extra on each resume, defaulting to false. When true,
     * only a welcome page with a working back button is shown and no session work starts.
     */
    private boolean senderIsDashboard;
    protected View.OnClickListener onClickStartListener;
    protected View.OnClickListener onClickLoginListener;
    private ProgressBar progressBar;
    private CustomTextView privacyPolicyView;

    /**
     * Only inflates the layout. The views are looked up later in setupViews, because onResume
     * rebuilds them each time.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_layout);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "On Destroy of MainActivity was called");
        super.onDestroy();
        connectionManager = null;
    }


    /**
     * The flag must be read before initConnection, because that method branches on
     * senderIsDashboard first. setupViews then runs on every resume, replacing the fragment list
     * and the listeners.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TrainerApplication.getTrackingClient().trackScreen("Splash");
        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            senderIsDashboard = receivedIntent.getBooleanExtra("sender_is_dashboard", false);
        } else {
            senderIsDashboard = false;
        }

        if (connectionManager == null) {
            initConnection();
        }


        setupViews();


    }

    /**
     * Hides the progress bar, starts whatever intent the application's intents provider returns,
     * and finishes, so back does not return to the splash. Reached only when startRequested is
     * true.
     */
    private void openNextScreen() {
        try{
            if (progressBar != null){
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
        catch(Exception e){
            Logger.info(TAG, "An exception occured while trying to set the progress bar visibility, the view is probabley null.");
        }
        startActivity(TrainerApplication.getIntentsProvider().getNextScreenIntent());
        finish();
    }

    /**
     * Sets up ads, then launches the "Main" flow for a result using request code 1 (the
     * MAIN_REQUEST_CODE ordinal). The splash is then finished.
     */
    private void navigateToMain() {
        TrainerApplication.configureAds();
        FlowEngine.getInstance()
                .initiateFlow("Main")
                .startForResult(this, RequestCode.MAIN_REQUEST_CODE.ordinal());
        finish();
    }


    /**
     * Builds a new handler and samples the connected and online state once. The branches run in
     * this order. First, from the dashboard, nothing happens. Second, for a connected user who is
     * offline, a dialog is shown whose button finishes the activity. Third, for a connected user
     * who is online, initializeSession is called with this activity as the callback. A user who is
     * not connected gets no work here and waits for the start or login button.
     */
    private void initConnection() {
        startRequested = false;
        connectionManager = new ActivityResultHandler(this, true);
        isConnected = connectionManager.isUserConnected();
        isSessionReady = ConnectionUtils.isOnline(this.getApplicationContext());

        if (senderIsDashboard) {
            Logger.debug(TAG, "The send is dashboard - do nothing.");
            // this doens't require anything to be done.
        } else if (isConnected) {
            Logger.info(TAG, "User is connected initializing session");
            if (!isSessionReady) {
                DialogUtils.showDialog(this, getString(R.string.sign_in_failed_title), getString(R.string.error_unable_to_connect), -1, new DialogUtils.DialogButtonListener() {

                    @Override
                    public void onButtonClick(int which) {
                        SpMainUiActivity.this.finish();
                    }
                });
            } else {
                connectionManager.initializeSession(this);
            }
        }

    }

    /**
     * Must run after the layout is set and after isConnected is known, since both the page set and
     * view visibility depend on it. The adapter is built from the list that setupFragments just
     * filled.
     */
    private void setupViews() {
        setupFragments(isConnected);
        pagerAdapter = new QuizPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager = (CustomAutoViewPager) findViewById(R.id.fragments_view_pager);
        viewPager.setAdapter(pagerAdapter);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        loginContainer = (LinearLayout) findViewById(R.id.login_container);
        if (isConnected) {
            pageIndicator.setVisibility(View.GONE);
            loginContainer.setVisibility(View.GONE);

        } else {
            // The indicator is bound only when several pages may exist. For a connected user it
            // stays gone.
            pageIndicator.setViewPager(viewPager);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBarRegAsGuest);

        registerButton = (CustomTextView) findViewById(R.id.register_btn);
        loginButton = (CustomTextView) findViewById(R.id.login_btn);

        // Marks startRequested before registering as a guest, so the later completion callbacks
        // send the user to the next screen rather than the main flow.
        onClickStartListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.ClickStart, ActionValue.Null.toString(), null);
                startRequested = true;
                connectionManager.registerAsGuest(SpMainUiActivity.this);
            }
        };
        // Passes the dashboard flag on to the login screen and finishes this one, so the splash is
        // not kept on the back stack.
        onClickLoginListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("SpLoginUiActivity");
                TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.ClickLogin, ActionValue.Null.toString(), null);
                Intent intent = new Intent(SpMainUiActivity.this, SpLoginUiActivity.class);
                intent.putExtra("sender_is_dashboard", senderIsDashboard);
                startActivity(intent);
                finish();
            }
        };


        registerButton.setOnClickListener(onClickStartListener);
        loginButton.setOnClickListener(onClickLoginListener);
        
        // The privacy text may be absent from the layout, hence the null check. Its links are made
        // clickable only for users who are not connected; otherwise it is hidden but keeps its
        // space.
        privacyPolicyView = (CustomTextView) findViewById(R.id.login_privacy_policy_2);
        if(privacyPolicyView != null){
        	if(!isConnected){
            	privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
        	}
        	else{
        		privacyPolicyView.setVisibility(View.INVISIBLE);
        	}
        }
        
    }

    /**
     * Chooses the pager pages. Coming from the dashboard gives one page, a welcome page, with a
     * working back button. A connected user gets one page, a purchase page created with true.
     * Anyone else gets four pages in order: purchase (false), welcome, sign-up and banner. The
     * back button is hidden in both non-dashboard cases.
     */
    private void setupFragments(boolean isConnected) {

        Button backButton = (Button) findViewById(R.id.back);
        fragments = new ArrayList<Fragment>();

        if (senderIsDashboard) {

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            fragments.add(WelcomeFragment.newInstance());

        } else {

            backButton.setVisibility(View.GONE);

            if (isConnected) {
                PurchaseFragment purchaseFragment = PurchaseFragment.newInstance(true);
                fragments.add(purchaseFragment);

            } else {
                PurchaseFragment purchaseFragment = PurchaseFragment.newInstance(false);
                fragments.add(purchaseFragment);
                fragments.add(WelcomeFragment.newInstance());
                fragments.add(SignUpFragment.newInstance());
                fragments.add(BannerFragment.newInstance());
            }
        }

    }

    /**
     * Keeps the dialog in the dialogs list only when that list exists. Otherwise the dialog is
     * ignored.
     */
    @Override
    public void onDialogReady(Dialog dialog) {
        if (dialogs != null) {
            dialogs.add(dialog);
        }
    }


    /**
     * Maps a server status to an alert. SYSTEM_ERROR, NO_DATA and OTHER share the contact-support
     * message. TOO_MANY_DEVICES and USERNAME_PASSWORD_MISMATCH share the unhandled-exception text.
     * LICENSE_EXPIRED gets its own text. Any other status leaves runnable null, so nothing is
     * shown.
     */
    @Override
    public void onServerStatus(ServerStatus connectionResult) {

        Logger.debug(TAG, "onConnectionFailed: connectionResult = " + connectionResult.toString());

        Runnable runnable = null;

        switch (connectionResult) {
            case SYSTEM_ERROR:
            case NO_DATA:
            case OTHER:
                // Posted to the UI thread, so the status may arrive on another thread. The
                // isFinishing check avoids showing a dialog on an activity that is going away.
                // Both buttons end by finishing the activity.
                runnable = new Runnable() {

                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        AlertDialogBuilder dlg = AlertDialogBuilder.getInstance(SpMainUiActivity.this);
                        dlg.setTitle(getString(R.string.sign_in_failed_title));
                        dlg.setMessage(getString(R.string.general_error_contact_support));
                        dlg.setFirstButtonText(getString(R.string.talk_to_us));
                        dlg.setFirstButtonListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ConnectionUtils.contactSupport(null, SpMainUiActivity.this);
                                finish();
                            }
                        });
                        dlg.setSecondButtonText(getString(R.string.ok));
                        dlg.setSecondButtonListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                        dlg.show();
                    }
                };
                break;
            case TOO_MANY_DEVICES:
            case USERNAME_PASSWORD_MISMATCH:
                runnable = new Runnable() {

                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        AlertDialogBuilder dlg = AlertDialogBuilder.getInstance(SpMainUiActivity.this);
                        dlg.setTitle(getString(R.string.sign_in_failed_title));
                        dlg.setMessage(getString(R.string.caught_unhandled_exception_notification_text));
                        dlg.setFirstButtonText(getString(R.string.talk_to_us));
                        dlg.setFirstButtonListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ConnectionUtils.contactSupport(null, SpMainUiActivity.this);
                                finish();
                            }
                        });
                        dlg.setSecondButtonText(getString(R.string.ok));
                        dlg.setSecondButtonListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                        dlg.show();
                    }
                };
                break;

            case LICENSE_EXPIRED:
                // Unlike the other two cases, both buttons here first dismiss the shared
                // AlertDialogBuilder instance before contacting support or finishing.
                runnable = new Runnable() {

                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        AlertDialogBuilder dlg = AlertDialogBuilder.getInstance(SpMainUiActivity.this);
                        dlg.setTitle(getString(R.string.sign_in_failed_title));
                        dlg.setMessage(getString(R.string.license_expired));
                        dlg.setFirstButtonText(getString(R.string.talk_to_us));
                        dlg.setFirstButtonListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AlertDialogBuilder.getInstance(SpMainUiActivity.this).dismiss();
                                ConnectionUtils.contactSupport(null, SpMainUiActivity.this);
                                finish();
                            }
                        });
                        dlg.setSecondButtonText(getString(R.string.ok));
                        dlg.setSecondButtonListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AlertDialogBuilder.getInstance(SpMainUiActivity.this).dismiss();
                                finish();
                            }
                        });
                        dlg.show();
                    }
                };
                break;
        }

        if (runnable != null) {
            runOnUiThread(runnable);
        }
    }

    /**
     * Only NO_CONNECITIVITY shows a dialog. Every other error is silently ignored.
     */
    @Override
    public void onConnectionError(final ConnectionError error) {

        switch (error) {
            case NO_CONNECITIVITY:
                ConnectionUtils.showNoConnectivityDialog(this);
                break;
            default:
                break;
        }
    }

    /**
     * Undoes onLoginStarted: the buttons become visible again and the progress bar is hidden. This
     * runs on the UI thread, and a null check covers views not yet looked up.
     */
    @Override
    public void onSignedIn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (registerButton != null) {
                    registerButton.setVisibility(View.VISIBLE);
                }
                if (loginButton != null) {
                    loginButton.setVisibility(View.VISIBLE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Starts the plans request with this activity as both arguments, so the result comes back
     * through onPurchasePlansRequestDone or onPurchasePlansRequestFailed.
     */
    @Override
    public void onSignedOut() {
        Logger.info(TAG, "Account connection manager done with no purchase plans, requesting purchase plans");
        WebRequestManager.getInstance().requestPurchasePlans(this, this);
    }

    /**
     * Banners come first and plans second. When banners finish, the plans request follows, and its
     * completion handler then decides where to navigate.
     */
    @Override
    public void onBannerRequestDone() {
        Logger.debug(TAG, "onBannerRequestDone: now try to get the purchase plans");

        WebRequestManager.getInstance().requestPurchasePlans(this, this);
    }

    @Override
    public void onBannerRequestFailed() {
        //nothing to do
    }

    @Override
    public void onPurchasePlansRequestFailed() {
        Logger.info(TAG, "--- onPurchasePlansRequestFailed --- UNHANDLED");
    }


    /**
     * Collects the biller plan id of each stored plan, in list order, and submits them. For
     * example, plans with ids a and b submit [a, b]; an empty plan list submits an empty list.
     * Navigation then happens only once banner metadata is stored. If the metadata is missing,
     * banners are requested, and onBannerRequestDone requests plans again, which brings control
     * back here.
     */
    @Override
    public void onPurchasePlansRequestDone() {

        List<String> billerPlanIds = new ArrayList<String>();

        List<Plan> plans = TrainerApplication.getPlansData().getPlans();

        for (int index = 0; index < plans.size(); index++) {
            Logger.info(TAG, "onPurchasePlansRequestDone: plan list item: " + plans.get(index).getBillerPlanId());
            billerPlanIds.add(plans.get(index).getBillerPlanId());
        }
        new PlanIdsSubmitter(this.getApplicationContext(), billerPlanIds).submit();


        if (!(TrainerApplication.getAppSettings().getValue(UserDataKey.BANNER_LIST_METADATA) == null)) {
            if (startRequested) {
                openNextScreen();
            } else {
                navigateToMain();
            }

        } else {
            WebRequestManager.getInstance().requestBanners((BannerAndPlanCallback) this);
        }


    }


    /**
     * Uses the same choice as the plans callback, but without waiting for banners or plans.
     * startRequested picks between the next screen and the main flow.
     */
    @Override
    public void onRegistrationRequired() {
        Logger.info(TAG, "Account connection manager done with guest register flow");

        if (startRequested) {
            openNextScreen();
        } else {
            navigateToMain();
        }
    }

    /**
     * While registration is in progress, both buttons are hidden but keep their layout space, and
     * the progress bar is shown. onSignedIn reverses this, and openNextScreen hides the bar again.
     */
    @Override
    public void onLoginStarted() {
        // hide the guest registration buttons
        Logger.info(TAG, "Account connection manager started the guest register flow");
        if (registerButton != null) {
            registerButton.setVisibility(View.INVISIBLE);
        }
        if (loginButton != null) {
            loginButton.setVisibility(View.INVISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Banners are requested first after login. onBannerRequestDone then moves on to the plans
     * request.
     */
    @Override
    public void onLoginFinished() {
        Logger.info(TAG, "Account connection manager done with no banners, requesting banners");
        WebRequestManager.getInstance().requestBanners((BannerAndPlanCallback) this);
    }

    /**
     * Reports the same exit event, with value "1", that onUserLeaveHint sends. Leaving by back and
     * leaving by home are therefore counted alike.
     */
    @Override
    public void onBackPressed() {
        TrainerApplication.getTrackingClient().reportEvent(AnalyticsEvent.ClickBackOrHomeToExitSpalshScreen, "1", null);
        super.onBackPressed();
    }




	/**
	 * Also fires when the activity itself calls startActivity or finish while moving on. Those
	 * transitions report the exit event as well.
	 */
	@Override
	protected void onUserLeaveHint() {
		TrainerApplication.getTrackingClient().reportEvent(AnalyticsEvent.ClickBackOrHomeToExitSpalshScreen, "1", null);
		super.onUserLeaveHint();
	}
}
