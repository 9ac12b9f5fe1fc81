/*
 * Runs one speaking-dialog exercise screen. On resume it picks the dialog tree root for the
 * branch, builds a video or audio player, and starts a DialogFlowManager session. The session's
 * callbacks (startUnit, runAll, runEvery, runWithCallback, stop, release, cancelCallback,
 * setMuted) come back into this activity and hop onto the UI thread; most finish by calling the
 * given UiListener's onUiDone so the flow can continue. After a failed recognition, a countdown on
 * a main-looper handler picks retry or skip by itself, sharing retryMode, skipped and
 * pendingCallback with the buttons and getOutcome. onPause cancels the session and the countdown,
 * and onResume rebuilds the player and the session.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import app.flow.FlowEngine;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.audio.AudioLevelMeter;
import com.velbetec.speechtrainer.dialog.DialogFlowManager;
import com.velbetec.speechtrainer.dialog.ExerciseController;
import com.velbetec.speechtrainer.dialog.MediaSource;
import com.velbetec.speechtrainer.dialog.StepListener;
import com.velbetec.speechtrainer.dialog.UiListener;
import com.velbetec.speechtrainer.recognition.DialogInput;
import com.velbetec.speechtrainer.data.sqlite.ScoreCalculator;
import com.velbetec.speechtrainer.login.unit.UnitFilterTaskFactory;
import com.velbetec.speechtrainer.lessons.units.LessonUnit;
import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.media.AudioPlayer;
import com.velbetec.speechtrainer.media.MediaController;
import com.velbetec.speechtrainer.media.SubtitleFonts;
import com.velbetec.speechtrainer.media.SubtitleUpdater;
import com.velbetec.speechtrainer.media.VideoPlayer;
import com.velbetec.speechtrainer.playback.PlaybackHolder;
import com.velbetec.speechtrainer.progress.state.UnitState;
import com.velbetec.speechtrainer.sp_new_client.ui.unit_menu.UnitFlowConfig;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.MediaStep;
import com.velbetec.speechtrainer.unit.Sentence;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;

import java.io.File;
import java.util.Locale;

public class SpUnitDialogUiActivity extends SpDialogFlowUiBase {

    private static final String LOG_TAG = "SP_ST SpUnitMenuUiActivity";

    /**
     * Allocated once, when the class is initialised, from the base class's shared request-code
     * allocator.
     */
    public static final int defaultRequestCode = SpUiActivityBase.allocateRequestCode();

    /**
     * Read from the extras. When the tree has several roots, a value n ≥ 1 selects roots[n-1] and
     * 0 selects roots[0]; it is also passed on to the next flow in setMuted.
     */
    private int branchIndex;
    /**
     * Incremented on each startUnit call; playback closures capture the value at that time, so a
     * closure from an earlier sentence can tell it is stale.
     */
    int dialogCounter = 0;

    /**
     * Set true by stop() to keep its level-polling loop running; release() sets it false to end
     * that loop.
     */
    private boolean recording = false;
	/**
	 * Number of dialogs already completed; squares with an index below it are drawn as done.
	 */
	private int dialogNumber;
	/**
	 * Chooses the layout in handleExtras and whether onResume wires one or two user sentence
	 * views.
	 */
	private boolean doubleDialog = false;
	/**
	 * Stays -1 until handleExtras runs, and getLayoutId returns it as is.
	 */
	private int layoutRes = -1;
	private String unitIdString;

    /**
     * Created fresh in each onResume and set to null in onPause before it is cancelled.
     */
    private DialogFlowManager session = null;

    //UI Widgets
    MediaController videoPlayer = null;
    TextView serverSentence = null;
    private ImageView speakAnimation = null;
    ImageView scoreImage = null;
    ImageView notRecognizedImage = null;
    ImageView retryButton = null;
    ImageView skipButton = null;
    private TextView retryText = null;
    private TextView skipText = null;
    /**
     * Read by getOutcome; the skip button and the countdown set it to true, and the retry button
     * sets it to false.
     */
    public boolean skipped = false;
    ProgressBar progressBar = null;
    private View userSentenceContainer = null;
    View subtitlesBackground = null;
    private LinearLayout progressSquaresContainer = null;
    /**
     * One entry in the single-sentence layout, two in the double one; runAll fills them by option
     * index.
     */
    private TextView[] userSentenceViews = null;

	/**
	 * One shared instance, started on whichever button was tapped; alpha goes from 1 to 0.5.
	 */
	private final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0.5f);

    /**
     * Reset to 5 in runWithCallback each time a new countdown starts.
     */
    private int countdownSeconds = 5;
    /**
     * Picks which label shows the countdown and which choice the countdown makes at zero. runEvery
     * and skip set it true, and retry sets it false. So after a scored sentence the first
     * failure's countdown retries, and if that retry fails too, the next countdown skips.
     */
    private boolean retryMode = true;
    /**
     * Set by runWithCallback; the buttons clear it so that a tick still queued cannot call it a
     * second time.
     */
    private UiListener pendingCallback = null;
    /**
     * Bound to the main looper so countdownTick runs on the UI thread and may touch views.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run shows the current number. Above zero it reschedules itself one second later and
     * then decrements. Trace: runWithCallback posts the first run after 3 s with the value 5; runs
     * at 3, 4, 5, 6, 7 s show 5 to 1, and the run at 8 s reaches zero and acts.
     */
    final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
                        final String s = String.valueOf(countdownSeconds);
                        (retryMode ? retryText : skipText).setText(s);
                        // At zero the freshly shown "0" is cleared at once. If a callback is still
                        // pending, the choice implied by retryMode is recorded and the flow is
                        // resumed.
                        if (countdownSeconds == 0) {
                            retryText.setText("");
                            skipText.setText("");
                            if (pendingCallback != null) {
                                // Flips retryMode, so an automatic retry is followed, on the next
                                // failure, by an automatic skip, and the other way round.
                                if (retryMode) {
                                    skipped = false;
                                    retryMode = false;
                                } else {
                                    skipped = true;
                                    retryMode = true;
                                }
                                Logger.info(LOG_TAG, "Speak started with unit ID:" + getUnit().unit.id);
                                pendingCallback.onUiDone();
                            }
                        } else {
                            // The tick is posted before the decrement, so the next run shows the
                            // value that is one lower.
                            handler.postDelayed(countdownTick, 1000);
                            countdownSeconds--;
                        }
                    }
    };




    /**
     * Resolves the uri of the media to be played for the given node:
     * its video, else its audio, else the step's local file.
     */
    private static Uri resolveSentenceUri(MediaStep step, final DialogNodeDeviceSide node) {
        // The node's video takes priority over its audio. Only when both are null does it build a
        // file uri from the unit's base path.
        final MediaSource media = node.media;
        if (media.defaultVideo != null) {
            return media.defaultVideo;
        } else if (media.defaultAudio != null) {
            return media.defaultAudio;
        } else {
            return Uri.fromFile(new File(step.unit.getBasePath()));
        }
    }

	@Override
	protected boolean shouldTrackScreen() {
		return true;
	}

	@Override
	protected String getScreenName() {
        // 1-based position of the unit in its category. For example, the third unit of category
        // "X" with branchIndex 2 gives "X 3 Dialog 2". Locale.US keeps the digits ASCII.
        int index = getCategory().indexOf(getUnit().unit) + 1;
		String screenName = String.format(Locale.US, "%s %d Dialog %d", getCategory().getName(), index, branchIndex);
		return screenName;
	}

	@Override
	protected int getLayoutId() {
		return layoutRes;
	}

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    protected int getDefaultRequestCode() {
        return defaultRequestCode;
    }


	protected DialogFlowManager createDialogFlowManager() {
        // A full dialog always asks the factory for id 0; otherwise the branch index is passed, so
        // the session covers only that branch.
        int id = ((LessonUnit)getUnit()).isFullDialog() ? 0 :branchIndex;
		return new UnitFilterTaskFactory(this, getUnit().unit.id, id);
	}

	/**
	 * Adds to the progressSquaresContainer one filled-out square
	 * for each completed sentence.
	 */
	protected void addProgressSquares() {
        // The container is cleared first because onResume calls this on every resume; without
        // this, squares would pile up. Example: 4 dialogs with dialogNumber 2 gives two done
        // squares followed by two undone ones. A unit that is not a LessonUnit leaves the
        // container empty.
        progressSquaresContainer.removeAllViews();
        if(getUnit() instanceof LessonUnit) {
            int noOfDialogs = ScoreCalculator.getDialogCount((LessonUnit) getUnit());

            for (int i = 0; i < noOfDialogs; i++) {
                ImageView iv = new ImageView(this);
                boolean done = i < dialogNumber;
                int imgResource = done ? R.drawable.progress_done : R.drawable.progress_undone;

                iv.setImageResource(imgResource);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                // Margins are raw pixels: 10 on the left and right, none above or below.
                params.setMargins(10, 0, 10, 0);
                iv.setLayoutParams(params);
                progressSquaresContainer.addView(iv);
            }
        }
	}

	/**
	 * Empties all sentence texts
	 */
	public void resetViews() {
		// Needs userSentenceViews to be set; onResume assigns it before startSession, which calls
		// this first.
		serverSentence.setText("");
		subtitlesBackground.setSelected(false);
		for (TextView tv : userSentenceViews) {
			tv.setText("");
		}
		userSentenceContainer.setVisibility(View.INVISIBLE);

		// Level 1 is the idle level of the speak animation; stop() drives levels 1 to 10 while
		// recording and sets 0 when recording ends.
		speakAnimation.getDrawable().setLevel(1);

	}


	protected void startSession() {
		resetViews();

		// The start event is tracked only when a session exists to start.
		if (session!=null){
            TrainerApplication.getAnalytics().trackEvent(AnalyticsEvent.SpeakingActionStarted, unitIdString, null);
			session.start();
		}
	}

	@Override
	public ExerciseController.Outcome resolve(DialogInput result) {
		return null;
	}

    protected MediaController createPlayer(MediaStep stepInput) {
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		// Uses the same root selection as onResume. Example: a tree with several roots and
		// branchIndex 2 uses roots[1]; with a single root, roots[0] is always used.
		int branch = stepInput.hasMultipleRoots() ? branchIndex : 0;
		DialogNodeDeviceSide root = stepInput.tree.roots[branch != 0 ? branch - 1 : 0];
		// The root's videoOnly flag chooses a VideoPlayer; otherwise an AudioPlayer is built over
		// the same VideoView.
		final boolean isVideo = root.media.videoOnly;
		if(isVideo)
            return new VideoPlayer(videoView);
        return new AudioPlayer(videoView);
	}

    @Override
    public void runAfter(int delay, final UiListener uiListener) {
        // Hands the listener's onUiDone to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiListener.onUiDone();
            }
        });
    }

	@Override
	protected void handleExtras(Bundle extras) {
		// Missing extras fall back to branch 0, dialog 0 and a single sentence. The layout id is
		// also chosen here, so this must run before getLayoutId is used.
		branchIndex = extras.getInt(getUnitFlowConfig().branch_extrasKey() , 0);
        dialogNumber = extras.getInt("dialog_number" , 0);
        doubleDialog = extras.getBoolean("DOUBLE_DIALOG", false);
        layoutRes = doubleDialog ? R.layout.unit_dialog_double_sentence_layout : R.layout.unit_dialog_single_sentence_layout;

	}

	@Override
	public void startUnit(final MediaSource media, final Sentence[] sentences, final int round, final int maxRounds, final StepListener stepListener, final UiListener uiListener) {
        // The increment happens on the calling thread, before the UI work is posted, so
        // currentDialogCounter identifies this particular call.
        dialogCounter++;
        final int currentDialogCounter = dialogCounter;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An early return still reaches the finally block, so the flow gets onUiDone
                    // even when the screen is not resumed.
                    if(!isResumed()) return;
                    resetViews();

                    // Example: maxRounds 4 and round 0 give 0 of 3; runAll then advances the bar
                    // one step.
                    progressBar.setMax(maxRounds - 1);
                    progressBar.setProgress(round);
                    scoreImage.setImageResource(0);
                    scoreImage.setVisibility(View.INVISIBLE);
                    notRecognizedImage.setImageResource(0);
                    notRecognizedImage.setVisibility(View.INVISIBLE);
                    retryButton.setVisibility(View.INVISIBLE);
                    skipButton.setVisibility(View.INVISIBLE);
                    // Passed to the player as its completion callback; it reports the end of
                    // playback to the step listener.
                    Runnable onCompleted = new Runnable() {
                        @Override
                        public void run() {
                            //The video has ended
                            Logger.debug(LOG_TAG, "Video ended");
                            stepListener.onCompleted();
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentDialogCounter == dialogCounter) {
                                    }
                                }
                            }, 1500);
                        }
                    };

                    // Passed to the player as its second callback; it reports onCancelled to the
                    // step listener.
                    Runnable onBeforeCompletion = new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug(LOG_TAG, "Video about to end");

                            stepListener.onCancelled();
                        }
                    };

                    // Once the media is prepared, the sentence is shown. The subtitle background
                    // stays hidden for units of type "VocabHsp".
                    MediaPlayer.OnPreparedListener onPrepared = new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            serverSentence.setVisibility(View.VISIBLE);
                            subtitlesBackground.setVisibility(getUnit().unit.type.equals("VocabHsp") ? View.INVISIBLE : View.VISIBLE);
                            final Handler handler = new Handler();
                            final long unitId = getUnit().unit.id;
                            // Subtitle updates continue only while the player exists, is playing
                            // and no newer startUnit call has happened.
                            SubtitleUpdater.updateSubtitles(handler, unitId, sentences, serverSentence, null, 1, new SubtitleUpdater.PlaybackCheck() {
                                @Override
                                public boolean isPlaying() {
                                    return videoPlayer != null && videoPlayer.isPlaying() && currentDialogCounter == dialogCounter;
                                }
                            });
                        }
                    };

                    // play only starts playback; the finally block below resumes the flow right
                    // away, and the end of playback arrives later through stepListener.
                    videoPlayer.play(media, onCompleted, onBeforeCompletion, onPrepared);
                } finally {
                    uiListener.onUiDone();
                }
            }

        });
    }






    @Override
    public void runWithCallback(final UiListener uiListener) {

        // Stored before posting so that countdownTick can resume the flow if neither button is
        // pressed.
        pendingCallback = uiListener;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Three one-shot frames of the same drawable at 166 ms each keep the
                // not-recognized image animating for about 498 ms.
                AnimationDrawable animationDrawable = new AnimationDrawable();
                animationDrawable.addFrame(getResources().getDrawable(R.drawable.not_recognized), 166);
                animationDrawable.addFrame(getResources().getDrawable(R.drawable.not_recognized), 166);
                animationDrawable.addFrame(getResources().getDrawable(R.drawable.not_recognized), 166);
                animationDrawable.setOneShot(true);
                notRecognizedImage.setVisibility(View.VISIBLE);
                notRecognizedImage.setImageDrawable(animationDrawable);
                animationDrawable.start();

                retryText.setText("");
                skipText.setText("");

                // Retry: stops the countdown and clears pendingCallback so a queued tick does
                // nothing. It sets skipped false and retryMode false, so the next failure's
                // countdown defaults to skip.
                retryButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Retry
                        handler.removeCallbacks(countdownTick);
                        retryText.setText("");
                        skipText.setText("");
                        pendingCallback = null;
                        view.startAnimation(fadeOutAnimation);
                        skipped = false;
                        retryMode = false;
                        uiListener.onUiDone();
                    }
                });

                // Skip: mirrors retry, but sets skipped true and retryMode back to true, so
                // getOutcome reports SKIPPED.
                skipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Skip
                        handler.removeCallbacks(countdownTick);
                        retryText.setText("");
                        skipText.setText("");
                        pendingCallback = null;
                        view.startAnimation(fadeOutAnimation);
                        skipped = true;
                        retryMode = true;
                        uiListener.onUiDone();
                    }
                });

                retryButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.VISIBLE);
                // Removing any earlier callbacks before posting keeps a single tick chain; the
                // first number appears after 3 s.
                countdownSeconds = 5;
                handler.removeCallbacks(countdownTick);
                handler.postDelayed(countdownTick, 3000);
            }
        });
    }

    @Override
    public void post(Runnable r) {
        // Runs the runnable on the UI thread.
        runOnUiThread(r);
    }

    @Override
    public void runAll(final DialogNodeUserSide[] userOptions, final UiListener uiListener) {
        Logger.debug(LOG_TAG, "showUserOptions");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Advances the bar one step past the value that startUnit set for the round.
                progressBar.setProgress(progressBar.getProgress() + 1);

                int id = 0;

                // userOptions must have no more entries than userSentenceViews: one in the single
                // layout, two in the double one.
                for (DialogNodeUserSide node : userOptions) {

                    Logger.debug(LOG_TAG, "Will show user option: " + node);
                    // The text is looked up by the unit id and the node's string id, then its font
                    // is scaled from the base dimension.
                    String sentence = UnitStrings.getCurrent().getString(getUnit().unit.id, node.stringId);

                    userSentenceViews[id].setText(sentence);
                    float fontSize = SubtitleFonts.scaleFontSize(sentence, getResources().getDimensionPixelSize(R.dimen.unit_dialog_text_size));
                    // Pixel units are used because the scaled size comes from a pixel dimension.
                    userSentenceViews[id].setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

                    id++;
                }
                uiListener.onUiDone();
            }
        });

    }


    @Override
    public void runEvery(final int rightChoice, final UiListener uiListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AnimationDrawable animationDrawable = new AnimationDrawable();
                // One frame per star up to three, sharing about 500 ms. Examples: rightChoice 0
                // gives one 500 ms frame (stars_0); 2 gives three frames of 250 ms; 3 gives four
                // frames of 166 ms.
                int itemDuration = 500 / Math.max(rightChoice, 1);
                animationDrawable.addFrame(getResources().getDrawable(R.drawable.transition_ic_stars_0), itemDuration);
                if (rightChoice > 0) animationDrawable.addFrame(getResources().getDrawable(R.drawable.transition_ic_stars_1), itemDuration);
                if (rightChoice > 1) animationDrawable.addFrame(getResources().getDrawable(R.drawable.transition_ic_stars_2), itemDuration);
                if (rightChoice > 2) animationDrawable.addFrame(getResources().getDrawable(R.drawable.transition_ic_stars_3), itemDuration);
                TrainerApplication.getAnalytics().trackEvent(AnalyticsEvent.SpeakingActionScored, unitIdString, null);

                animationDrawable.setOneShot(true);
                scoreImage.setVisibility(View.VISIBLE);
                scoreImage.setImageDrawable(animationDrawable);
                animationDrawable.start();
                uiListener.onUiDone();
            }
        });
        // Set on the calling thread right after posting, so after any scored sentence the next
        // failure's countdown defaults to retry again.
        retryMode = true;
    }

    @Override
    public void cancelCallback(final UiListener uiListener) {
        Logger.debug(LOG_TAG, "clearUserOptions");
        // Clears the sentence texts and views before resuming the flow.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetViews();
                uiListener.onUiDone();
            }
        });
    }

    @Override
    public void setMuted(boolean mute) {
		// The unit is marked FINISHED whatever the value of mute.
		TrainerApplication.getProgressTracker().setState(getUnit().unit, UnitState.FINISHED.getCode());

		final UnitFlowConfig conf = getUnitFlowConfig();
		// Not muted: launch the next flow with the branch index and a title, with request code 1,
		// through an interstitial when the manager asks for one. Muted: return the stay-on-menu
		// flag and close.
		if (!mute) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					FlowEngine.FlowLauncher flowLauncher = FlowEngine.getInstance().newLauncher();
					flowLauncher.storeInt(conf.branch_extrasKey(), branchIndex);

					flowLauncher.storeString("com.velbetec.speechtrainer.sp.KEY_TITLE", getString(R.string.icon_speak));
					if (TrainerApplication.getInterstitialManager().shouldShow(SpUnitDialogUiActivity.this)) {
						flowLauncher.startWithInterstitialForResult(SpUnitDialogUiActivity.this, 1);
					} else {
                        flowLauncher.startForResult(SpUnitDialogUiActivity.this, 1);
					}

				}
			});
		} else {
			setResult(conf.stayOnUnitMenuScreenFlag());
			finish();
		}
    }

    @Override
	public void onBackClicked(View v) {
        // Tracked before the base class handles the back press.
        TrainerApplication.getAnalytics().trackEvent(AnalyticsEvent.NavigationClickBackLesson, unitIdString, null);
		super.onBackClicked(v);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed widgets are looked up once here; userSentenceViews are looked up in onResume
        // because their number depends on doubleDialog.
        serverSentence = (TextView) findViewById(R.id.server_sentence);
        userSentenceContainer = findViewById(R.id.user_sentence_container);
        subtitlesBackground = findViewById(R.id.speak_app_subtitles_bg);
        speakAnimation = (ImageView) findViewById(R.id.speak_animation);
        scoreImage = (ImageView) findViewById(R.id.dialog_sentence_score);
        notRecognizedImage = (ImageView) findViewById(R.id.dialog_not_recognized);
        retryButton = (ImageView) findViewById(R.id.dialog_retry);
        skipButton = (ImageView) findViewById(R.id.dialog_skip);
        retryText = (TextView)findViewById(R.id.dialog_retry_text);
        skipText = (TextView)findViewById(R.id.dialog_skip_text);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressSquaresContainer = (LinearLayout) findViewById(R.id.progress_squares_container);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and drops the reference so it is not used after destroy.
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The field is cleared before cancelling, so the session cannot be reused. cancelFlow runs
        // on a new thread, off the UI thread.
        final DialogFlowManager toClose = session;
        session = null;
        if (toClose != null) {
            // Close the session off the UI thread
            (new Thread() {
                @Override
                public void run() {
                    super.run();
                    toClose.cancelFlow();
                }
            }).start();

        }

        TrainerApplication.onActivityPaused();

        // The progress is reset and the countdown stopped, so no tick resumes the flow while the
        // screen is paused.
        progressBar.setMax(1);
        progressBar.setProgress(0);
        handler.removeCallbacks(countdownTick);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume from dialogNumber.
        addProgressSquares();

        TrainerApplication.onActivityResumed();

        if(!doubleDialog) {
            userSentenceViews = new TextView[] { (TextView) findViewById(R.id.user_sentence_1)};
        }else {
            userSentenceViews = new TextView[] { (TextView) findViewById(R.id.user_sentence_1), (TextView) findViewById(R.id.user_sentence_2)};
        }
        // The unit is cast to MediaStep here and to LessonUnit elsewhere, so it must be both.
        final MediaStep step = (MediaStep) getUnit();

        unitIdString = String.valueOf(step.unit.id);

        // With multiple roots, branchIndex is used as a 1-based index here, and branch 0 selects
        // roots[0] as in createPlayer.
        final DialogNodeDeviceSide root = step.hasMultipleRoots() ? step.tree.roots[branchIndex != 0 ? branchIndex - 1 : 0] : step.tree.roots[0];
        // The same root is used for the preview image and for PlaybackHolder below.
        final Uri sentenceUri = resolveSentenceUri(step, root);
        Logger.info(LOG_TAG, "Speak started with unit ID:" + getUnit().unit.id);

        // Any player from an earlier resume is released first, so only one player is held at a
        // time.
        if (videoPlayer != null) videoPlayer.release();
        videoPlayer = createPlayer(step);
        videoPlayer.setImage(sentenceUri);

        // Publishes the current unit and root node through static fields of PlaybackHolder.
        PlaybackHolder.current = new PlaybackHolder((LessonUnit) getUnit());
        PlaybackHolder.currentNode = root;

        // A new session is built each time because onPause discards the old one.
        session = createDialogFlowManager();
        startSession();
    }

    @Override
    public void release() {
        // Clearing recording makes stop()'s polling thread leave its loop and set the animation to
        // level 0.
        recording = false;
        if(videoPlayer != null) {
            TrainerApplication.getAnalytics().trackEvent(AnalyticsEvent.SpeakingActionFinishedRecording, unitIdString, null);
            videoPlayer.pause();
        }
    }

	@Override
	public ExerciseController.Outcome getOutcome() {
		// SKIPPED when the skip button or the countdown chose skip; RETRY otherwise.
		return skipped ? ExerciseController.Outcome.SKIPPED : ExerciseController.Outcome.RETRY;
	}

    @Override
    public void stop() {
        // Sets recording before the thread starts so that the polling loop runs until release()
        // clears the flag.
        recording = true;
        (new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SpUnitDialogUiActivity.this);
                        // The counter only goes from 0 to 1 and then stays at 1, so it records
                        // that at least one recording has started.
                        int counter = sharedPreferences.getInt("sentence_counter", 0);
                        if (counter < 1) {
                            counter++;
                            sharedPreferences.edit().putInt("sentence_counter", counter).commit();
                        }
                        userSentenceContainer.setVisibility(View.VISIBLE);
                        speakAnimation.getDrawable().setLevel(1);
                        TrainerApplication.getAnalytics().trackEvent(AnalyticsEvent.SpeakingActionStartRecording, unitIdString, null);

                        // The single layout highlights the subtitle background except for
                        // "VocabHsp" units; the double layout hides the server sentence and its
                        // background.
                        if(!doubleDialog){
                            if(getUnit().unit.type.equals("VocabHsp")) {
                                subtitlesBackground.setSelected(false);
                            }else {
                                subtitlesBackground.setSelected(true);
                            }
                        }else {
                            serverSentence.setVisibility(View.INVISIBLE);
                            subtitlesBackground.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                while (recording) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fourth root lifts quiet levels. Example: level 0.0625 gives 0.5
                            // × 12 = 6, then 6 / 12 × 9 = 4.5, truncated to 4, plus 1 gives 5.
                            // Levels from 0 to 1 map to animation levels 1 to 10.
                            double audioLevel = (int) (Math.pow(AudioLevelMeter.getLevel(), 0.25) * 12.0);
                            int intensity = (int) (audioLevel / 12.0 * 9.0);
                            intensity += 1;
                            speakAnimation.getDrawable().setLevel(intensity);
                        }
                    });

                    try {
                        // A 50 ms sleep gives about twenty animation updates per second while
                        // recording.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Logger.debug(LOG_TAG, e);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Level 0 marks the end of recording, unlike the idle level 1 that
                        // resetViews uses.
                        speakAnimation.getDrawable().setLevel(0);
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean isFinished() {
        // Always reports that the exercise is not finished.
        return false;
    }

}
