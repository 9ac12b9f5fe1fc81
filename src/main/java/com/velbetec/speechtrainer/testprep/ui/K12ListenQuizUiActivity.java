/*
 * Runs a listening quiz in which each question is a pager page showing text or image answers,
 * while any question audio sits in a sliding-up panel. onCreate reads the quiz element from the
 * unit, binds views, then builds one answer holder per question plus the pages and media
 * fragments. Page changes, answer selection and timeouts all go through currentIndex, which moves
 * the number bubble, the panel and the timer. A shared Handler-driven tick counts down the quiz or
 * question time and calls onTimeUp at zero. Submitting packs the holders, score and elapsed
 * seconds into the "quizDone" flow and finishes the activity.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.media.Toggleable;
import com.velbetec.speechtrainer.sp_new_client.ui.SpExerciseActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomViewPager;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.entities.QuestionAnswerHolder;
import com.velbetec.speechtrainer.testprep.entities.enums.QuizReviewType;
import com.velbetec.speechtrainer.testprep.media.QuizPagerAdapter;
import com.velbetec.speechtrainer.testprep.ui.details.ListenImageQuizFragment;
import com.velbetec.speechtrainer.testprep.ui.details.ListenTextQuizFragment;
import com.velbetec.speechtrainer.testprep.ui.details.QuizAnswerHost;
import com.velbetec.speechtrainer.testprep.ui.details.QuizMediaFragment;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.activity.TaskUnit;
import com.velbetec.speechtrainer.unit.media.ContentType;
import com.velbetec.speechtrainer.unit.v4.pojos.QuizElement;
import com.velbetec.speechtrainer.utils.ConnectionUtils.DimensionUtils;

import app.flow.FlowEngine;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Activity to handle listening practice quizzes under k12 framework.
 * 
 */
public class K12ListenQuizUiActivity extends SpExerciseActivityBase implements Toggleable, QuizAnswerHost {
    /**
     * Allocated once when the class loads and returned from getRequestCode, so every instance uses
     * the same code.
     */
    private static final int screenTitleId = SpUiActivityBase.allocateRequestCode();
    /**
     * True while the activity's own tick sound should be playing; toggleMusic, setActive and the
     * resume and timer paths read it to decide whether to restart playMusicTask.
     */
    private boolean musicPlaying = false;
    private boolean questionTimed;
    private boolean quizTimed;
    private Button startButton;
    private LinearLayout previewScreen;
    private Button restartButton;
    private Button playSoundButton;
    private int numberOfQuestions;
    private String quizId = "quis_is_null";
    private CustomViewPager viewPager;
    private QuizPagerAdapter pagerAdapter;
    private SlidingUpPanelLayout panelLayout;
    private List<Fragment> questionFragments;
    protected List<QuizElement.Question> questions;
    private Button pauseButton;
    private Button sendButton;
    private TextView questionNumberView;
    private ViewGroup progressContainer;
    private boolean pausable;
    private boolean submittable;
    private boolean paused = false;
    /**
     * Both handlers run posted work on the thread that created them in initQuiz, so page and
     * number updates happen after the current pager callback returns.
     */
    private Handler pageHandler, uiHandler;
    private Runnable pageChangeTask, updateUiTask;
    private Map<Integer, Fragment> mediaFragments;
    /**
     * correctAnswers is recounted by recordAnswer and totalQuestions is the question count, so the
     * score is their ratio times 100.
     */
    private double score, correctAnswers, totalQuestions;
    private Unit unit;
    private ViewGroup pausedView;
    protected Map<Integer, QuestionAnswerHolder> answerHolders;
    /**
     * Pager position of the question on screen; it keys answerHolders and mediaFragments and is
     * updated in onPageSelected.
     */
    protected int currentIndex;
    private QuizElement quizElement;
    private int containerWidth;
    private int numberWidth;
    private LinearLayout slidingPanel;
    private int redChannel;
    private int greenChannel;
    private int blueChannel;
    private Fragment currentFragment;
    private ImageView drawerHandle, timerImage;
    private Handler timerHandler;
    /**
     * Set when a tick is posted and cleared when ticks are removed; startQuestionTimer checks it
     * so a second tick chain is never posted beside a running one.
     */
    private boolean timerRunning;
    /**
     * Remembers across onPause and onResume whether the tick should be restarted, because
     * releaseTimer clears timerRunning.
     */
    private boolean timerWasRunning;
    private int timeLimit;
    private int timeRemaining;
    /**
     * Holds the start time in milliseconds until submitQuiz overwrites it with the elapsed
     * seconds.
     */
    private double startTime;
    private QuizReviewType reviewType = QuizReviewType.None;
    private int taskId, elementId;
    private boolean lastInUnit;

    /**
     * Needs answerHolders, mediaFragments and unit set first. Holder and media keys are list
     * positions, which match pager positions. The type is read once for the whole quiz, so every
     * question gets a page or none does. With a type other than TEXT or IMAGE, the list is empty
     * but holders are still filled.
     */
    private List<Fragment> createFragments(List<QuizElement.Question> questions) {
        List<Fragment> fragmentList = new ArrayList<Fragment>();
        ContentType type = quizElement.getType();
        int index = 0;
        // The same unit id is passed to every holder and fragment built below.
        long sessionId = getUnit().unit.id;

        QuizMediaFragment mediaFragment = null;
        for (QuizElement.Question question : questions) {
            mediaFragment = null;
            // Answers are reshuffled on every build, so a restarted quiz shows them in a new
            // order.
            question.shuffleAnswers();
            QuestionAnswerHolder holder = new QuestionAnswerHolder(question, sessionId);
            answerHolders.put(index, holder);

            // Paging mode (submittable) builds the pages with enabled false; auto-advance mode
            // builds them with enabled true.
            boolean enabled = submittable ? false : true;
            Fragment fragment;
            if (type.equals(ContentType.TEXT)) {
                reviewType = QuizReviewType.ListenText;
                fragment = ListenTextQuizFragment.newInstance(sessionId, question, enabled);
                fragmentList.add(fragment);
            } else if (type.equals(ContentType.IMAGE)) {
                reviewType = QuizReviewType.ListenImage;
                fragment = ListenImageQuizFragment.newInstance(sessionId, question,
                        unit.getBasePath(), enabled);
                fragmentList.add(fragment);
            }

            if (question.hasMedia()) {
                mediaFragment = QuizMediaFragment.newInstance(sessionId, question, unit, false);
                mediaFragment.setPlaybackListener(this);
            }

            // A question without its own media gets no entry.
            if (mediaFragment != null) {
                mediaFragments.put(index, mediaFragment);
            }

            index++;
        }
        return fragmentList;
    }

    private void showFragment(Fragment fragment) {
        // Swaps the single fragment shown in the panel container: the previous media fragment is
        // removed in the same transaction that adds the new one.
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // First, remove the old one.
        if (currentFragment != null) {
            transaction.remove(currentFragment);
        }

        // And add the new one.
        int containerId = R.id.quiz_data_fragment;
        transaction.add(containerId, fragment);
        // Each swap is pushed onto the back stack, so the default back handling can pop a swap
        // once the panel is collapsed.
        transaction.addToBackStack(null);

        // Set the current item (to be removed next time we get here).
        currentFragment = fragment;
        transaction.commit();
    }

    /**
     * Initialize
     */
    private void initQuiz() {
        // Handlers and the tick handler are created here, which is why initQuiz must run before
        // any page change or timer start.
        uiHandler = new Handler();
        pageHandler = new Handler();
        updateUiTask = new Runnable() {
            public void run() {
                updateQuestionNumber();
            }

        };
        pageChangeTask = new Runnable() {
            public void run() {
                updatePanelForQuestion(currentIndex);
            }
        };
        mediaFragments = new HashMap<Integer, Fragment>();
        questions = quizElement.getQuizQuestions();
        answerHolders = new HashMap<Integer, QuestionAnswerHolder>();

        // Unit model
        unit = getUnit().unit;

        // Needs answerHolders, mediaFragments and unit from the lines above; the page list then
        // fixes the pager order.
        questionFragments = createFragments(questions);
        pagerAdapter = new QuizPagerAdapter(getSupportFragmentManager(), questionFragments);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageListener);
        // Keeps every question page alive off screen, so answers shown on earlier pages are not
        // lost when paging back.
        viewPager.setOffscreenPageLimit(questionFragments.size());

        score = 0;
        correctAnswers = 0;
        // Zero questions would make the later score division 0 by 0.
        totalQuestions = (double) questions.size();

        // Colour channels the panel background is scaled towards while it slides open.
        redChannel = getResources().getInteger(R.integer.open_drawer_red_channel);
        greenChannel = getResources().getInteger(R.integer.open_drawer_green_channel);
        blueChannel = getResources().getInteger(R.integer.open_drawer_blue_channel);

        timerHandler = new Handler();
    }

    @Override
    protected String getLogTag() {
        return "SP_ST Quiz";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.listen_quiz_layout;
    }

    /**
     * Drives page changes: refreshes the number bubble, then queues the bubble and panel updates
     * for the new position.
     */
    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

            // Runs before currentIndex changes, so this call positions the bubble on the page
            // being left and marks its marker if that question was answered.
            updateQuestionNumber();
            currentIndex = position;
            // The posted tasks run after the callback returns and then see the new currentIndex.
            uiHandler.post(updateUiTask);
            pageHandler.post(pageChangeTask);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    };

    @Override
    protected int getRequestCode() {
        return screenTitleId;
    }

    private void markAnswered(int index) {
        // A negative index is ignored; markers are the children of progressContainer in question
        // order, so index 2 is the third marker.
        if (index >= 0) {

            // getChildAt returns null for an index past the last child, for example before
            // addProgressMarkers has run, so nothing is marked then.
            ImageView nodeImage = (ImageView) progressContainer.getChildAt(index);
            if (nodeImage != null) {
                nodeImage.setImageResource(R.drawable.quiz_progress_ic_answer_marked);
            }
        }
    }

    /** Read useful data out of the incoming intent */
    private void readIntentExtras() {
        // Missing ids default to -1 and are passed as-is to getActivityTask and getElement.
        taskId = getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID", -1);
        elementId = getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", -1);
        lastInUnit = getIntent().getBooleanExtra("last_in_unit", false);

        // The unit must be a TaskUnit and the element a QuizElement, or the casts throw.
        quizElement = (QuizElement) ((TaskUnit)getUnit()).getActivityTask(taskId).getElement(elementId);

        pausable = quizElement.isPausable();
        submittable = quizElement.isSubmittable();
        numberOfQuestions = quizElement.getNumberOfQuestions();
        quizTimed = quizElement.isTimed();

        // A quiz-wide limit wins; question timing is then forced off so onTimeUp submits the whole
        // quiz.
        if (quizTimed) {
            timeLimit = quizElement.getTime();
            timeRemaining = timeLimit;
            questionTimed = false;
        } else {
            // Untimed quizzes take question timing from the first question only, so the question
            // list must not be empty here.
            QuizElement.Question question =
                    quizElement.getQuizQuestions().get(0);
            questionTimed = question.isTimed();

            if (questionTimed) {
                timeLimit = question.getTime();
                timeRemaining = timeLimit;
            }

        }

        // Runs after timing is read; bindViews, called next in onCreate, depends on submittable
        // and questionTimed set above.
        quizElement.init();
    }

    private void updatePanelForQuestion(int index) {
        QuizElement.Question question = questions.get(index);
        // Index 0 is handled even without a media fragment, so the first page never hides the
        // panel; it simply leaves it as it is.
        Fragment mediaFragment = mediaFragments.get(index);
        // Each question with media places its media fragment into the panel. Later questions
        // hide the panel when they have no media.
        if (index == 0 || mediaFragment != null) {
            if (question.hasMedia() && mediaFragment != null && panelLayout != null) {
                // A hidden panel is only raised to collapsed, so an expanded panel stays open when
                // moving to another question with media.
                if (panelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                    panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                panelLayout.setClickable(true);
                showFragment(mediaFragment);
            }
        } else {
            // Only reached for a later page without media, which hides the panel and stops it
            // taking clicks.
            if (mediaFragment == null) {
                if (panelLayout != null) {
                    panelLayout.setClickable(false);
                    panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

                }
            }
        }
    }

    /** Bind all the views */
    private void bindViews() {
        // Must run after readIntentExtras because paging and timer placement below depend on
        // submittable and questionTimed.
        previewScreen = (LinearLayout) findViewById(R.id.task_preview_screen);
        startButton = (Button) findViewById(R.id.start_quiz_button);
        playSoundButton = (Button) findViewById(R.id.play_stop_sound);
        pauseButton = (Button) findViewById(R.id.pause_quiz);
        sendButton = (Button) findViewById(R.id.send_quiz);
        pausedView = (ViewGroup) findViewById(R.id.quiz_paused);
        viewPager = (CustomViewPager) findViewById(R.id.view_pager);
        questionNumberView = (TextView) findViewById(R.id.question_number);
        progressContainer = (ViewGroup) findViewById(R.id.quiz_question_container);
        slidingPanel = (LinearLayout) findViewById(R.id.sliding_panel);
        drawerHandle = (ImageView) findViewById(R.id.drawer_handle);
        timerImage = (ImageView) findViewById(R.id.quiz_timer);
        restartButton = (Button) findViewById(R.id.restart);
        // Starts a new instance through the flow engine and finishes this one, so the quiz is
        // rebuilt from the intent with fresh holders.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowEngine.getInstance().newLauncher(K12ListenQuizUiActivity.class)
                        .start(K12ListenQuizUiActivity.this);
                finish();
            }

        });

        // Paging mode lets the user swipe freely and send at the end; otherwise swiping is off and
        // onAnswerSelected advances the pager.
        if (submittable) {
            viewPager.setPagingEnabled(true);
        } else {
            viewPager.setPagingEnabled(false);
        }

        // For per-question timing the timer image is laid over the question number bubble so it
        // moves with it.
        if (questionTimed) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timerImage
                    .getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_LEFT, questionNumberView.getId());
            params.addRule(RelativeLayout.ALIGN_RIGHT, questionNumberView.getId());
            params.addRule(RelativeLayout.ALIGN_TOP, questionNumberView.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, questionNumberView.getId());
            params.setMargins(0, 0, 0, 0);
            timerImage.setLayoutParams(params);
        }

    }

    /** Fade the buttons and tint the panel background while the sliding panel moves */
    private void setupSlidingPanel() {
        // Only called when the quiz has reference media, so panelLayout stays null otherwise and
        // every later use checks for null.
        panelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        panelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                int visibility;
                // Buttons stay visible until the panel is nearly fully open: the test fails only
                // when slideOffset is above about 0.9965.
                if ((1 - slideOffset) * 255 > 0.9) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                playSoundButton.setVisibility(visibility);
                pauseButton.setVisibility(visibility);

                // Alpha and each channel scale with the offset; at 0.5 with a red channel of 200,
                // alpha is 127 and red is 100.
                final int color = Color.argb((int) (255 * slideOffset),
                        (int) (redChannel * slideOffset), (int) (greenChannel * slideOffset),
                        (int) (blueChannel * slideOffset));

                // A new Handler is made on each slide event and the colour is applied from a
                // posted task rather than inside the callback.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        slidingPanel.setBackgroundColor(color);
                    }
                });
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                    SlidingUpPanelLayout.PanelState newState) {
                // Only expanded and collapsed change the handle; dragging, anchored and hidden
                // states fall through to default.
                switch (newState) {

                    case EXPANDED:
                        drawerHandle.setImageResource(R.drawable.quiz_drawer_down_arrow);
                        break;
                    case COLLAPSED:
                        onCollapsed();
                        break;
                    default:
                        break;
                }

            }

            /** Do stuff once the panel has been collapsed */
            private void onCollapsed() {
                // Collapsing stops the question audio and hands sound back to the activity's tick.
                drawerHandle.setImageResource(R.drawable.quiz_drawer_up_arrow);
                stopMediaFragment();

                // setActive(true) is skipped while the tick is already playing, because setActive
                // with true and musicPlaying true stops the sound.
                if (!musicPlaying) {
                    K12ListenQuizUiActivity.this.setActive(true);
                }

            }

        });
    }

    /** Set callbacks so buttons will even respond */
    private void bindListeners() {
        // Called on every onResume, so visibility and listeners are set again each time; setting a
        // listener replaces the previous one.
        int pauseVisibility = pausable ? View.VISIBLE : View.INVISIBLE;
        pauseButton.setVisibility(pauseVisibility);
        pauseButton.setEnabled(pausable);
        pauseButton.setClickable(pausable);

        if (pausable) {
            pauseButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    K12ListenQuizUiActivity.this.togglePause();
                }
            });
        }

        // The send button is shown and wired only in paging mode, where answering never submits
        // automatically.
        int sendVisibility = submittable ? View.VISIBLE : View.INVISIBLE;
        sendButton.setVisibility(sendVisibility);
        sendButton.setEnabled(submittable);
        sendButton.setClickable(submittable);

        if (submittable) {
            sendButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    submitQuiz();
                }
            });
        }

        // The sound button toggles the activity's tick sound, not the question media.
        playSoundButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                toggleMusic();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clock starts when the preview screen is dismissed, not when the activity opens.
                startTime = System.currentTimeMillis();
                previewScreen.setVisibility(View.GONE);

                updateQuestionNumber();

                // startQuestionTimer runs first, while musicPlaying is still false, so it does not
                // play; toggleMusic then starts the tick. If the sound was already on, toggleMusic
                // turns it off.
                if (quizTimed || questionTimed) {
                    K12ListenQuizUiActivity.this.startQuestionTimer();
                    K12ListenQuizUiActivity.this.toggleMusic();
                }
            }

        });
    }

    /** Stop the timer and drop its handler */
    public void releaseTimer() {
        // Nulls the handler after clearing pending ticks. onResume creates timerHandler again, so
        // the timer start methods do nothing until then.
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerTick);
            timerHandler = null;
            timerRunning = false;
        }
    }

    /** Resume the quiz after pausing */
    public void resumeQuiz(View v) {
        // Reported question numbers are one-based, so index 0 is sent as 1.
        TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.QuizResume, quizId,
                Long.valueOf((currentIndex + 1)));

        pauseButton.setSelected(paused = false);
        pausedView.setVisibility(View.GONE);
        panelLayout.setVisibility(View.VISIBLE);

        // Resumes ticking from the stored timeRemaining instead of resetting the limit as
        // startQuestionTimer would.
        startTimerTick();

        // Sound is restarted only if it was on before the pause, since togglePause released the
        // player without clearing musicPlaying.
        if (musicPlaying) {
            playMusicTask.run();
        }

    }

    /** Toggle the paused state of the quiz; the music is released while paused */
    public void togglePause() {
        // Question media is stopped and the tick cancelled in both directions; resumeQuiz starts
        // them again when unpausing.
        stopMediaFragment();
        pauseButton.setSelected(paused = !paused);
        cancelTimerTick();
        if (paused) {
            TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.QuizPause, quizId,
                    Long.valueOf((currentIndex + 1)));

            pausedView.setVisibility(View.VISIBLE);
            panelLayout.setVisibility(View.GONE);
            releaseMediaPlayer();
        } else {
            // Unpausing goes through resumeQuiz, which also clears the paused flag and button
            // state again.
            resumeQuiz(pauseButton);
        }
    }

    /** Cancel the repeating timer */
    public void cancelTimerTick() {
        // Unlike releaseTimer, the handler is kept, so startTimerTick can post again right after.
        if (timerHandler != null && timerTick != null) {
            timerHandler.removeCallbacks(timerTick);
            timerRunning = false;
        }
    }

    /** Either turn on or off music */
    public void toggleMusic() {
        // musicPlaying flips before the player changes, so setActive and the resume paths see the
        // new state.
        if (musicPlaying) {

            musicPlaying = false;
            releaseMediaPlayer();
            playSoundButton.setBackgroundResource(R.drawable.quiz_music_off_btn);

        } else {

            musicPlaying = true;
            // Plays the tick sound resource through the base class playSound.
            playMusicTask.run();
            playSoundButton.setBackgroundResource(R.drawable.quiz_music_on_btn);
        }
    }

    /**
     * Counts the timer down once per second and updates the timer image; handles the timeout.
     */
    final Runnable timerTick = new Runnable() {
        public void run() {

            // If neither timing mode is on, the tick returns without reposting and the chain ends.
            if (quizTimed || questionTimed) {
                timeRemaining--;
                // The count goes below zero one tick after reaching zero, so a 30-second limit
                // calls onTimeUp on the 31st tick; the remaining time is reset to the full limit
                // first.
                if (timeRemaining < 0) {
                    timeRemaining = timeLimit;
                    onTimeUp();
                } else {

                    Logger.debug("SP_ST Quiz", "seconds left for question: " + timeRemaining);
                    if (K12ListenQuizUiActivity.this != null) {
                        // Maps elapsed time onto 25 drawable levels plus one: with a 30-second
                        // limit, 29 left gives level 1 and 0 left gives level 26.
                        double progFraction = (timeLimit - timeRemaining) / (double) timeLimit;
                        int timerState = (int) (progFraction * 25);
                        timerImage.getDrawable().setLevel(timerState + 1);
                    }
                    // Reposts itself only on the non-timeout path, so onTimeUp is responsible for
                    // any restart.
                    timerHandler.postDelayed(this, 1000);
                }
            }
        }
    };

    /** Start the timer ticking */
    public void startTimerTick() {
        // Posts one tick without touching timeRemaining; if timerHandler was cleared by
        // releaseTimer nothing happens until onResume recreates it.
        if (timerHandler != null && timerTick != null) {
            timerHandler.postDelayed(timerTick, 1000);
            timerRunning = true;
        }
    }

    /**
     * Submit the results of the quiz
     */
    public void submitQuiz() {

        // Holders hold the user answers set by recordAnswer; unanswered questions are still
        // included.
        ArrayList<QuestionAnswerHolder> quizList = new ArrayList<QuestionAnswerHolder>(
                answerHolders.values());
        // Three correct out of four gives 75.0.
        score = (correctAnswers / totalQuestions) * 100;

        // Converts the start timestamp into elapsed seconds, so submitQuiz must run only once per
        // start.
        startTime = (System.currentTimeMillis() - startTime) / 1000;

        // The quiz results screen gets the class name so it can come back to this activity, plus
        // task and node ids for progress.
        FlowEngine.FlowLauncher launcher = FlowEngine.getInstance().newFlowLauncher("quizDone");
        launcher.putSerializable("question_answers_list", quizList);
        launcher.storeDouble("quiz_score", score);
        launcher.storeInt("quiz_referer", reviewType.value());
        launcher.storeString("quiz_activity_class",
                K12ListenQuizUiActivity.class.getName());
        launcher.storeDouble("quiz_duration", startTime);
        launcher.storeInt("node_id", elementId);
        launcher.storeInt("task_id", taskId);
        launcher.storeBoolean("last_in_unit", lastInUnit);
        // The activity finishes right after launching, so no timer or answer work should follow a
        // submit.
        launcher.start(this);
        
        this.finish();

    }

    /**
     * Stop the playback of the current question's media fragment.
     */
    private void stopMediaFragment() {
        // Reads the media fragment at currentIndex; pages without media have no entry and are
        // skipped.
        Fragment fragment = mediaFragments.get(currentIndex);
        if (fragment != null && fragment instanceof QuizMediaFragment) {
            ((QuizMediaFragment) fragment).stopPlayback();
        }
    }

    /**
     * Displays the number of the question in the number bubble
     */
    private void updateQuestionNumber() {
        // The holder for currentIndex must exist, which holds once createFragments has filled
        // every position.
        if (currentIndex >= 0) {
            boolean answered = answerHolders.get(currentIndex).getUserAnswer() != null;
            questionNumberView.setText(String.valueOf(currentIndex + 1));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) questionNumberView
                    .getLayoutParams();

            // Top margin comes from an integer resource in dp and is converted to pixels.
            int margin = (int) DimensionUtils.dpToPx(getResources(),
                    getResources().getInteger(R.integer.quiz_number_margin_top));
            FrameLayout.LayoutParams queryParams = (FrameLayout.LayoutParams) progressContainer
                    .getChildAt(currentIndex).getLayoutParams();

            int leftMargin = queryParams.leftMargin;
            // Centres the bubble over the marker: a marker at left 300 with a 40-pixel bubble puts
            // the bubble at 280.
            params.setMargins(leftMargin - numberWidth / 2, margin, 0, 0);

            questionNumberView.setLayoutParams(params);
            if (answered)
                markAnswered(currentIndex);
        }
    }

    /**
     * Adds and spaces out the progress bubbles congruent with the number of questions.
     */
    protected void addProgressMarkers() {
        // Runs on the first focus gain; markers start unmarked.
        progressContainer.removeAllViews();
        int width = containerWidth;
        // Spaces markers evenly with a gap at both ends: a 600-pixel container and 5 questions
        // give a step of 100 and markers at 100 to 500.
        int margin = (width / (numberOfQuestions + 1));
        int left = 0;

        // Add one marker per question
        for (int index = 0; index < numberOfQuestions; index++) {
            // The left margin of each marker is read back by updateQuestionNumber to place the
            // bubble.
            left = margin * (index + 1);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(left, 0, 0, 0);
            params.gravity = Gravity.CENTER_VERTICAL;

            ImageView item = new ImageView(this);
            item.setImageResource(R.drawable.quiz_progress_ic_answer_unmarked);
            item.setLayoutParams(params);
            progressContainer.addView(item, index);
        }
    }

    /**
     * Record the answer and move on to the next question after a delay
     */
    public void onAnswerSelected(QuizElement.Answer answer) {
        // The delay before moving on comes from an integer resource in seconds.
        final int secs = getResources().getInteger(
                R.integer.seconds_to_wait_between_screen_transition);

        // A null answer, as sent on timeout, records nothing, so that question stays unanswered.
        recordAnswer(answer);

        // Under per-question timing the tick and sound stop now, and the image goes back to level
        // 1 before the next question starts its own count.
        if (!quizTimed && questionTimed) {
            resetTimer(true);
        }

        // Runs after the delay on a new main-thread Handler, reading currentIndex then, not at
        // selection time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int nextIndex = currentIndex + 1; // Get the index of the next question.
                if (nextIndex < questionFragments.size()) {
                    updateQuestionNumber();
                    QuizElement.Question question =
                            quizElement.getQuizQuestions().get(nextIndex);
                    questionTimed = question.isTimed();

                    // startQuestionTimer reads the limit from the question at currentIndex, which
                    // is still the answered one, so the two lines after it replace timeLimit and
                    // timeRemaining with the next question's time.
                    if (!quizTimed && questionTimed) {
                        K12ListenQuizUiActivity.this.startQuestionTimer();
                        timeLimit = question.getTime();
                        timeRemaining = timeLimit;
                    }
                    // In paging mode the user moves pages; the pager change then fires
                    // onPageSelected to update the panel and bubble.
                    if (!submittable) {
                        viewPager.setCurrentItem(nextIndex);
                    }
                } else if (nextIndex == questionFragments.size()) {
                    // On the last question: mark its marker as answered
                    // and submit the quiz
                    if (currentIndex <= questionFragments.size()) {
                        // Marks the last question's marker, since no page change follows it to
                        // call updateQuestionNumber.
                        markAnswered(currentIndex);
                    }
                    // Paging mode leaves submission to the send button even after the last answer.
                    if (!submittable) {
                        submitQuiz();
                    }
                }
            }
        }, secs * 1000);
    }

    /** Record the answer in the appropriate holder and recount the correct answers */
    public void recordAnswer(QuizElement.Answer answer) {

        // Re-putting the holder keeps the same key; correctness is then recounted over every
        // holder rather than incremented, so changing an answer cannot count twice.
        if (answer != null) {
            QuestionAnswerHolder holder = answerHolders.get(currentIndex);
            holder.setUserAnswer(answer);
            answerHolders.put(currentIndex, holder);

            correctAnswers = 0;
            for (Integer key : answerHolders.keySet()) {
                boolean isCorrect = answerHolders.get(key).isUserCorrect();
                if (isCorrect) {
                    correctAnswers += 1;
                }
            }

        }
    }

    /** Process a timeout. */
    public void onTimeUp() {
        // Per-question timing moves on as if no answer was chosen; a quiz-wide limit ends the quiz
        // at once.
        if (questionTimed) {
            onAnswerSelected(null);
        } else if (quizTimed) {
            submitQuiz();
        }
    }

    /** Run the progress timer task */
    public void startQuestionTimer() {
        boolean playTheMusic = false;

        // Ignored while a tick chain is running or when nothing is timed; it needs the handler
        // that onResume and initQuiz create.
        if (!timerRunning && (quizTimed || questionTimed)) {
            if (timerHandler != null && timerTick != null) {
                if (quizTimed) {
                    // Starting always restores the full limit; resumeQuiz uses startTimerTick
                    // instead to keep the remaining time.
                    timeRemaining = quizElement.getTime();
                    timeLimit = quizElement.getTime();
                    playTheMusic = true;

                } else if (questionTimed) {
                    QuizElement.Question question =
                            quizElement.getQuizQuestions().get(currentIndex);
                    timeLimit = question.getTime();
                    timeRemaining = timeLimit;
                    playTheMusic = true;

                }

                // Sound restarts only when already switched on.
                if (musicPlaying && playTheMusic) {
                    playMusicTask.run();
                }
                timerHandler.postDelayed(timerTick, 1000);
                timerRunning = true;
            }
        }
    }

    /**
     * Starts the music task
     */
    final Runnable playMusicTask = new Runnable() {
        public void run() {
            // The tick sound is passed with true to the base class playSound.
            playSound(R.raw.quiz_tik, true);
        }
    };

    private void resetTimer(boolean resetImage) {
        // Stops the countdown and the tick sound together; the image level is reset only when
        // asked.
        if (timerHandler != null && timerHandler != null) {
            timerHandler.removeCallbacks(timerTick);
            releaseMediaPlayer();
            timerRunning = false;

            if (resetImage) {
                timerImage.setImageLevel(1);
            }
        }
    }

    @Override
    public void setActive(boolean active) {
        // Only true while silent starts the sound; every other call, including true while already
        // playing, stops and releases it.
        if (active && !musicPlaying) {
            musicPlaying = true;
            playMusicTask.run();
        } else {
            musicPlaying = false;
            releaseMediaPlayer();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Order matters: extras set the flags bindViews reads, and bindViews sets the pager
        // initQuiz fills.
        readIntentExtras();
        bindViews();
        initQuiz();
        // updatePanelForQuestion(0) needs the panel from setupSlidingPanel, so it runs only inside
        // this branch.
        if (quizElement.hasReferenceMedia()) {
            setupSlidingPanel();
            updatePanelForQuestion(0);
        } else {
            if (panelLayout != null)
                panelLayout.setVisibility(View.GONE);
        }

        FlowEngine.getInstance().bindStageButtons(this);
    }

    @Override
    protected void onPause() {
        // Audio and timer are released whenever the activity leaves the foreground.
        stopMediaFragment();
        releaseMediaPlayer();
        // Saved before releaseTimer, which clears timerRunning.
        timerWasRunning = timerRunning;
        releaseTimer();
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreates the handler released in onPause so the timer start methods work again.
        if (timerHandler == null) {
            timerHandler = new Handler();
        }
        if (timerWasRunning) {
            timerWasRunning = false;
            startTimerTick();
        }
        // Listeners are bound here rather than in onCreate, so the buttons respond only once the
        // activity has resumed.
        bindListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onBackPressed() {
        // Collapse the panel if it is open.
        if (panelLayout != null && (panelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || panelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            // An expanded or anchored panel is collapsed first; back only leaves the panel or
            // screen on a later press.
            panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Container and bubble widths come from their background drawables' intrinsic widths,
            // which addProgressMarkers and updateQuestionNumber use for spacing.
            containerWidth = findViewById(R.id.quiz_question_container).getBackground()
                    .getIntrinsicWidth();
            numberWidth = findViewById(R.id.question_number).getBackground()
                    .getIntrinsicWidth();

            // Markers are built only while the container is empty, so later focus gains do not
            // rebuild them or clear answered marks.
            if (progressContainer.getChildCount() == 0)
                addProgressMarkers();
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
