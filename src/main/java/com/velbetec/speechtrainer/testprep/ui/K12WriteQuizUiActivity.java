/*
 * Runs a multiple-choice quiz screen: text or image question pages sit in a pager, with a row of
 * progress markers, an optional sliding panel for per-question media, background music and a
 * countdown timer. onCreate reads the quiz element picked by the intent's task and element ids,
 * looks up the views, and builds one page and one answer holder per question. The window focus
 * callback then lays out the markers. Each answer reported through onAnswerSelected updates the
 * holders and the correct count, then after a delay either advances the page or ends the quiz. One
 * Runnable, re-posted every second, drives the countdown; pausing, lifecycle pauses and time-up
 * stop or restart it, and submitQuiz passes holders, score and duration to the named flow
 * "quizDone".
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
import androidx.fragment.app.FragmentTransaction;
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
import com.velbetec.speechtrainer.testprep.ui.details.QuizMediaFragment;
import com.velbetec.speechtrainer.testprep.ui.details.ListenTextQuizFragment;
import com.velbetec.speechtrainer.testprep.ui.details.QuizAnswerHost;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.activity.TaskUnit;
import com.velbetec.speechtrainer.unit.media.ContentType;
import com.velbetec.speechtrainer.unit.v4.pojos.QuizElement;
import com.velbetec.speechtrainer.utils.ConnectionUtils;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;

import app.flow.FlowEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts both as the playback listener of the media fragments (Toggleable) and as the host that
 * question fragments report answers to (QuizAnswerHost). The lifecycle callbacks must keep
 * timerRunning, timerWasRunning and timerHandler consistent, because every timer method checks
 * them before posting.
 */
public class K12WriteQuizUiActivity extends SpExerciseActivityBase implements Toggleable, QuizAnswerHost {

    /**
     * Unique request code for this activity.
     */
    public static final int defaultRequestCode = SpUiActivityBase.allocateRequestCode();

    /*
     * android UI components from the layout
     */

    /**
     * A small button or textView that shows the number of the current question.
     */
    private TextView questionNumberView;
    /**
     * A horizontal image bar acting as the background of the markers.
     */
    private ViewGroup questionContainer;
    /**
     * A container holding all quiz fragments. It is hidden when the quiz is paused.
     */
    private ViewGroup quizFragmentLocation;
    /**
     * A container holding the 'paused' image. Hidden when the quiz is not paused.
     */
    private ViewGroup pausedLayout;
    /**
     * The entire length of the layout holding all markers.
     */
    private int containerWidth;
    /**
     * The width of a single question number.
     */
    private int numberWidth;
    /**
     * The ViewPager holding fragments of the current set of questions.
     */
    private CustomViewPager viewPager;
    /**
     * The sound toggle button.
     */
    private Button playStopSoundButton;
    /**
     * Button that submits all answers and finishes the quiz.
     */
    private Button sendQuizButton;
    /**
     * Button that pauses the quiz and its timer.
     */
    private Button pauseQuizButton;
    /**
     * Whether the quiz is currently paused; mirrored by the selected state of
     * the pause button.
     *
     * @see #pauseQuizButton
     */
    private boolean paused = false;

    /**
     * Button which starts the quiz when it is pressed.
     */
    private Button startQuizButton;

    /**
     * The time limit, in seconds, of the timed quiz or of the current question.
     */
    private int questionTimeLimit;
    /**
     * Seconds remaining before time-up; timerTick counts it down once per second. startTimerTicks
     * resumes from its current value, while startQuestionTimer resets it to the limit.
     */
    private int secondsLeft;

    /**
     * The ImageView that displays a timer in it
     */
    private ImageView timerImage;
    /*
     * Internal variables.
     */

    private int elementId;
    /**
     * Id of the quiz element inside the task; -1 when the intent lacks it. It is also forwarded as
     * "node_id" on submission.
     */
    private int taskId;
    /**
     * Id of the activity task holding the quiz element; -1 when the intent lacks it.
     */
    private boolean lastInUnit;

    /**
     * Sliding panel showing the reference media of the current question.
     */
    private SlidingUpPanelLayout slidingLayout;

    /**
     * Relaunches this activity through the flow engine and finishes the current instance, so the
     * quiz restarts from scratch.
     */
    private Button restartButton;

    /**
     * Its background colour is faded in and out by onPanelSlide.
     */
    private LinearLayout slidingPanel;
    /**
     * Shows an up or down arrow depending on whether the panel is collapsed or expanded.
     */
    private ImageView drawerHandle;


    /**
     * Used for displaying an introductory screen for the task.
     */
    private LinearLayout taskPreviewScreen;
    /**
     * Indicates if the Quiz is going to be submittable or if it will work as a
     * practice quiz (the flag is false).
     */
    private boolean submittable;
    /**
     * The unit the questions of this quiz belong to.
     */
    private Unit unitSession;
    /**
     * Held as a double so that the score in submitQuiz is computed with floating-point division.
     */
    private double totalQuestions;
    /**
     * Rebuilt from scratch by recordAnswer on every answer, so it always equals the number of
     * holders whose user answer is correct.
     */
    private double correctCount;
    /**
     * Holds the start time in milliseconds, set when the start button is pressed; submitQuiz
     * overwrites it with the elapsed time in seconds.
     */
    private double startTime;
    /**
     * Percentage of correct answers, 0 to 100, computed only in submitQuiz.
     */
    private double scorePercent;
    /**
     * Color channels of the sliding panel background when it is fully open.
     */
    private int redChannel, greenChannel, blueChannel;

    /**
     * Marker count for buildProgressMarkers; it is read from the element, not from the size of the
     * questions list.
     */
    private int numberOfQuestions;
    /**
     * Pager position of the question being shown; recordAnswer, pauseMedia and
     * updateQuestionNumber all key their lookups on it.
     */
    private int currentIndex;
    /**
     * Loaded in readIntentExtras; every later setup step reads it, so that method must run first.
     */
    private QuizElement quizElement;
    /**
     * Set in createFragments from the content type (WriteText or WriteImage) and sent as
     * "quiz_referer"; it stays None when the type is neither.
     */
    private QuizReviewType reviewType = QuizReviewType.None;
    /**
     * Indicates whether the current question has a limited time for user
     * response.
     */
    private boolean questionTimed;
    /**
     * Indicates whether the quiz of this module is timed or not.
     */
    private boolean timedQuiz;
    /**
     * Copied from the element; when false, setupButtons hides and disables the pause button.
     */
    private boolean pausable;

    /**
     * Maps each question index to its holder; createFragments fills it and recordAnswer updates
     * it. Its values are the list submitted at the end.
     */
    protected Map<Integer, QuestionAnswerHolder> answerHolders;
    /**
     * Question list of the element, in the same order as the pager pages and the marker views.
     */
    protected List<QuizElement.Question> questions;
    /**
     * One pager page per question of a TEXT or IMAGE quiz; onAnswerSelected uses its size to
     * detect the last question.
     */
    private List<Fragment> pageFragments;
    /**
     * Maps a question index to the media fragment shown in the sliding panel for that index;
     * indices with no entry get null.
     */
    private Map<Integer, Fragment> quizFragments;
    /**
     * Fragment currently shown in the sliding panel.
     */
    private Fragment currentFragment;

    /**
     * Backed by pageFragments; created once in initQuiz.
     */
    private QuizPagerAdapter pagerAdapter;
    /**
     * A Handler used to update the question number text after all
     * animations are done.
     */
    private Handler uiHandler;
    /**
     * Posted by the page listener so that the number refreshes after currentIndex has been
     * updated.
     */
    private Runnable updateNumberRunnable;
    /**
     * A Handler used to show the media of the current question after all
     * animations are done.
     */
    private Handler pageHandler;
    /**
     * Posted by the page listener; shows the media of the newly selected page.
     */
    private Runnable showPageRunnable;
    /**
     * Set to null by releaseTimer in onPause and recreated in onResume. While it is null, every
     * method that posts timerTick does nothing.
     */
    private Handler timerHandler;
    /**
     * True while timerTick is scheduled. startQuestionTimer checks it so that it never posts a
     * second tick chain.
     */
    private boolean timerRunning;
    /**
     * Set in onPause from timerRunning, before releaseTimer clears that flag, so that onResume
     * knows whether to restart the ticks.
     */
    private boolean timerWasRunning;

    /**
     * Label sent with the pause and resume tracking events; nothing in this class reassigns it.
     */
    private String quizTrackingName = "quis_is_null";
    /**
     * Indicates whether or not the music is playing. Used to decide whether to
     * start or stop the music as the current fragment changes.
     */
    private boolean musicPlaying = false;

    /**
     * Runs once per second while a quiz or question timer is active. It decrements secondsLeft and
     * redraws the timer image level, then reposts itself. Example with a 30 second limit and 20
     * seconds left: diff 10, 10/30*25 = 8.33, cast to 8, plus 1 gives level 9. Levels run from 1
     * at the start to 26 at zero seconds left. Once the count drops below zero, the count is reset
     * to the limit, onTimeUp runs, and the tick is not reposted.
     */
    final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            if (timedQuiz || questionTimed) {
                secondsLeft--;
                if (secondsLeft < 0) {
                    secondsLeft = questionTimeLimit;
                    onTimeUp();
                } else {
                    Logger.log("SP_ST Quiz", "seconds left for question: " + secondsLeft);
                    if (K12WriteQuizUiActivity.this != null)
                    {
                        double diff = questionTimeLimit - secondsLeft;
                        double limit = questionTimeLimit;
                        timerImage.getDrawable().setLevel((int)((diff / limit) * 25) + 1);
                    }
                    timerHandler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Starts the quiz music from the raw resource; toggleMusic, setActive, startQuestionTimer and
     * resumeQuiz all go through this.
     */
    final Runnable playSoundRunnable = new Runnable() {
        @Override
        public void run() {
            playSound(R.raw.mp_s_011, true);
        }
    };

    /**
     * Only page selection matters here.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // At this point currentIndex still holds the previous page, so this marks that
            // question's marker if it was answered. The runnables posted below then run with the
            // new index.
            updateQuestionNumber();
            currentIndex = position;

            uiHandler.post(updateNumberRunnable);
            pageHandler.post(showPageRunnable);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.listen_quiz_layout_backup;
    }

    @Override
    protected String getLogTag() {
        return "SP_ST Quiz";
    }

    @Override
    protected int getRequestCode() {
        return defaultRequestCode;
    }

    /**
     * Needs readIntentExtras (for quizElement) and findViews (for viewPager) to have run already.
     * answerHolders and quizFragments must exist before createFragments, because it fills both.
     */
    private void initQuiz() {
        uiHandler = new Handler();
        pageHandler = new Handler();
        updateNumberRunnable = new Runnable() {
            @Override
            public void run() {
                updateQuestionNumber();
            }
        };
        showPageRunnable = new Runnable() {
            @Override
            public void run() {
                showQuestion(currentIndex);
            }
        };

        quizFragments = new HashMap<Integer, Fragment>();
        questions = quizElement.getQuizQuestions();

        answerHolders = new HashMap<Integer, QuestionAnswerHolder>();

        // createFragments reads unitSession for image pages and media fragments, so it has to be
        // set before that call.
        unitSession = getUnit().unit;

        pageFragments = createFragments(questions);
        pagerAdapter = new QuizPagerAdapter(getSupportFragmentManager(),
                pageFragments);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // Keeps every question page alive, so the pager never destroys and recreates fragments
        // that hold answer state.
        viewPager.setOffscreenPageLimit(pageFragments.size());

        scorePercent = 0.0;
        correctCount = 0.0;
        // Taken from the questions list, whereas the marker count comes from numberOfQuestions.
        totalQuestions = questions.size();

        // These channels are the panel colour when it is fully open; onPanelSlide scales them by
        // the slide offset.
        redChannel = getResources().getInteger(
                R.integer.open_drawer_red_channel);
        greenChannel = getResources().getInteger(
                R.integer.open_drawer_green_channel);
        blueChannel = getResources().getInteger(
                R.integer.open_drawer_blue_channel);

        // Created here as well as in onResume, so the start button can run the timer before any
        // resume.
        timerHandler = new Handler();
    }

    /**
     * Builds one page per question and an answer holder per question index. Answers are shuffled
     * before the holder is made, so the holder sees the displayed order. Only TEXT and IMAGE types
     * produce a page; other types leave the returned list empty while the holders are still
     * filled.
     */
    private List<Fragment> createFragments(List<QuizElement.Question> questions) {
        List<Fragment> retVal = new ArrayList<Fragment>();

        // Declared outside the loop, so it keeps its last value. An index whose question has no
        // media is mapped to the most recent earlier media fragment; only indices before the first
        // media question stay unmapped.
        QuizMediaFragment mediaFragment = null;
        ContentType type = quizElement.getType();
        for (int i = 0; i < questions.size(); i++) {
            long unitId = getUnit().unit.id;
            QuizElement.Question question = questions.get(i);
            question.shuffleAnswers();
            answerHolders.put(i, new QuestionAnswerHolder(question, unitId));

            Fragment frag = null;
            // Practice (non-submittable) quizzes create pages in retry mode.
            boolean retry = !submittable;
            if (type.equals(ContentType.TEXT)) {
                reviewType = QuizReviewType.WriteText;
                frag = ListenTextQuizFragment.newInstance(unitId, question, retry);
                retVal.add(frag);
            } else if (type.equals(ContentType.IMAGE)) {
                reviewType = QuizReviewType.WriteImage;
                frag = ListenImageQuizFragment.newInstance(unitId, question,
                        unitSession.getBasePath(), retry);
                retVal.add(frag);
            }

            if (question.hasMedia()) {
                mediaFragment = QuizMediaFragment.newInstance(unitId, question,
                        unitSession, false);
                mediaFragment.setPlaybackListener(this);
            }
            if (mediaFragment != null) {
                quizFragments.put(i, mediaFragment);
            }
        }

        return retVal;
    }

    /**
     * Swaps the sliding panel's content: it removes the fragment shown before, adds the new one to
     * the quiz_data_fragment container, and records the transaction on the back stack.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            transaction.remove(currentFragment);
        }

        transaction.add(R.id.quiz_data_fragment, fragment);
        transaction.addToBackStack(null);
        currentFragment = fragment;
        transaction.commit();
    }

    /**
     * Must be called when the examinee selects an answer.
     *
     * @param answer The answer selected.
     */
    public void recordAnswer(QuizElement.Answer answer) {
        // A null answer, as sent by onTimeUp through onAnswerSelected, leaves the holder
        // unanswered. The holder must exist for currentIndex, which is true for indices 0 to
        // size-1. Example: with three holders answered correct, wrong, correct, the loop ends with
        // correctCount 2.
        if (answer != null) {
            QuestionAnswerHolder holder = answerHolders.get(currentIndex);
            holder.setUserAnswer(answer);
            answerHolders.put(currentIndex, holder);
            // Recounted over all holders, so an answer given again or changed counts once.
            correctCount = 0;
            for (QuestionAnswerHolder answered : answerHolders.values()) {
                if (answered.isUserCorrect()) {
                    correctCount++;
                }
            }
        }
    }

    /**
     * Sets the image indicating that the question at the given index
     * has been answered.
     *
     * @param index The index of the question that has been answered.
     */
    private void markAnswered(int index) {
        // Marker children are added in question order, so child i is the marker of question i.
        // getChildAt returns null before buildProgressMarkers has run, and that case is skipped.
        if (index >= 0) {
            ImageView marked = (ImageView) questionContainer.getChildAt(index);
            if (marked != null) {
                marked.setImageResource(R.drawable.quiz_progress_ic_answer_marked);
            }
        }
    }

    /**
     * Read extra from the given intent and hence set Activity state if triggered
     * by an intent exposing this type of properties.
     */
    private void readIntentExtras() {
        // The task and element ids are looked up in the unit returned by getUnit, which must be a
        // TaskUnit for the cast to succeed.
        taskId = getIntent().getIntExtra(
                "com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID",
                -1);
        elementId = getIntent().getIntExtra(
                "com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID",
                -1);
        lastInUnit = getIntent().getBooleanExtra("last_in_unit", false);

        quizElement = (QuizElement) ((TaskUnit) getUnit()).getActivityTask(
                taskId).getElement(elementId);

        pausable = quizElement.isPausable();
        submittable = quizElement.isSubmittable();
        numberOfQuestions = quizElement.getNumberOfQuestions();

        timedQuiz = quizElement.isTimed();
        // A timed quiz uses one limit for the whole quiz and turns off per-question timing;
        // otherwise only the first question decides whether the questions are timed.
        if (timedQuiz) {
            questionTimeLimit = quizElement.getTime();
            secondsLeft = questionTimeLimit;
            questionTimed = false;
        } else {
            // If the questions of this quiz are timed then take note so that
            // the time-up logic is different.
            QuizElement.Question question = quizElement.getQuizQuestions().get(
                    0);
            questionTimed = question.isTimed();
            if (questionTimed) {
                questionTimeLimit = question.getTime();
                secondsLeft = questionTimeLimit;
            }
        }
        // Called only after the flags, counts and time limits have been read from the element.
        quizElement.init();
    }

    /**
     * Called for index 0 from onCreate and then for each selected page. When the panel is hidden
     * it opens collapsed, so showing media never expands it by itself.
     */
    private void showQuestion(int index) {
        QuizElement.Question question = questions.get(index);
        Fragment fragment = quizFragments.get(index);
        // Media is shown from here for the first question and for any question with its own
        // media. For other indices the panel is only hidden when no media fragment is mapped to
        // that index.
        if (index == 0 || question.hasMedia()) {
            if (question.hasMedia() && fragment != null && slidingLayout != null) {
                slidingLayout.setClickable(true);
                if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                showFragment(fragment);
            }
        } else {
            if (fragment == null && slidingLayout != null) {
                slidingLayout.setClickable(false);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        }
    }

    /**
     * Needs readIntentExtras first, because submittable and questionTimed decide the pager paging
     * and the timer layout.
     */
    private void findViews() {
        taskPreviewScreen = (LinearLayout) findViewById(R.id.task_preview_screen);
        startQuizButton = (Button) findViewById(R.id.start_quiz_button);

        playStopSoundButton = (Button) findViewById(R.id.play_stop_sound);

        pauseQuizButton = (Button) findViewById(R.id.pause_quiz);
        sendQuizButton = (Button) findViewById(R.id.send_quiz);

        pausedLayout = (ViewGroup) findViewById(R.id.quiz_paused);
        quizFragmentLocation = (ViewGroup) findViewById(R.id.quiz_fragment_location);

        viewPager = (CustomViewPager) findViewById(R.id.view_pager);
        questionNumberView = (TextView) findViewById(R.id.question_number);

        questionContainer = (ViewGroup) findViewById(R.id.quiz_question_container);
        slidingPanel = (LinearLayout) findViewById(R.id.sliding_panel);
        drawerHandle = (ImageView) findViewById(R.id.drawer_handle);

        timerImage = (ImageView) findViewById(R.id.quiz_timer);

        restartButton = (Button) findViewById(R.id.restart);
        restartButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                FlowEngine.getInstance().newLauncher(K12WriteQuizUiActivity.class).start(K12WriteQuizUiActivity.this);
                K12WriteQuizUiActivity.this.finish();
            }
        });

        // Swiping is allowed only in submittable quizzes. Practice quizzes move forward only
        // through setCurrentItem in onAnswerSelected.
        if (submittable) {
            viewPager.setPagingEnabled(true);

        } else {
            viewPager.setPagingEnabled(false);
        }

        // Per-question timers sit exactly over the question number view: all four edges are
        // aligned to it and the margins cleared.
        if (questionTimed)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timerImage.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_LEFT, questionNumberView.getId());
            params.addRule(RelativeLayout.ALIGN_RIGHT, questionNumberView.getId());
            params.addRule(RelativeLayout.ALIGN_TOP, questionNumberView.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, questionNumberView.getId());
            params.setMargins(0,0,0,0);
            timerImage.setLayoutParams(params);
        }

    }

    /*
     * ===Event handling===
     */

    private void setupSlidingPanel() {
        // slidingLayout is assigned only here, and this runs only when the element has reference
        // media; every other use checks it for null.
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                 SlidingUpPanelLayout.PanelState newState) {
                // A collapsed panel stops the question media and starts the music again if it was
                // off.
                switch (newState) {
                    case EXPANDED:
                        drawerHandle
                                .setImageResource(R.drawable.quiz_drawer_down_arrow);
                        break;

                    case COLLAPSED:
                        drawerHandle
                                .setImageResource(R.drawable.quiz_drawer_up_arrow);
                        pauseMedia();
                        if (!musicPlaying) {
                            setActive(true);
                        }
                }
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                // Buttons stay visible until the panel is nearly open. (1 - offset) * 255 must
                // exceed 0.9, so they hide only above an offset of about 0.9965.
                int visibility = View.VISIBLE;
                if ((1.0f - slideOffset) * 255.0f > 0.9) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                playStopSoundButton.setVisibility(visibility);
                pauseQuizButton.setVisibility(visibility);

                // Alpha and RGB grow linearly with the offset. Example: offset 0.5 with a red
                // channel of 200 gives alpha 127 and red 100; offset 0 is fully transparent.
                final int color = Color.argb(
                        (int) (255 * slideOffset),
                        (int) (redChannel * slideOffset),
                        (int) (greenChannel * slideOffset),
                        (int) (blueChannel * slideOffset));

                // Posting to a new main-thread Handler applies the colour after the current slide
                // callback returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        slidingPanel.setBackgroundColor(color);
                    }
                });
            }
        });
    }

    /**
     * Runs on every onResume, so the listeners and the visibility are set again each time the
     * activity returns.
     */
    private void setupButtons() {
        int visibility = View.VISIBLE;
        if (!pausable) {
            visibility = View.INVISIBLE;
        }
        pauseQuizButton.setVisibility(visibility);
        // Hidden, disabled and unclickable together, so a quiz that does not allow pausing cannot
        // be paused by any route.
        pauseQuizButton.setEnabled(pausable);
        pauseQuizButton.setClickable(pausable);

        if (pausable) {
            pauseQuizButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    togglePause();
                }
            });
        }

        visibility = View.VISIBLE;
        if (!submittable) {
            visibility = View.INVISIBLE;
        }
        sendQuizButton.setVisibility(visibility);
        sendQuizButton.setEnabled(submittable);
        sendQuizButton.setClickable(submittable);

        if (submittable) {
            sendQuizButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitQuiz();
                }
            });
        }

        playStopSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMusic();
            }
        });

        startQuizButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The start time is stored in milliseconds and turned into elapsed seconds by
                // submitQuiz.
                startTime = System.currentTimeMillis();
                taskPreviewScreen.setVisibility(LinearLayout.GONE);
                updateQuestionNumber();

                // Timed quizzes start the countdown and flip the music state at the moment the
                // preview closes.
                if (timedQuiz || questionTimed) {
                    startQuestionTimer();
                    toggleMusic();
                }

            }
        });

    }

    /**
     * Stops the timer ticks and the media playback.
     *
     * @param resetImage
     *            if true then the ImageView is reset to its first image
     */
    private void stopTimer(boolean resetImage) {
        // Also releases the media player, so ending a question timer stops the music. Level 1 is
        // the image shown before the first tick.
        if (timerHandler != null) {
            if (timerHandler != null) {
                timerHandler.removeCallbacks(timerTick);
                releaseMediaPlayer();
                timerRunning = false;
                if (resetImage){
                    timerImage.setImageLevel(1);
                }
            }
        }
    }

    /**
     * Stops playback of the media of the currently visible question.
     */
    private void pauseMedia() {
        // Only entries that really are QuizMediaFragment instances are stopped; null or other
        // fragments are ignored.
        Fragment quizMediaFragment = quizFragments.get(currentIndex);
        if (quizMediaFragment != null
                && quizMediaFragment instanceof QuizMediaFragment) {
            ((QuizMediaFragment) quizMediaFragment).stopPlayback();
        }
    }

    /**
     * Centres the number view over the marker of the current question. Example: a container 600 px
     * wide with 5 questions spaces markers every 100 px, so question 3 (index 2) sits at 300. With
     * a 40 px number width, the left margin is 280. This reads marker layout params, so the
     * markers must already be built.
     */
    private void updateQuestionNumber() {
        if (currentIndex >= 0) {
            boolean answered = answerHolders.get(currentIndex).getUserAnswer() != null;

            questionNumberView.setText(String.valueOf(currentIndex + 1));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) questionNumberView
                    .getLayoutParams();
            int topMargin = (int) ConnectionUtils.DimensionUtils.toPixels(
                    getResources(), getResources().getInteger(
                            R.integer.quiz_number_margin_top));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) questionContainer
                    .getChildAt(currentIndex).getLayoutParams();
            int leftMargin = params.leftMargin - numberWidth / 2;
            layoutParams.setMargins(leftMargin, topMargin, 0, 0);

            questionNumberView.setLayoutParams(layoutParams);

            // Rebuilding the markers resets them to unmarked, so the marked image is put back here
            // whenever the number is refreshed.
            if (answered) {
                markAnswered(currentIndex);
            }
        }
    }

    /*
     * ===Object Lifecycle happenings===
     */
    public void releaseTimer() {
        // Stop the timer and drop its handler.
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerTick);
            // Dropping the handler makes startTimerTicks and startQuestionTimer no-ops until
            // onResume creates it again.
            timerHandler = null;
            // timerRunning is cleared only after onPause has already copied it into
            // timerWasRunning.
            timerRunning = false;
        }
    }

    /**
     * Pause the quiz by hiding its current content and displaying a 'paused'
     * image.
     *
     * @see #resumeQuiz(View)
     */
    public void togglePause() {

        pauseMedia();
        pauseQuizButton.setSelected(paused = !paused);
        stopTimerTicks();
        if (paused) {
            // The tracking value is the 1-based question number.
            TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.QuizPause,
                    quizTrackingName, Long.valueOf(currentIndex + 1));
            pausedLayout.setVisibility(View.VISIBLE);
            quizFragmentLocation.setVisibility(View.GONE);
            if (slidingLayout != null) {
                slidingLayout.setVisibility(View.GONE);
            }
            // Media is released only when pausing. On unpause, the quiz resumes.
            releaseMediaPlayer();
        } else {
            resumeQuiz(pauseQuizButton);
        }

    }

    /**
     * Removes the pending tick but keeps secondsLeft, so a later startTimerTicks continues the
     * same countdown.
     */
    public void stopTimerTicks() {
        if (timerHandler != null && timerTick != null) {
            timerHandler.removeCallbacks(timerTick);
            timerRunning = false;
        }
    }

    @Override
    protected void onPause() {
        // The running state is saved before releaseTimer clears it, and the timer handler is
        // dropped while the activity is not in the foreground.
        pauseMedia();
        releaseMediaPlayer();
        timerWasRunning = timerRunning;
        releaseTimer();

        super.onPause();
    }

    @Override
    protected void onResume() {
        // The handler is recreated before the ticks restart, since startTimerTicks does nothing
        // while it is null.
        super.onResume();
        if (timerHandler == null) {
            timerHandler = new Handler();
        }
        if (timerWasRunning) {
            timerWasRunning = false;
            startTimerTicks();
        }
        setupButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Switches the music on or off and swaps the button background to match the new state.
     */
    public void toggleMusic() {
        if (musicPlaying) {
            musicPlaying = false;
            releaseMediaPlayer();
            playStopSoundButton
                    .setBackgroundResource(R.drawable.quiz_music_off_btn);
        } else {
            musicPlaying = true;
            playSoundRunnable.run();
            playStopSoundButton
                    .setBackgroundResource(R.drawable.quiz_music_on_btn);
        }
    }

    /**
     * Continues from the current secondsLeft without resetting it, unlike startQuestionTimer. It
     * does not check timerRunning.
     */
    public void startTimerTicks() {
        if (timerHandler != null && timerTick != null) {
            timerHandler.postDelayed(timerTick, 1000);
            timerRunning = true;
        }
    }

    /**
     * Reads the quiz element, finds the views and builds the questions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: readIntentExtras sets the flags and the element, findViews depends on
        // those flags, and initQuiz depends on the views.
        super.onCreate(savedInstanceState);

        readIntentExtras();
        findViews();
        initQuiz();

        if (quizElement.hasReferenceMedia()) {
            setupSlidingPanel();
            showQuestion(0);
        } else {
            if (slidingLayout != null) {
                slidingLayout.setVisibility(View.GONE);
            }
        }

        FlowEngine.getInstance().bindStageButtons(this);
    }


    /**
     * Scores the quiz and hands everything to the "quizDone" flow, then finishes. Example: 4
     * correct of 5 gives 80.0. A start at 10,000 ms submitted at 70,000 ms gives a duration of
     * 60.0 s. With no questions, 0.0/0.0 gives NaN.
     */
    public void submitQuiz() {
        ArrayList<QuestionAnswerHolder> holders = new ArrayList<QuestionAnswerHolder>(
                answerHolders.values());
        scorePercent = (correctCount / totalQuestions) * 100;
        // startTime is overwritten with the duration in seconds, so this method is meant to run
        // once per quiz.
        startTime = (System.currentTimeMillis() - startTime) / 1000;

        FlowEngine.FlowLauncher flowLauncher = FlowEngine.getInstance().newNamedLauncher("quizDone");
        flowLauncher.putSerializable("question_answers_list", holders);
        flowLauncher.storeDouble("quiz_score", scorePercent);
        flowLauncher.storeInt("quiz_referer", reviewType.value());
        flowLauncher.storeString("quiz_activity_class", K12WriteQuizUiActivity.class.getName());
        flowLauncher.storeDouble("quiz_duration", startTime);
        flowLauncher.storeInt("node_id", elementId);
        flowLauncher.storeInt("task_id", taskId);
        flowLauncher.storeBoolean("last_in_unit", lastInUnit);
        flowLauncher.start(this);

        finish();
    }

    /**
     * Creates the indication point markers horizontally.
     */
    protected void buildProgressMarkers() {
        // Markers are evenly spaced across the container width at (i + 1) * width / (n + 1).
        // Example: width 600 and 5 questions gives margins of 100, 200 and so on up to 500. All
        // markers start unmarked, and child i belongs to question i.
        questionContainer.removeAllViews();
        int margin = containerWidth / (numberOfQuestions + 1);
        for (int i = 0; i < numberOfQuestions; i++) {
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            int left = (i + 1) * margin;
            lp1.setMargins(left, 0, 0, 0);
            lp1.gravity = Gravity.CENTER_VERTICAL;

            ImageView bar = new ImageView(this);
            bar.setImageResource(R.drawable.quiz_progress_ic_answer_unmarked);
            bar.setLayoutParams(lp1);

            questionContainer.addView(bar, i);
        }
    }

    /**
     * Receives answers from the question pages, and a null answer from onTimeUp. A per-question
     * timer stops right away. After the configured delay, given in seconds and multiplied by 1000
     * for milliseconds, the next step is chosen from currentIndex as it stands when the delayed
     * runnable runs.
     */
    public void onAnswerSelected(QuizElement.Answer answer) {
        final int delay = getResources().getInteger(
                R.integer.seconds_to_wait_between_screen_transition);
        recordAnswer(answer);
        if (!timedQuiz && questionTimed) {
            stopTimer(true);
        }

        // Delay the transition to the next question or the submission of
        // the quiz.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Example with 5 pages: after index 3, index 4 < 5 moves on. After index 4, index
                // 5 == 5 marks the last question and submits when the quiz is not submittable.
                // Submittable quizzes wait for the send button.
                int index = currentIndex + 1;
                if (index < pageFragments.size()) {
                    updateQuestionNumber();

                    QuizElement.Question nextQuestion = quizElement
                            .getQuizQuestions().get(index);
                    // Timing is re-read for the next question, so each question can switch its own
                    // timer on or off.
                    questionTimed = nextQuestion.isTimed();
                    if (!timedQuiz && questionTimed) {
                        startQuestionTimer();
                        questionTimeLimit = nextQuestion.getTime();
                        secondsLeft = questionTimeLimit;
                    }
                    if (!submittable) {
                        viewPager.setCurrentItem(index);
                    }
                } else if (index == pageFragments.size()) {
                    if (currentIndex <= pageFragments.size()) {
                        markAnswered(currentIndex);
                    }
                    if (!submittable) {
                        submitQuiz();
                    }
                }
            }

        }, delay * 1000);

    }

    /**
     * Handles the starting of timers for the timed quiz, as well as the
     * starting of timers for timed questions.
     */
    public void startQuestionTimer() {
        // The timerRunning guard stops a second tick chain from being posted. A timed quiz resets
        // to the full quiz time; a timed question takes its own limit for currentIndex.
        if (!timerRunning && (timedQuiz || questionTimed) && timerHandler != null
                && timerTick != null) {

            boolean timeLimited = true;
            if (timedQuiz) {
                secondsLeft = quizElement.getTime();
                questionTimeLimit = quizElement.getTime();
            } else if (!questionTimed) {
                timeLimited = false;
            } else {
                questionTimeLimit = quizElement.getQuizQuestions().get(
                        currentIndex).getTime();
                secondsLeft = questionTimeLimit;
            }

            // Music that is already on is restarted when a time-limited timer starts.
            if (musicPlaying && timeLimited) {
                playSoundRunnable.run();
            }

            timerHandler.postDelayed(timerTick, 1000);
            timerRunning = true;
        }
    }

    /**
     * Logic that runs when the timer of the current question or of the timed
     * quiz have reached an end.
     */
    public void onTimeUp() {
        // A timed question counts as skipped and moves forward through onAnswerSelected; a timed
        // quiz is submitted directly.
        if (questionTimed) {
            onAnswerSelected(null);
        } else if (timedQuiz) {
            submitQuiz();
        }
    }

    /**
     * Starts or stops the quiz music.
     */
    @Override
    public void setActive(boolean active) {
        // The collapsed-panel handler calls this only when music is off, so there it always takes
        // the start branch.
        if (active && !musicPlaying) {
            playSoundRunnable.run();
            musicPlaying = true;
        } else {
            releaseMediaPlayer();
            musicPlaying = false;
        }
    }

    @Override
    public void onBackPressed() {
        // An open or anchored panel is collapsed first, and only a later back press leaves the
        // activity.
        if (slidingLayout != null
                && (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingLayout
                    .setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Real drawable widths are known only once the window has focus, so markers are rebuilt on
        // every focus gain using the intrinsic widths of the two backgrounds.
        if (hasFocus) {
            containerWidth = findViewById(R.id.quiz_question_container)
                    .getBackground().getIntrinsicWidth();
            numberWidth = findViewById(R.id.question_number).getBackground()
                    .getIntrinsicWidth();
            buildProgressMarkers();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Also called directly by togglePause; it forces paused to false and shows the content again.
     * The countdown continues from the saved secondsLeft, and the music restarts if it was on.
     */
    public void resumeQuiz(View resume) {
        TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.QuizResume,
                quizTrackingName, Long.valueOf(currentIndex + 1));
        pauseQuizButton.setSelected(paused = false);

        pausedLayout.setVisibility(View.GONE);
        quizFragmentLocation.setVisibility(View.VISIBLE);
        if (slidingLayout != null) {
            slidingLayout.setVisibility(View.VISIBLE);
        }

        startTimerTicks();
        if (musicPlaying) {
            playSoundRunnable.run();
        }
    }
}
