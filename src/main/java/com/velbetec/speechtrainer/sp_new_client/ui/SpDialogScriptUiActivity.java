/*
 * Shows a unit's dialog script in a list, in a mode chosen by PlaybackHolder.current. With no held
 * playback, each subtitle is one row; with a playback, each scored sentence takes two rows, the
 * device line at the even position and the user's line after it, with score stars, replay buttons
 * and a speak-again control. onStart builds the adapter and saves scores, onResume sets the header
 * and translation flag, and binding the expanded row captures the views that later displays draw
 * on. A retry runs a DialogStepManager against this activity, whose dialog callbacks drive the mic
 * meter, the not-recognized animation and the star display.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.widget.ProfilePictureView;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.audio.AudioLevelMeter;
import com.velbetec.speechtrainer.dialog.DialogStepManager;
import com.velbetec.speechtrainer.dialog.ExerciseController;
import com.velbetec.speechtrainer.dialog.MediaSource;
import com.velbetec.speechtrainer.dialog.StepListener;
import com.velbetec.speechtrainer.dialog.UiListener;
import com.velbetec.speechtrainer.recognition.DialogInput;
import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.facebook.FacebookSession;
import com.velbetec.speechtrainer.lessons.units.LessonUnit;
import com.velbetec.speechtrainer.model.review.scoring.ReviewScores;
import com.velbetec.speechtrainer.playback.PlaybackHolder;
import com.velbetec.speechtrainer.sp_new_client.ui.unit_menu.UnitFlowConfig;
import com.velbetec.speechtrainer.data.sqlite.ScoreCalculator;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.SentenceWebViewClient;
import com.velbetec.speechtrainer.unit.DialogMediaParser;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.ScoredSentence;
import com.velbetec.speechtrainer.unit.Sentence;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.FeatureLog;
import sdk.common.util.Logger;

import app.flow.FlowEngine;
import app.flow.FlowEngine.FlowLauncher;
import app.flow.FlowListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * This activity is passed to the DialogStepManager built for a retry: runAfter, startUnit, runAll
 * and cancelCallback complete at once on the UI thread, while stop, runWithCallback and runEvery
 * show the mic level, the not-recognized icon and the stars.
 */
public class SpDialogScriptUiActivity extends SpDialogFlowUiBase {

    /**
     * Allocated once when the class is initialized and returned by getRequestCode.
     */
    public static final int scriptRequestCode = SpUiActivityBase.allocateRequestCode();

    /**
     * Package-visible so ScoreDisplayRunnable can redraw the list after showing the overlay.
     */
    ListView scriptList;
    /**
     * These score views point into the currently expanded row and are reassigned each time that
     * row is bound.
     */
    ImageView scoreImage0;
    ImageView scoreImage1;
    ImageView scoreImage2;
    ImageView scoreImage3;
    ImageView sentenceBackground;
    WebView sentenceWebView;

    private LessonUnit dialogSession;

    /**
     * Read from the intent extra under positionExtraKey in onStart, -1 when absent; shown in the
     * header and used when saving scores.
     */
    private int dialogPosition;
    /**
     * Loop flag for the mic level meter started in stop(); release() and onPause clear it.
     * onPlayClick declares a local Uri of the same name.
     */
    private boolean recording;
    SentenceAdapter adapter;
    private ProgressDialog progressDialog;
    private ImageButton translateButton;
    private MediaPlayer mediaPlayer;
    /**
     * Maps a user sentence's stringId to its 1-based number among the sentences scored below 3;
     * filled in onStart.
     */
    private SparseIntArray sentenceNumbers;
    /**
     * Base URL that every row's web view loads its generated HTML against, so relative references
     * in that HTML resolve there.
     */
    private String baseUrl = "";
    /**
     * Flow scheme launched by Next: "dialogReview" when a playback is held, otherwise "unitMenu".
     */
    private String reviewMode;
    /** Tracks the choice of a translation while the screen is shown; removed on pause. */
    private FlowListener flowListener;
    private String unitId;
    /**
     * Key of the branch position, used both for the incoming intent extra and for the extra stored
     * in the next flow's launcher.
     */
    private String positionExtraKey = UnitFlowConfig.Companion.getInstance().branch_extrasKey();
    /**
     * Set while a user recording plays, so dispatchTouchEvent can stop it on any touch;
     * stopPlayback clears all three.
     */
    private boolean playbackActive = false;
    private ViewGroup playbackGroup = null;
    private View playbackView = null;
    /**
     * Previous high score rounded up, read in onStart and handed to the next flow.
     */
    private int highScore = 0;
    /**
     * Non-null only while a retry is running; while it is set, the adapter refuses row clicks.
     */
    private DialogStepManager tryAgainFlow;
    /**
     * One client shared by every row's web view.
     */
    private WebViewClient webViewClient;
    /**
     * List position of the expanded user row; -1 means none. Starts at 1, the first user line.
     */
    private int expandedPosition;
    /**
     * Button in the expanded row whose background level shows the mic level in stop(); null once
     * that row is collapsed.
     */
    private View speakAgainButton;
    /**
     * Strings for the chosen language, or null when no language is set, in which case rows show an
     * empty translation.
     */
    private UnitStrings translations;

    private String unitLabel;

    // Recognition result background and the "not recognized" icon
    View recResultBackground = null;
    private ImageView notRecognizedIcon = null;

    // stars score
    int starsShown = 0;
    int starsElapsedMs = 0;

    /**
     * Picks the assets dialogreview folder when the stylesheet marker file is listed at the assets
     * root, otherwise the raw resources folder. If listing throws, the exception is printed and
     * list stays null, so the raw folder is chosen.
     */
    private String resolveBaseUrl() {
        String featureId = ".sp_feature.wordColoringInDialogBubble";
        FeatureLog.begin(featureId);
        List list = null;
        try {
            list = Arrays.asList(getResources().getAssets().list(""));
        } catch (IOException e) {
            e.printStackTrace();
        }
        final String filename = "sentence_web_view.css";
        final boolean isMarkerFilePresent = list != null && list.contains(filename);
        final String assetsBaseUrl = "file:///android_asset/dialogreview/";
        final String rawBaseUrl = "file:///android_res/raw/";
        if (isMarkerFilePresent) {
            FeatureLog.log(featureId, "Resolved to assets dir");
            return assetsBaseUrl;
        } else {
            FeatureLog.log(featureId, "Resolved to raw resources dir");
            return rawBaseUrl;
        }
    }

    /**
     * Plays one row's recording and locks the row's other controls until it ends.
     * MediaPlayer.create returns null when the source cannot be prepared; then a toast is shown
     * and the row is restored through stopPlayback. On completion, stopPlayback re-enables the row
     * and releases the player.
     */
    private void playRecording(final Uri recordingUri, final ViewGroup group, final View button) {
        mediaPlayer = MediaPlayer.create(getApplicationContext(), recordingUri);
        if (mediaPlayer == null) {
            Toast.makeText(getApplicationContext(), "Unable to play user recording!", Toast.LENGTH_LONG).show();
            stopPlayback(group, button);
        } else {
            // Only the pressed button stays enabled, so the same button can stop playback.
            enableOnly(group, button);
            button.setSelected(true);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { // When completed
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayback(group, button);
                }
            });
            // Recorded so dispatchTouchEvent can stop this playback on any touch.
            playbackActive = true;
            playbackGroup = group;
            playbackView = button;
            mediaPlayer.start();
        }
    }

    /**
     * Re-enables the direct children of the row only; nested views keep their state.
     */
    private void enableAll(final ViewGroup group) {

        for (int inx = 0; inx < group.getChildCount(); inx++) {
            final View child0 = group.getChildAt(inx);
            child0.setEnabled(true);
        }
    }

    /**
     * Enables the given button and disables its siblings; passing null disables them all, as
     * TryAgainTask does while a retry runs.
     */
    private void enableOnly(final ViewGroup group, final View button) {

        for (int inx = 0; inx < group.getChildCount(); inx++) {
            final View child0 = group.getChildAt(inx);
            child0.setEnabled(child0 == button);
        }
    }

    /**
     * View state is reset through runOnUiThread, so this can be called from any thread. The player
     * is stopped, released and the field cleared at once, which lets isEnabled see that no player
     * is active.
     */
    private void stopPlayback(final ViewGroup group, final View button) {
        Logger.debug("SP_ST SpDialogScriptUiActivity", "Stop user recording playback");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                playbackActive = false;
                playbackGroup = null;
                playbackView = null;
                enableAll(group);
                button.setSelected(false);

            }
        });
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected String getScreenName() {
        // Builds the analytics screen name from the category, the unit's 1-based index in it, and
        // the branch position when positive. Example: category Travel, index 0 and position 2 give
        // "Travel 1 Script  2" with two spaces; without a position the name ends in "Script ".
        final String unitCategory = getCategory().getName();
        final int position = getCategory().indexOf(getUnit().unit) + 1;
        final int positionExtra = getIntent().getIntExtra(positionExtraKey, -1);
        final String positionSuffix = positionExtra > 0 ? " " + String.valueOf(positionExtra) : "";
        return String.format(Locale.US, "%s %d Script %s", unitCategory, position, positionSuffix);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_script_layout;
    }

    @Override
    protected String getLogTag() {
        return "SP_ST SpDialogScriptUiActivity";
    }

    @Override
    protected int getRequestCode() {
        return scriptRequestCode;
    }

    protected void findTranslateButton() {
        translateButton = (ImageButton) findViewById(R.id.translate);
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public ExerciseController.Outcome resolve(final DialogInput userInput) {
        return null;
    }

    /**
     * Ignores the pause period and completes on the UI thread straight away.
     */
    @Override
    public void runAfter(final int pausePeriod, final UiListener uiCallback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiCallback.onUiDone();
            }
        });
    }

    /**
     * Plays nothing: on the UI thread it reports the UI done, then cancelled, then completed, in
     * that order.
     */
    @Override
    public void startUnit(final MediaSource script, final Sentence[] sentences, final int startInx, final int endInx,
                          final StepListener stepListener, final UiListener uiListener) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                uiListener.onUiDone();
                stepListener.onCancelled();
                stepListener.onCompleted();
            }
        });
    }

    /**
     * Shows the not-recognized icon over the expanded row as a one-shot animation of three 500 ms
     * frames, then hides it and calls the callback. It draws on recResultBackground and
     * notRecognizedIcon captured when the expanded row was bound, so a row must be expanded first.
     */
    @Override
    public void runWithCallback(final UiListener callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recResultBackground.setVisibility(View.VISIBLE);
                final AnimationDrawable animationDrawable = new AnimationDrawable();
                animationDrawable.addFrame(getResources().getDrawable(R.drawable.not_recognized), 500);
                animationDrawable.addFrame(getResources().getDrawable(R.drawable.not_recognized), 500);
                animationDrawable.addFrame(getResources().getDrawable(R.drawable.not_recognized), 500);
                animationDrawable.setOneShot(true);
                notRecognizedIcon.setVisibility(View.VISIBLE);
                notRecognizedIcon.setImageDrawable(animationDrawable);
                animationDrawable.start();
                animateFrames(animationDrawable);
            }
            // Polls every 300 ms, comparing the current frame with the last one by identity, and
            // finishes once they match; the handler uses the looper of the UI thread it is created
            // on.
            void animateFrames(final AnimationDrawable animationDrawable) {
                Handler handler = new Handler();
                int delay = 300;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Drawable current = animationDrawable.getCurrent();
                        Drawable last = animationDrawable.getFrame(animationDrawable.getNumberOfFrames() - 1);
                        if (current != last) animateFrames(animationDrawable);
                        else {
                            recResultBackground.setVisibility(View.INVISIBLE);
                            notRecognizedIcon.setVisibility(View.INVISIBLE);
                            callback.onUiDone();
                        }
                    }
                }, delay);
            }
        });
    }

    /**
     * runOnUiThread runs the runnable immediately when already on the UI thread, otherwise it
     * queues it there.
     */
    @Override
    public void post(final Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * Skips the given steps and reports done on the UI thread.
     */
    @Override
    public void runAll(final DialogNodeUserSide[] steps, final UiListener uiCallback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiCallback.onUiDone();
            }
        });
    }

    /**
     * The listener is called only after the stars have been shown, kept and hidden again by
     * ScoreStepRunnable.
     */
    @Override
    public void runEvery(final int starCount, final UiListener listener) {
        runOnUiThread(new ScoreDisplayRunnable( this, starCount, listener));
    }

    /**
     * Completes the callback on the UI thread.
     */
    @Override
    public void cancelCallback(final UiListener callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onUiDone();
            }
        });
    }

    /**
     * Ends the mic meter loop started by stop().
     */
    @Override
    public void release() {
        recording = false;
    }

    /**
     * Sets recording, closes the get-ready dialog, plays the mic-open sound and then polls the
     * audio level every 50 ms into the speak-again button's background level until recording is
     * cleared.
     */
    @Override
    public void stop() {
        recording = true;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        playSoundOnce(R.raw.mic_open);
        final Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recording) {
                    // Example: a level of 0.0625 becomes 0.5 after the fourth root and maps to 6
                    // of the 12 steps; the fourth root lifts quiet input more than loud. The cast
                    // truncates.
                    final double level = Math.pow(AudioLevelMeter.getLevel(), .25);
                    // progress is 0..12
                    final int val = (int) (12 * level);
                    speakAgainButton.getBackground().setLevel(val);
                    // Reposts itself only while recording, so release() or onPause ends the loop
                    // at the next tick.
                    handler.postDelayed(this, 50);
                } else {
                    // Reset to the not recording state
                    speakAgainButton.getBackground().setLevel(0);
                }
            }
        }, 50);
    }

    @Override
    public ExerciseController.Outcome getOutcome() {
        return ExerciseController.Outcome.SKIPPED;
    }

    @Override
    public void setMuted(final boolean isMute) {
    }

    /**
     * While a recording plays, a touch only stops it and is not passed on to any view.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        if (playbackActive) {
            stopPlayback(playbackGroup, playbackView);
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Saves the held playback's scores before leaving, but only when a positive branch position
     * was given.
     */
    @Override
    public void onBackPressed() {
        if ((PlaybackHolder.current != null) && (dialogPosition > 0))
            TrainerApplication.getProgressTracker().saveScores(PlaybackHolder.current, dialogPosition);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scriptList = (ListView) findViewById(R.id.dialog_script);
        sentenceNumbers = new SparseIntArray();
        webViewClient = new SentenceWebViewClient(this);
        // Resolved once here because every row's web view loads against it.
        baseUrl = resolveBaseUrl();

        findTranslateButton();

        FlowEngine flowEngine = FlowEngine.getInstance();
        flowEngine.loadAdAsync(this);
    }

    /**
     * Launches the flow named by reviewMode with the previous high score and, when positive, the
     * branch position. It then tracks the click, shows an interstitial first when the helper
     * allows it, and finishes this screen; both launch paths use request code 1.
     */
    public void onNextClicked(final View btn) {
        final FlowLauncher launcher = FlowEngine.getInstance().newLauncher(reviewMode);
        launcher.storeInt("com.velbetec.speechtrainer.sp.LAST_HIGH_SCORE", highScore);
        final int positionExtra = getIntent().getIntExtra(positionExtraKey, -1);
        if (positionExtra > 0) {
            launcher.storeInt(positionExtraKey, positionExtra);
        }
        TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.NavigationClickNextFromReview, unitId, (long) positionExtra);
        if (TrainerApplication.getApplicationHelper().isInterstitialAllowed(this)) {
            launcher.startWithInterstitialForResult(this, 1);
        } else {
            launcher.startForResult(this, 1);
        }
        finish();
    }

    /**
     * Removes the translation listener added in onResume, ends the mic meter, calls prepare on any
     * running retry and stops the player.
     */
    @Override
    protected void onPause() {
        super.onPause();
        FlowEngine.getInstance().removeListener(flowListener);
        recording = false;
        if (tryAgainFlow != null) {
            tryAgainFlow.prepare();
        }
        // The player is stopped without release, so the field stays set; isEnabled treats a
        // non-null player as active.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    /**
     * Handles both play buttons of a user row. The row tag holds the list position, and position /
     * 2 is the sentence index (row 5 is sentence 2). The model-speaker button either opens the
     * playNative flow for video-only media or swaps the user's recording for the model audio.
     * Pressing a selected button again stops its playback.
     */
    public void onPlayClick(final View btn) {
        final ViewGroup itemGroup = (ViewGroup) btn.getParent();
        final int itemPosition = (Integer) itemGroup.getTag();
        final List<ScoredSentence> sentences = PlaybackHolder.current.getSentences();
        final ScoredSentence sentence = sentences.get(itemPosition / 2);
        // Path of the user's recorded attempt under the playback's base path; replaced below by
        // the model audio for the speaker button.
        Uri recording = Uri.parse(PlaybackHolder.current.getBasePath() + "/" + sentence.getFileName());
        if (btn.getId() == R.id.play_model_speaker) {
            Logger.debug("SP_ST SpDialogScriptUiActivity", "onClick start native playback");
            // Start a native playback...
            MediaSource media = sentence.userNode.media;
            if (media.videoOnly) {
                TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.SpeakingActionPlayVideo, unitId, null);
                final FlowLauncher launcher = FlowEngine.getInstance().newLauncher("playNative");
                // Passes the sentence index to the launched flow.
                launcher.storeInt("com.velbetec.speechtrainer.sp.STEP_INDEX_EXTRA", itemPosition / 2);
                launcher.start(this);
                return;
            } else {
                TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.SpeakingActionReviewClickToListen, unitId, null);
                recording = media.audio;
            }
        } else {
            Logger.debug("SP_ST SpDialogScriptUiActivity", "Start user recording playback:" + recording);
        }
        if (btn.isSelected()) // Already playing
            stopPlayback(itemGroup, btn);
        else {
            TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.SpeakingActionReviewClickToHearYourself, unitId, null);
            playRecording(recording, itemGroup, btn);
        }
    }

    /**
     * Refreshes the header with the position and the unit's review score, then sets up
     * translations. With no language, the English flag is shown and translations are cleared.
     * Otherwise the language's strings are loaded, the flag is chosen from the language code, a
     * missing translation is requested, and a flow listener is registered to track translation
     * picks.
     */
    @Override
    protected void onResume() {
        super.onResume();

        final TextView headerLabel = (TextView) findViewById(R.id.title);
        final int currentScore = ReviewScores.computeScore((LessonUnit) getUnit());
        headerLabel.setText(getString(R.string.dialog_position,
                dialogPosition, currentScore));

        final String language = TrainerApplication.getAppState().getLanguage();
        // Only the button's visibility depends on this switch; its flag image is still set below.
        if (!TrainerApplication.getApplicationHelper().isTranslationEnabled()) {
            translateButton.setVisibility(View.GONE);
        }
        if ((language == null) || language.equals("")) {
            translations = null;
            final int resId = FlagResolver.resolveFlag("translation_dialog_flags_en");
            translateButton.setImageResource(resId);
        } else {
            translations = UnitStrings.forLanguage(TrainerApplication.getAppState().getLanguage());
            String baseLanguage = language;
            // Region codes use an underscore in resource names: "pt-BR" becomes "pt_BR" and then
            // "translation_dialog_flags_pt_br".
            if (language.contains("-")) {
                baseLanguage = language.replace("-", "_");
            }
            if (translateButton != null) {
                final String resName = "translation_dialog_flags_" + baseLanguage.toLowerCase(Locale.US);
                final int resId = FlagResolver.resolveFlag(resName);
                translateButton.setImageResource(resId);
            }

            // Pre-load script for the requested language
            Sentence subtitle = dialogSession.media.subtitles[0];
            final String databaseTranslation = UnitStrings.forLanguage(language).getString(dialogSession.unit.id, subtitle.stringId);
            if (databaseTranslation == null) {
                UnitManager.getInstance().loadTranslation(dialogSession.unit.id, language, new Runnable() {
                    @Override
                    public void run() {
                        scriptList.invalidateViews();
                    }
                });
            }

            // Kept in flowListener so onPause can remove it; a new listener is added on every
            // resume that has a language set.
            FlowEngine.getInstance().addListener(flowListener = new FlowListener() {

                @Override
                public void onStageEntered(final String aFlowScheme, final String aStageName) {
                    if ((aStageName != null) && aStageName.equals("translate")) {
                        TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.MiscClickToSelectTranslation, unitLabel, (long) dialogPosition);
                    }
                }

                @Override
                public void onFlowStarted(final String aFlowScheme, final String aLabel, final String aQueryString) {
                }

            });
        }
        scriptList.invalidateViews();
    }

    /**
     * Starts a retry for the row that holds the button; TryAgainTask reads the list position from
     * the parent's tag.
     */
    public void onSpeakAgainClick(final View button) {
        TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.SpeakingActionReviewClickToRecord, unitId, null);
        final ViewGroup parent = (ViewGroup) button.getParent();
        new TryAgainTask(parent).execute();
    }

    /**
     * Runs before onResume, which reads dialogSession. With a held playback it switches to review
     * mode: rows become clickable, low-scoring sentences are numbered, the stored high score is
     * read, and only then are the new scores saved and reports sent.
     */
    @Override
    protected void onStart() {
        super.onStart();

        dialogSession = (LessonUnit) getUnit();
        final Intent startIntent = getIntent();
        dialogPosition = startIntent.getIntExtra(positionExtraKey, -1);
        unitId = String.valueOf(dialogSession.unit.id);
        unitLabel = dialogSession.unit.name;
        adapter = new SentenceAdapter(dialogPosition);
        // The first user line starts expanded, so its views back the score, not-recognized and mic
        // displays.
        expandedPosition = 1;
        scriptList.setAdapter(adapter);
        if (PlaybackHolder.current != null) {
            reviewMode = "dialogReview";
            scriptList.setOnItemClickListener(adapter);
            int position = 1;
            for (final ScoredSentence sentence : PlaybackHolder.current.getSentences()) {
                // Sentences below 3 stars get consecutive numbers: scores 3, 1, 2 number the
                // second and third sentences 1 and 2. A 3-star sentence's entry is deleted, so a
                // sentence that reached 3 stars since an earlier onStart loses its number.
                if (sentence.score < 3) {
                    sentenceNumbers.put(sentence.userNode.stringId, position++);
                } else {
                    sentenceNumbers.delete(sentence.userNode.stringId);
                }
            }
            // Read before saveScores below so it holds the best score from before these scores;
            // ceil rounds 2.1 up to 3.
            highScore = (int) Math.ceil(TrainerApplication.getProgressTracker().getHighScore(dialogSession.unit, dialogPosition));
            TrainerApplication.getProgressTracker().saveScores(PlaybackHolder.current, dialogPosition);
            final Context applicationContext = getApplicationContext();
            TrainerApplication.getLmsConnection().sendReports(applicationContext);
        } else {
            reviewMode = "unitMenu";
        }
    }

    /**
     * Backs the script list with two view types: device lines at even positions on the left layout
     * and user lines at odd positions on the right. A click expands the user row at
     * expandedPosition. JavaScript is enabled in each row's web view, which the lint suppression
     * covers.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public class SentenceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private String speakerImageFileName = "speaker_image.jpg";
        /**
         * Each translation view bound so far, added once even though recycled rows are bound again
         * and again.
         */
        private List<TextView> translationViews = new ArrayList<TextView>();
        private File userPhotoFile;
        private boolean hasUserPhoto;
        private String speakerImagePath;
        private File speakerImageFile;
        private boolean hasSpeakerImage;

        /**
         * Checks once whether the user photo and the speaker image exist, so binding rows later
         * does not touch the file system for that. The speaker path is "units/<unit
         * id>/speaker_image.jpg" appended to the server URL string.
         */
        public SentenceAdapter(final int dialogPosition) {
            userPhotoFile = new File(TrainerApplication.getAppState().getUserPhotoPath());
            hasUserPhoto = userPhotoFile.exists();
            speakerImagePath = String.format("%sunits/%s/%s", TrainerApplication.getAppState().getServerUrl(), String.valueOf(getUnit().unit.id), speakerImageFileName);
            speakerImageFile = new File(speakerImagePath);
            hasSpeakerImage = speakerImageFile.exists();
        }

        /**
         * Prefers the default video and falls back to the default audio, keeping only the URI's
         * path; at least one of them must be set, since getPath is called on the result.
         */
        private Uri getRecordingUri(final MediaSource media) {
            // If we had video - show video
            Uri mediaUri = media.defaultVideo;
            if (mediaUri == null) {
                // Show default audio
                mediaUri = media.defaultAudio;
            }
            final Uri recordingUri = Uri.parse(mediaUri.getPath());
            return recordingUri;
        }

        /**
         * Even positions show the speaker image, or leave the view unchanged when none exists. Odd
         * positions show the Facebook profile picture when logged in, otherwise the local photo
         * with a guest placeholder.
         */
        private void bindSpeakerImage(final View view, final int position) {
            final boolean isAppLine = (position % 2) == 0;
            if (isAppLine) {
                if (!hasSpeakerImage)
                    return;
                final ImageView scriptImage = (ImageView) view.findViewById(R.id.script_image);
                final Picasso picasso = Picasso.get();
                RequestCreator requestCreator = picasso.load(speakerImageFile);
                requestCreator.placeholder(R.drawable.default_profile_pic);
                requestCreator.into(scriptImage);
            } else {
                final ProfilePictureView userImage = (ProfilePictureView) view.findViewById(R.id.profile_image);
                final ImageView userPhoto = (ImageView) view.findViewById(R.id.script_user_profile_picture);
                if (FacebookSession.getCurrentUser().isLoggedIn()) {
                    userImage.setVisibility(View.VISIBLE);
                    userPhoto.setVisibility(View.GONE);
                    userImage.setProfileId(FacebookSession.getCurrentUser().getUserId());
                } else {
                    userImage.setVisibility(View.GONE);
                    userPhoto.setVisibility(View.VISIBLE);
                    if (!hasUserPhoto)
                        return;
                    final Picasso picasso = Picasso.get();
                    RequestCreator requestCreator = picasso.load(userPhotoFile);
                    requestCreator.placeholder(R.drawable.dialog_script_guest_ic);
                    requestCreator.into(userPhoto);
                }
            }
        }

        /**
         * Uses empty text when no language is set or no translation exists, so a recycled row
         * never keeps an older text.
         */
        private void bindTranslation(final View parent, final int stringId) {
            final TextView translationView = (TextView) parent.findViewById(R.id.sentence_translation);
            if (!translationViews.contains(translationView)) {
                translationViews.add(translationView);
            }
            String translation = "";
            if (translations != null) {
                translation = translations.getString(getUnit().unit.id, stringId);
                if (translation == null)
                    translation = "";
            }
            translationView.setText(translation);
        }

        /**
         * Binds a review row: position / 2 picks the scored sentence and parity picks the side. A
         * user row shows the stars as a drawable level and the scored HTML. When it is the
         * expanded row, it also reveals the result area and captures its views into the activity
         * fields used by the mic meter, the not-recognized animation and the star display. A
         * device row shows its media image and the reference sentence.
         */
        public void bindExpandedRow(final int position, final View view) {
            final WebView sentence = (WebView) view.findViewById(R.id.sentence);
            sentence.setBackgroundColor(Color.TRANSPARENT);
            sentence.getSettings().setJavaScriptEnabled(true);
            sentence.setWebViewClient(webViewClient);

            final int sentenceNumber = position / 2;
            final ScoredSentence scoredSentence = PlaybackHolder.current.getSentences().get(sentenceNumber);
            final ImageView scriptImage = (ImageView) view.findViewById(R.id.script_image);
            final ProfilePictureView userImage = (ProfilePictureView) view.findViewById(R.id.profile_image);
            final ImageView userPhoto = (ImageView) view.findViewById(R.id.script_user_profile_picture);
            final View expandView = view.findViewById(R.id.expand_button);
            final boolean isUserLine = (position % 2) == 1;
            if (isUserLine) {
                bindTranslation(view, scoredSentence.userNode.stringId);
                final View resultBackground = view.findViewById(R.id.sentence_extended_bg);
                resultBackground.setTag(position);
                scriptImage.setVisibility(View.INVISIBLE);
                if (FacebookSession.getCurrentUser().isLoggedIn()) {
                    userImage.setVisibility(View.VISIBLE);
                    userPhoto.setVisibility(View.GONE);
                    userImage.setProfileId(FacebookSession.getCurrentUser().getUserId());
                } else {
                    userImage.setVisibility(View.GONE);
                    userPhoto.setVisibility(View.VISIBLE);
                    if (hasUserPhoto) {
                        final Picasso picasso = Picasso.get();
                        RequestCreator requestCreator = picasso.load(userPhotoFile);
                        requestCreator.placeholder(R.drawable.default_profile_pic);
                        requestCreator.into(userPhoto);
                    }
                }
                final ImageView sentenceScore = (ImageView) view.findViewById(R.id.sentence_score_stars_image);
                // The star image is selected by drawable level, e.g. level 2 for a two-star
                // sentence.
                sentenceScore.getDrawable().setLevel(scoredSentence.score);
                sentenceScore.setVisibility(View.VISIBLE);
                expandView.setVisibility(View.VISIBLE);
                final String htmlText = ScoreCalculator.buildHtml(scoredSentence, dialogSession);
                sentence.loadDataWithBaseURL(baseUrl, htmlText, "text/html", "utf-8", null);
                // Only the expanded row writes the shared view fields; because rows are recycled,
                // they are refreshed each time that row is rebound.
                if (expandedPosition == position) {
                    expandView.setSelected(true);
                    resultBackground.setVisibility(View.VISIBLE);
                    speakAgainButton = view.findViewById(R.id.speak_again);
                    sentenceWebView = sentence;
                    sentenceBackground = (ImageView) view.findViewById(R.id.sentence_bg);
                    recResultBackground = view.findViewById(R.id.rec_result_bg);
                    notRecognizedIcon = (ImageView) view.findViewById(R.id.dialog_not_recognized);
                    scoreImage0 = (ImageView) view.findViewById(R.id.dialog_sentence_score_0);
                    scoreImage1 = (ImageView) view.findViewById(R.id.dialog_sentence_score_1);
                    scoreImage2 = (ImageView) view.findViewById(R.id.dialog_sentence_score_2);
                    scoreImage3 = (ImageView) view.findViewById(R.id.dialog_sentence_score_3);

                } else {
                    expandView.setSelected(false);
                    resultBackground.setVisibility(View.GONE);
                }
            } else {
                scriptImage.setImageURI(getRecordingUri(scoredSentence.deviceNode.media));
                final Sentence referenceSentence = scoredSentence.deviceNode.sentences[0];
                bindTranslation(view, referenceSentence.stringId);
                final String htmlText = ScoreCalculator.buildHtml(referenceSentence.stringId, dialogSession, false);
                sentence.loadDataWithBaseURL(baseUrl, htmlText, "text/html", "utf-8", null);
            }
        }

        /**
         * Binds a plain-script row: position indexes the subtitles directly, and the stars and
         * expand button are hidden because there are no scores.
         */
        public void bindBasicRow(final int position, final View view) {
            final DialogMediaParser parser = dialogSession.media;
            bindSpeakerImage(view, position);
            final ImageView sentenceScore = (ImageView) view.findViewById(R.id.sentence_score_stars_image);
            if (sentenceScore != null) {
                sentenceScore.setVisibility(View.INVISIBLE);
            }
            final View expandView = view.findViewById(R.id.expand_button);
            if (expandView != null) {
                expandView.setVisibility(View.INVISIBLE);
            }
            final Sentence referenceSentence = parser.subtitles[position];
            bindTranslation(view, referenceSentence.stringId);
            final String htmlText = ScoreCalculator.buildHtml(referenceSentence.stringId, dialogSession, false);
            final WebView sentence = (WebView) view.findViewById(R.id.sentence);
            sentence.setBackgroundColor(Color.TRANSPARENT);
            sentence.getSettings().setJavaScriptEnabled(true);
            sentence.setWebViewClient(webViewClient);
            sentence.loadDataWithBaseURL(baseUrl, htmlText, "text/html", "utf-8", null);
        }

        /**
         * Two rows per scored sentence in review mode, so 4 sentences give 8 rows; otherwise one
         * row per subtitle.
         */
        @Override
        public int getCount() {
            return (PlaybackHolder.current != null)
                    ? PlaybackHolder.current.getSentences().size() * 2
                    : dialogSession.media.subtitles.length;
        }

        @Override
        public Object getItem(final int position) {
            return position;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Matches the layout choice in getView, so the list only recycles a left layout into an
         * even row and a right layout into an odd one.
         */
        @Override
        public int getItemViewType(final int position) {
            return position % 2;
        }


        @Override
        public View getView(final int position, final View view, final ViewGroup parent) {
            final boolean isUserLine = (position % 2) == 1;
            View newView = view;
            if (newView == null) {
                final int resId = isUserLine
                        ? R.layout.dialog_script_right_layout
                        : R.layout.dialog_script_left_layout;
                // Inflated without a parent, so the root layout parameters are not resolved
                // against the list.
                newView = getLayoutInflater().inflate(resId, null);
            }

            if (PlaybackHolder.current != null) {
                bindExpandedRow(position, newView);
            } else {
                bindBasicRow(position, newView);
            }
            return newView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Rows are clickable only in review mode, only on user lines, and only while no retry and
         * no player are active.
         */
        @Override
        public boolean isEnabled(final int position) {
            final boolean isUserLine = (position % 2) == 1;
            final boolean isNotActive = (tryAgainFlow == null) && (mediaPlayer == null);
            final boolean isReviewView = PlaybackHolder.current != null;
            return isReviewView && isUserLine && isNotActive;
        }

        /**
         * Clicking the expanded row collapses it and clears speakAgainButton; clicking another row
         * makes it the only expanded one. Redrawing rebinds every visible row with the new state.
         */
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            View expandBtn = view.findViewById(R.id.expand_button);
            if (expandBtn.isSelected()) {
                expandedPosition = -1;
                speakAgainButton = null;
            } else {
                expandedPosition = position;
            }
            scriptList.invalidateViews();
        }
    }

    /**
     * Runs one retry of a user sentence. onPreExecute shows a get-ready dialog and disables the
     * row. doInBackground builds a DialogStepManager limited to that sentence and returns its
     * getUnit result. onPostExecute clears the row's score, applies a positive new score 200 ms
     * later, and stops audio input.
     */
    private class TryAgainTask extends AsyncTask<Void, Void, ScoredSentence> {
        AudioLevelMeter audioHelper;
        ViewGroup itemGroup;

        public TryAgainTask(final ViewGroup itemGroup) {
            this.itemGroup = itemGroup;
        }

        /**
         * checks if the number of times this user was asked to try again on a sentence
         * if it is the first time he is asked to try, then increment the sentence counter by 1
         * if not, then return
         */
        private void trackSpeakingActionRetry() {
            SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(SpDialogScriptUiActivity.this);
            final String key = "sentence_counter";
            int mSentenceCounter = mSharedPrefs.getInt(key, 0);
            if (mSentenceCounter < 1) {
                mSharedPrefs.edit().putInt(key, ++mSentenceCounter).commit();
            } else return;
        }

        @Override
        public ScoredSentence doInBackground(final Void... params) {
            trackSpeakingActionRetry();
            final int itemPosition = (Integer) itemGroup.getTag();
            final List<ScoredSentence> sentences = PlaybackHolder.current.getSentences();
            final ScoredSentence scoredSentence = sentences.get(itemPosition / 2);
            TrainerApplication.startAudioInput();
            audioHelper = TrainerApplication.getAudioInput();
            // Stored in the activity field so isEnabled refuses row clicks and onPause can reach
            // the retry while it runs.
            tryAgainFlow = new DialogStepManager(PlaybackHolder.current.unit, SpDialogScriptUiActivity.this, audioHelper,
                    scoredSentence.deviceNode, PlaybackHolder.current.getBasePath(), 1, 1) {
                @Override
                protected DialogNodeUserSide[] loadSteps(final DialogNodeDeviceSide prompt) {
                    // Overriding loadSteps limits the manager to this sentence's single user line.
                    return new DialogNodeUserSide[]{scoredSentence.userNode};
                }
            };
            return tryAgainFlow.getUnit();
        }

        @Override
        protected void onPostExecute(final ScoredSentence result) {
            final int itemPosition = (Integer) itemGroup.getTag();
            final List<ScoredSentence> currentSentences = PlaybackHolder.current.getSentences();
            final ScoredSentence updatedScoredSentence = currentSentences.get(itemPosition / 2);
            // The row first shows the sentence with score 0; a positive result replaces it 200 ms
            // later, while a cancelled, empty or zero result leaves it cleared.
            final ScoredSentence clearedSentence = new ScoredSentence(updatedScoredSentence.deviceNode,
                    updatedScoredSentence.userNode, 0, null, true);
            PlaybackHolder.current.updateSentence(clearedSentence);
            scriptList.invalidateViews();

            if (tryAgainFlow.isComplete()) {
                Logger.info("SP_ST SpDialogScriptUiActivity", "User canceled Try-Again flow");
            } else if (result == null) {
                Logger.error("SP_ST SpDialogScriptUiActivity", "Try Again returned with no scores?!!!");
            } else if (result.score > 0) {
                Logger.info("SP_ST SpDialogScriptUiActivity", "'Try Again' returned with new scores.");
                // Delay updating scores
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackHolder.current.updateSentence(result);
                        scriptList.invalidateViews();
                    }
                }, 200);
            } else {
                Logger.error("SP_ST SpDialogScriptUiActivity", "Can't recognize speech.");
            }
            // Done for every outcome; isEnabled needs tryAgainFlow cleared before rows accept
            // clicks again.
            TrainerApplication.stopAudioInput();
            tryAgainFlow = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            enableAll(itemGroup);
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled by the user; it is dismissed in stop() when listening
            // begins, or at the end of onPostExecute.
            progressDialog = new ProgressDialog(SpDialogScriptUiActivity.this);
            progressDialog.setIcon(R.drawable.ic_launcher);
            progressDialog.setTitle(getText(R.string.get_ready_title));
            progressDialog.setMessage(getText(R.string.get_ready_text));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            // Passing null disables every control in the row until onPostExecute re-enables them.
            enableOnly(itemGroup, null);
        }
    }
}
