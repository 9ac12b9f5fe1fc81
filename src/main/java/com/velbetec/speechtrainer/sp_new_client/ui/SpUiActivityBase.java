/*
 * Gives each trainer screen a shared lifecycle: onCreate checks the session on a restore, reads
 * the launching intent, loads the unit, sets the layout, adds a bottom banner ad, opens the dialog
 * list, plays the enter animation and registers with FlowEngine. Subclasses supply the log tag and
 * layout, and may override the hooks for request code, extras, tracking and the session check. The
 * unit and category come from intent extras and are cached in fields, and onResume reloads them.
 * The media player, ad and dialogs are released in onPause and onDestroy, while back presses and
 * launchFlow go through FlowEngine.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velbetec.speechtrainer.AlarmReceiver;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.data.session.SessionTracker;
import com.velbetec.speechtrainer.login2.ActivityResultHandler;
import com.velbetec.speechtrainer.media.DialogCallback;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.UnitProgress;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.builders.Category;

import app.flow.AdHelper;
import app.flow.FlowEngine;

import sdk.common.util.Logger;
import shared.core.util.intent.IntentUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for unit-related UI activities.
 */
public abstract class SpUiActivityBase extends FragmentActivity implements DialogCallback {

    protected abstract String getLogTag();
    protected abstract int getLayoutId();
    protected AdView adView;
    private MediaPlayer mediaPlayer;
    /**
     * Shared by all subclasses. The first allocation returns 201 and each later one returns one
     * more (201, 202, 203). synchronized keeps two threads from receiving the same code.
     */
    private static int requestCodeCounter = 201;
    protected static synchronized int allocateRequestCode() {
        return requestCodeCounter++;
    }
    /**
     * If no subclass overrides this or any method it chains to, the chain ends in
     * getDefaultRequestCode and yields 0.
     */
    protected int getRequestCode() { return getActivityId(); }
    /** The other names the screens give their request code; each screen implements one of the four. */
    protected int getActivityId() { return getScreenFlag(); }
    protected int getScreenFlag() { return getDefaultRequestCode(); }
    protected int getDefaultRequestCode() { return 0; }
    /** The K12 screens' name for allocateRequestCode(). */
    protected static int nextRequestCode() {
        return allocateRequestCode();
    }
    /**
     * Holds dialogs reported through onDialogReady. It is null before onCreate creates it and
     * again after dismissDialogs.
     */
    private ArrayList<Dialog> dialogs;

    /**
     * Read once, when onCreate registers the screen with FlowEngine. It must be set before then to
     * be passed on.
     */
    protected FlowEngine.FlowCallback navigationCallback = null;

    protected SessionTracker tracker = null;


    private UnitProgress unit;
    private boolean resumed = false;
    /**
     * -1 means no unit. loadUnit keeps an earlier id when the intent holds none.
     */
    private long unitId = -1;
    private Category category;


    /**
     * Ends this screen and runs the application's restart action when the check is enabled and the
     * session is reported expired. Subclasses switch the check off through isSessionCheckEnabled.
     */
    private void restartIfSessionExpired() {
        if (isSessionCheckEnabled() && ActivityResultHandler.isSessionExpired()) {
            Logger.info(getLogTag(), "Session was open for too long. Restarting.");
            finish();
            TrainerApplication.runRestartAction();
        }
    }

    /**
     * Validates the intent, then passes its extras to handleExtras only when there are any, which
     * keeps the non-null promise made by handleExtras.
     */
    private void handleIntent(Intent intent) {
        IntentUtils.checkIntent(intent);

        Bundle bundle = intent.getExtras();

        if ( bundle != null ) {
            handleExtras(bundle);
        }
    }

    protected boolean shouldTrackScreen() {
        return true;
    };

    /**
     * Called from onCreate with the extras of the launching intent.
     * @param bundle Pre-checked to be a non-null Bundle object.
     */
    protected void handleExtras(Bundle bundle) {
        IntentUtils.checkExtras(bundle);
    }

    /**
     * Dismisses all the registered dialogs.
     */
    public void dismissDialogs() {
        if ( this.dialogs != null ) {
            for ( Iterator<Dialog> iter = this.dialogs.iterator(); iter.hasNext(); ) {
                final Dialog dialog = iter.next();
                dialog.dismiss();
            }
        }
        // Set to null so that onDialogReady stops collecting once the screen has dismissed its
        // dialogs.
        this.dialogs = null;
    }

    /**
     * Passed to the tracking client in onResume.
     */
    protected String getScreenName() {
        String sc = getLocalClassName();

        return sc;
    }

    public Category getCategory() {
        // Looked up lazily. With no category extra, the id -1 is passed to UnitManager unchanged,
        // whereas loadCategory skips negative ids.
        if (this.category == null) {
            long catid = getIntent().getLongExtra(CATEGORY_ID_KEY, -1);
            this.category = UnitManager.getInstance().getCategory(catid);
        }
        return this.category;
    }

    public UnitProgress getUnit() {
        // Loads on first use, so a subclass can read the unit before onCreate reaches loadUnit. It
        // stays null while no unit id is known.
        if ( this.unit == null ) {
            this.loadUnit();
        }
        return this.unit;
    }

    /** The K12 quizzes' names for getUnit(). */
    public UnitProgress getTaskUnit() {
        return getUnit();
    }

    public UnitProgress getCurrentUnit() {
        return getUnit();
    }

    public UnitProgress getUnitData() {
        return getUnit();
    }

    public long getUnitId() {
        return unitId;
    }



    public boolean isActivityResumed() {
        return this.resumed;
    }

    protected boolean isSessionCheckEnabled() {
        return true;
    }

    protected void loadCategory() {
        long catid = getIntent().getLongExtra(CATEGORY_ID_KEY, -1);
        // A negative id, including the -1 default for a missing extra, leaves the cached category
        // as it was.
        if ( catid >= 0 ) {
            this.category = UnitManager.getInstance().getCategory(catid);
        }
    }

    protected void loadUnit() {
        // An id in the intent replaces the stored one. Without one, the previous unitId is reused.
        // With neither, unit is left unchanged.
        long tmpUnitId = this.getIntent().getLongExtra("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", -1);
        if ( tmpUnitId >= 0 ) {
            unitId = tmpUnitId;
        }

        if ( unitId >= 0 ) {
            unit = UnitManager.getInstance().getUnitProgress(unitId);
        }
    }

    public void applyExitTransition() {
        overridePendingTransition(R.anim.slide_left_to_right_enter, R.anim.slide_left_to_right);
    }


    public void releaseMediaPlayer() {
        if (mediaPlayer != null) mediaPlayer.release();
    }

    public void playSound(int soundId, boolean isLooping) {
        // When sound is off in the application state, nothing plays and the previous player is
        // kept.
        if (!TrainerApplication.getAppState().isSoundEnabled())
            return;
        // Frees any earlier sound first, so a screen plays one sound at a time.
        releaseMediaPlayer();
        mediaPlayer = MediaPlayer.create(this, soundId);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A single-shot sound frees itself when it completes. A looping sound plays until
                // releaseMediaPlayer runs on pause or on the next playSound.
                if (mp.isLooping() == false) mp.release();
            }
        });
        mediaPlayer.setLooping(isLooping);
        mediaPlayer.start();
    }

    public void playSoundOnce(int soundId) {
        playSound(soundId, false);
    }

    @Override
    public void onDialogReady(Dialog dialog) {
        // Dialogs that arrive before onCreate builds the list, or after dismissDialogs, are not
        // kept and so are not dismissed in onDestroy.
        if ( this.dialogs != null ) {
            this.dialogs.add(dialog);
        }
    }

    public static final String CATEGORY_ID_KEY = "com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID";

    /**
     * Adds a banner to the LinearLayout with the given id. It does nothing when the application is
     * not ready or the layout has no such view.
     */
    protected void loadBannerAd(int linearLayoutId) {

        if (!TrainerApplication.isReady()) {
            return;
        }

        try {

            LinearLayout linearLayout = (LinearLayout)findViewById(linearLayoutId);
            if(linearLayout != null) {
                TrainerApplication.getSession().prepareAds();

                this.adView = new AdView(this);
                linearLayout.addView(adView);
                this.adView.setAdSize(AdSize.BANNER);
                // The banner id follows the interstitial id. When FlowEngine.adId equals the
                // alternate interstitial id resource, the matching alternate banner id is used;
                // otherwise the generic banner id is used.
                if (FlowEngine.adId != null)
                {
                    if (FlowEngine.adId.equals(getApplicationContext().getResources().getString(R.string.sony_ad_unit_id_interstitial_ad))) {
                        Logger.info(getLogTag(), "Banner ad id was set to Sony");
                        this.adView.setAdUnitId(getString(R.string.sony_admob_unit_id_bottom_banner));
                    }
                    else
                    {
                        Logger.info(getLogTag(), "Banner ad id was set to generic");
                        this.adView.setAdUnitId(getString(R.string.admob_unit_id_bottom_banner));
                    }
                }
                else
                {
                    Logger.info(getLogTag(), "Banner ad id was set to generic (AD_ID not set)");
                    this.adView.setAdUnitId(getString(R.string.admob_unit_id_bottom_banner));
                }
                AdRequest.Builder arb = new AdRequest.Builder();
                AdHelper.configureRequest(this, arb);
                AdRequest request = arb.build();
                Logger.info("BOTTOM_BANNER", "mAdMobAdView.loadAd is going to be called");
                this.adView.loadAd(request);
            }
        } catch (Exception e) {
            // Any failure while building or loading the ad is logged and dropped, so the screen
            // still opens, just without a banner.
            Logger.error("BOTTOM_BANNER","Error while trying to load ad:" );
            Logger.error("BOTTOM_BANNER", e.getMessage());
        }
    }


    @Override
    public void finish() {
        super.finish();
        // Called after super.finish, because overridePendingTransition must follow finish to
        // affect the closing animation.
        this.applyExitTransition();
    }


    public void setRecording(boolean shouldKeepScreenOn) {
        // Sets keep-screen-on on the window's root view; this is separate from the window flag
        // that onCreate adds.
        getWindow().getDecorView().setKeepScreenOn(shouldKeepScreenOn);
    }


    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (TrainerApplication.getAppState().isDebugEnabled())
            Logger.debug(getLogTag(), "onActivityResult: " + resultCode);
        // Cancel, OK and this screen's own request code are ignored. Any other code is set as this
        // screen's result and the screen closes. For example, a result of 7 from a child is passed
        // on as 7 to this screen's caller.
        if (resultCode == RESULT_CANCELED || resultCode == RESULT_OK || resultCode == getRequestCode()) {
            // Do nothing.
        } else {
            setResult(resultCode);
            finish();
        }
    }

    public void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // FlowEngine decides from the launching intent whether a previous flow step exists. Only
        // when none exists does the platform's default back handling close the screen.
        if (FlowEngine.getInstance().canGoBack(getIntent())) {
            FlowEngine.getInstance().goBack(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Asks the content root to lay out again before the framework handles the new
        // configuration.
        findViewById(android.R.id.content).requestLayout();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a restore the session check runs first; it may close the screen and start the program
        // again. The setup below, including setContentView, the dialog list, the tracker and flow
        // registration, runs on every create, as the screens' own onCreate needs it.
        if (savedInstanceState!=null) {
            restartIfSessionExpired();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A window feature must be requested before setContentView, which runs below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        handleIntent(this.getIntent());

        this.loadUnit();

        int layoutId = this.getLayoutId();
        // A layout id of 0 or less skips setContentView and leaves the content to the subclass.
        if ( layoutId > 0 ) {
            this.setContentView(layoutId);
        }
        // The bottom banner ad, in the screens whose layout has its slot.
        loadBannerAd(R.id.ad_container);

        this.dialogs = new ArrayList<>();

        tracker = new SessionTracker(getApplicationContext());

        Intent i = getIntent();

        // A screen opened by a backward flow step plays the exit animation. Any other screen
        // slides in from right to left.
        if (i.getBooleanExtra("org.tankus.flowengine.KEY_PENDING_TRANSITION_SHOULD_EXIT", false))
            this.applyExitTransition();
        else
            overridePendingTransition(R.anim.slide_right_to_left, R.anim.slide_right_to_left_exit);


        // Passes navigationCallback, which is null unless runWithCallback ran before this point.
        FlowEngine.getInstance().register(this, navigationCallback);

        // A negative or missing id leaves category null, so getCategory looks it up later.
        loadCategory();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy, so no dialog is left attached to the destroyed window.
        this.dismissDialogs();


        super.onDestroy();

        if (this.adView != null) {
            this.adView.destroy();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before the framework pause, so isActivityResumed already returns false while
        // pausing.
        this.resumed = false;

        super.onPause();

        if (this.adView != null) {
            this.adView.pause();
        }

        // Any sound, looping or not, stops when the screen leaves the foreground.
        releaseMediaPlayer();
    }

    @Override
    protected void onResume() {
        this.resumed = true;

        super.onResume();

        if ( this.adView != null ) {
            this.adView.resume();
        }

        // Schedules the application alarm again on each resume.
        AlarmReceiver.schedule(getApplicationContext(), true);


        // Retried only while no unit is cached. The category, by contrast, is read again on every
        // resume.
        if ( this.unit == null )
        {
            this.loadUnit();
        }

        loadCategory();

        // A subclass returns false from shouldTrackScreen to keep its screen out of tracking.
        if ( this.shouldTrackScreen() ) {
            TrainerApplication.getTrackingClient().trackScreen(this.getScreenName());
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    public void runWithCallback(FlowEngine.FlowCallback callback) {
        // Only stored here. It reaches FlowEngine when onCreate registers the screen.
        this.navigationCallback = callback;
    }

    public void registerFlowCallback(FlowEngine.FlowCallback callback) {
        runWithCallback(callback);
    }

    /**
     * Shows a wait message, selects the current unit and moves the flow to the given step.
     */
    public void launchFlow(final String flowName) {
        // Posted to the UI thread, so the toast and the flow launch still work when called from
        // another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SpUiActivityBase.this.getApplicationContext(),
                        SpUiActivityBase.this.getString(R.string.please_wait), Toast.LENGTH_LONG).show();
                // Needs getUnit to find a unit through the unit id extra. The unit is selected and
                // its content loaded before FlowEngine navigates to the named step and launches it
                // from this screen.
                Unit selectedUnit = SpUiActivityBase.this.getUnit().unit;
                UnitManager.getInstance().selectUnit(selectedUnit);
                UnitManager.getInstance().loadContent(selectedUnit);
                FlowEngine.getInstance().navigateTo(flowName).launch(SpUiActivityBase.this);
            }
        });
    }

    public void launchUnit(String stageId) {
        // The stage id is used directly as the flow name.
        launchFlow(stageId);
    }

}
