/*
 * Runs one quiz of a task unit: it reads the quiz element named by intent extras, builds one pager
 * page per question and, for questions with media, a media fragment shown in a sliding drawer.
 * Answers are kept per question index in answerHolders, and the correct count is recomputed from
 * them on every answer. A Handler ticking once a second counts down either the whole quiz or the
 * current question, and when time runs out it advances or ends the quiz. finishQuiz passes the
 * answers, score, duration and task ids to the flow engine's "quizDone" launcher and closes the
 * activity. Progress markers are drawn on the first window focus, because their spacing comes from
 * drawable sizes that are read there.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import com.velbetec.speechtrainer.testprep.ui.details.QuizAnswerHost;
import com.velbetec.speechtrainer.testprep.ui.details.QuizMediaFragment;
import com.velbetec.speechtrainer.testprep.ui.details.ReadingQuizTextFragment;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.activity.TaskUnit;
import com.velbetec.speechtrainer.unit.media.ContentType;
import com.velbetec.speechtrainer.unit.media.MediaType;
import com.velbetec.speechtrainer.unit.v4.pojos.QuizElement;
import com.velbetec.speechtrainer.utils.ConnectionUtils;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;

import app.flow.FlowEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class K12ReadingQuizUiActivity extends SpExerciseActivityBase implements Toggleable, QuizAnswerHost {

    /**
     * Allocated once, when the class is initialised, from the base class's shared counter.
     */
    public static final int REQUEST_CODE = SpUiActivityBase.allocateRequestCode();
    private Handler questionHandler;
    private Runnable questionRunnable;
    private Runnable mediaRunnable;
    private Handler mediaHandler;
    private Button startQuizButton;
    private Button playStopSoundButton;
    private boolean soundEnabled = true;
    private LinearLayout taskPreviewScreen;
    protected List<QuizElement.Question> questions;
    protected Map<Integer, QuestionAnswerHolder> answerHolders;

    protected int currentIndex;
    /**
     * The count, total and score are doubles, so the score in finishQuiz is a floating-point
     * division.
     */
    private double correctCount;
    private double totalQuestions;
    private double scorePercent;
    /**
     * Holds the start time in milliseconds until finishQuiz replaces it with the elapsed time in
     * seconds.
     */
    private double startTime;
    private ViewGroup quizPausedView;
    private Button pauseQuizButton;
    private Button sendQuizButton;
    private boolean paused = false;
    private boolean pausable;
    private boolean submittable;
    private QuizElement quizElement;
    private TextView questionNumberView;
    private ViewGroup questionContainer;
    /**
     * The three channels come from integer resources and are scaled by the drawer's slide offset
     * to tint the panel.
     */
    private int redChannel;
    private int greenChannel;
    private int blueChannel;
    private CustomViewPager viewPager;
    private int questionContainerWidth;
    private int questionNumberWidth;
    private SlidingUpPanelLayout slidingLayout;
    private Fragment currentFragment;
    private LinearLayout slidingPanel;
    private ImageView drawerHandle;
    private QuizPagerAdapter pagerAdapter;
    private List<Fragment> questionFragments;
    private QuizReviewType reviewType = QuizReviewType.None;
    private Unit unit;
    /**
     * Keyed by question index; only indexes whose question got a media fragment have an entry.
     */
    private Map<Integer, Fragment> mediaFragments;
    private String quizLabel = "quis_is_null";
    private ImageView timerView;
    private Handler timerHandler;
    private boolean timerRunning;
    /**
     * Both times are in seconds, because each timer tick is posted 1000 ms apart and takes one
     * from remainingTime.
     */
    private int totalTime;
    private int remainingTime;
    private boolean timedQuiz;
    private boolean timedQuestion;
    private int nodeId;
    private int taskId;
    private boolean lastInUnit;
    /**
     * Set in onPause when a countdown was active, so that onResume restarts it.
     */
    private boolean timerPausedInBackground;
    private boolean progressMarkersDrawn;

    /**
     * Builds pages for indexes 0 to numberOfQuestions-1 and fills answerHolders and mediaFragments
     * under the same index. TEXT content gives a reading page, IMAGE content gives an image page,
     * and any other type adds no page, so the returned list can be shorter than the count.
     * reviewType ends up matching the content type. answerHolders and mediaFragments must already
     * exist before this runs.
     */
    private List<Fragment> createFragments(int numberOfQuestions, List<QuizElement.Question> questionsElements) {

        List<Fragment> fragments = new ArrayList<>();

        ContentType type = this.quizElement.getType();
        QuizMediaFragment quizMediaFragment = null;
        boolean disableMediaSound = false;

        for (int i = 0; i < numberOfQuestions; i++) {

            // The id given to every holder and fragment is the current unit's id.
            final long studentId = getCurrentUnit().unit.id;
            QuizElement.Question q = questionsElements.get(i);
            quizMediaFragment = null;
            // Answers are shuffled before the holder and page are built, so both see the same
            // order.
            q.shuffleAnswers();
            final QuestionAnswerHolder qHolder = new QuestionAnswerHolder(q, studentId);
            answerHolders.put(i, qHolder);
            // Quizzes that cannot be submitted get read-only pages and are advanced by code in
            // onAnswerSelected.
            boolean readOnly = !this.submittable;

            Fragment fragment;

            if (type.equals(ContentType.TEXT)) {

                if (q.hasMedia() && q.hasMediaType(MediaType.IMAGE)) {
                    // disableMediaSound is set only here and keeps its value across loop passes.
                    // For example, if question 0 has an image without a reference property, a
                    // later question with media but no image still gets no media fragment, until
                    // another image question with a reference property resets the flag.
                    disableMediaSound = !q.getMediaByType(MediaType.IMAGE).hasReferenceProperty();
                }

                this.reviewType = QuizReviewType.ReadText;
                fragment = ReadingQuizTextFragment.newInstance(studentId, q, readOnly);

                fragments.add(fragment);

            } else if (type.equals(ContentType.IMAGE)) {

                this.reviewType = QuizReviewType.ListenImage;
                fragment = ListenImageQuizFragment.newInstance(studentId, q, this.unit.getBasePath(), readOnly);

                fragments.add(fragment);

            }

            if (q.hasMedia() && !disableMediaSound) {

                /** Question has media element, create a relative fragment and add it to media list */
                quizMediaFragment = QuizMediaFragment.newInstance(studentId, q, this.unit, true);
                // Playback events come back to this activity through setActive.
                quizMediaFragment.setPlaybackListener(this);

            }

            if (quizMediaFragment != null) {

                /** Add the media fragment to the media list. */
                this.mediaFragments.put(i, quizMediaFragment);

            }

        }

        return fragments;

    }

    /**
     * Swaps the drawer's fragment in R.id.quiz_data_fragment. The fragment shown before is removed
     * first, and currentFragment records the new one so the next call can remove it. Each swap is
     * added to the back stack without a name.
     */
    private void showFragment(Fragment fragment) {

        String ktag = null;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (this.currentFragment != null) {

            ft.remove(this.currentFragment);

        }

        ft.add(R.id.quiz_data_fragment, fragment);
        ft.addToBackStack(ktag);
        this.currentFragment = fragment;

        ft.commit();

    }

    /**
     * Must run after bindViews, because it sets the adapter on viewPager. unit is assigned before
     * createFragments because image pages need its base path. The two runnables are posted by the
     * page listener, so they run after currentIndex has moved to the new page.
     */
    private void initQuiz() {

        //Create handlers for question number and media updates
        this.questionHandler = new Handler();
        this.mediaHandler = new Handler();

        this.questionRunnable = new Runnable() {
            @Override
            public void run() {
                updateQuestionNumber();
            }
        };

        this.mediaRunnable = new Runnable() {
            @Override
            public void run() {
                showQuestion(currentIndex);
            }
        };

        //Keeps the media fragments and their indexes
        this.mediaFragments = new HashMap<Integer, Fragment>();

        //Initialize answer holders for questions and quiz info
        List<QuizElement.Question> questions = this.quizElement.getQuizQuestions();
        this.questions = questions;
        this.answerHolders = new HashMap<Integer, QuestionAnswerHolder>();

        //Get the current unit in the flow
        this.unit = this.getCurrentUnit().unit;

        this.questionFragments = this.createFragments(this.quizElement.getNumberOfQuestions(), questions);

        //Initialize view pager with question fragments
        this.pagerAdapter = new QuizPagerAdapter(this.getSupportFragmentManager(), this.questionFragments);

        //Set adapter and page listener
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(this.pageChangeListener);
        // A limit equal to the page count keeps every question page retained, so pages do not lose
        // their selections when the user moves between them.
        this.viewPager.setOffscreenPageLimit(this.questionFragments.size());

        this.scorePercent = 0;
        this.correctCount = 0;
        // The score uses the size of the question list, while the pages are built from
        // getNumberOfQuestions.
        this.totalQuestions = questions.size();

        this.redChannel = getResources().getInteger(R.integer.open_drawer_red_channel);
        this.greenChannel = getResources().getInteger(R.integer.open_drawer_green_channel);
        this.blueChannel = getResources().getInteger(R.integer.open_drawer_blue_channel);

        timerRunning = false;
        // The timer handler exists only after this point; before that, startTimer, pauseTimer and
        // resumeTimer do nothing.
        timerHandler = new Handler();

    }

    /**
     * Child views of questionContainer are the markers added by drawProgressMarkers at the same
     * index. A negative index, or an index with no marker yet, changes nothing.
     */
    private void markAnswer(int questionNumber) {

        if (questionNumber < 0) {

            return;

        }
        ImageView imageView = (ImageView) this.questionContainer.getChildAt(questionNumber);
        if (imageView != null) {
            imageView.setImageResource(R.drawable.quiz_progress_ic_answer_marked);
        }

    }

    /**
     * Both ids default to -1 when an extra is missing. If the whole quiz is timed, per-question
     * timing is turned off. Otherwise, whether questions are timed is decided here only from the
     * first question, and onAnswerSelected rechecks it for each later question.
     */
    private void loadQuizElement() {

        this.taskId = this.getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID", -1);
        this.nodeId = this.getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", -1);
        this.lastInUnit = this.getIntent().getBooleanExtra("last_in_unit", false);

        QuizElement qElement = (QuizElement) ((TaskUnit) getCurrentUnit()).getActivityTask(taskId).getElement(nodeId);
        this.quizElement = qElement;

        //Grab quiz properties
        this.pausable = qElement.isPausable();
        this.submittable = qElement.isSubmittable();
        this.timedQuiz = qElement.isTimed();

        if (this.timedQuiz) {
            this.totalTime = qElement.getTime();
            this.remainingTime = totalTime;
            this.timedQuestion = false;
        } else {
            QuizElement.Question question = qElement.getQuizQuestions().get(0);
            this.timedQuestion = question.isTimed();
            if (this.timedQuestion) {
                this.totalTime = question.getTime();
                this.remainingTime = this.totalTime;
            }
        }

        qElement.init();
    }

    /**
     * Index 0 and any index with a media fragment show the drawer: a hidden drawer is collapsed
     * and the fragment is swapped in. Index 0 without media leaves the drawer untouched, while any
     * later index without media hides the drawer and makes it unclickable.
     */
    private void showQuestion(int newQuestionIndex) {

        QuizElement.Question question = this.questions.get(newQuestionIndex);
        Fragment fragment = this.mediaFragments.get(newQuestionIndex);

        // Each question with media swaps in its media fragment. Later indexes hide the drawer when
        // they have no media.
        if (newQuestionIndex == 0 || fragment != null) {

            if (question.hasMedia() && fragment != null) {
                if (this.slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                    this.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                slidingLayout.setClickable(true);
                showFragment(fragment);

            }

        } else {

            if (fragment == null) {
                this.slidingLayout.setClickable(false);
                this.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }

        }
    }

    private void bindViews() {

        this.taskPreviewScreen = (LinearLayout) findViewById(R.id.task_preview_screen);
        this.startQuizButton = (Button) findViewById(R.id.start_quiz_button);
        this.playStopSoundButton = (Button) this.findViewById(R.id.play_stop_sound);
        this.pauseQuizButton = (Button) this.findViewById(R.id.pause_quiz);
        this.sendQuizButton = (Button) this.findViewById(R.id.send_quiz);
        this.quizPausedView = (ViewGroup) this.findViewById(R.id.quiz_paused);
        this.viewPager = (CustomViewPager) this.findViewById(R.id.view_pager);
        this.questionNumberView = (TextView) this.findViewById(R.id.question_number);
        this.questionContainer = (ViewGroup) this.findViewById(R.id.quiz_question_container);
        this.slidingPanel = (LinearLayout) findViewById(R.id.sliding_panel);
        this.drawerHandle = (ImageView) findViewById(R.id.drawer_handle);

        // Swiping is allowed only for submittable quizzes. Other quizzes move between pages only
        // through setCurrentItem in onAnswerSelected.
        if (this.submittable) {

            this.viewPager.setPagingEnabled(true);

        } else {

            this.viewPager.setPagingEnabled(false);

        }

        this.timerView = (ImageView) findViewById(R.id.quiz_timer);

        // For per-question timing, the timer view is aligned to all four edges of the question
        // number, so it overlays the number and moves with it.
        if (this.timedQuestion) {

            RelativeLayout.LayoutParams timerParams = (RelativeLayout.LayoutParams) this.timerView.getLayoutParams();
            timerParams.addRule(RelativeLayout.ALIGN_LEFT, this.questionNumberView.getId());
            timerParams.addRule(RelativeLayout.ALIGN_RIGHT, this.questionNumberView.getId());
            timerParams.addRule(RelativeLayout.ALIGN_TOP, this.questionNumberView.getId());
            timerParams.addRule(RelativeLayout.ALIGN_BOTTOM, this.questionNumberView.getId());
            timerParams.setMargins(0, 0, 0, 0);
            this.timerView.setLayoutParams(timerParams);

        }

    }

    private void setupSlidingPanel() {

        this.slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // An anchor point of 1 means an anchored panel opens fully.
        this.slidingLayout.setAnchorPoint(1f);

        this.slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                // The tint fades in with the slide. For example, at offset 0.5 with a red channel
                // of 200, alpha is 127 and red is 100; at offset 0 the colour is fully
                // transparent.
                final int alpha = (int) (255f * Float.valueOf(slideOffset));
                final int color = Color.argb(
                        alpha,
                        (int) (Float.valueOf(redChannel) * slideOffset),
                        (int) (Float.valueOf(greenChannel) * slideOffset),
                        (int) (Float.valueOf(blueChannel) * slideOffset)
                );

                // The colour change is posted to the main looper rather than applied inside the
                // slide callback.
                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        slidingPanel.setBackgroundColor(color);

                    }
                });

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                switch (newState) {
                    case EXPANDED:

                        drawerHandle.setImageResource(R.drawable.quiz_drawer_down_arrow);

                        break;
                    case COLLAPSED:
                        drawerHandle.setImageResource(R.drawable.quiz_drawer_up_arrow);
                        // Collapsing the drawer stops the current question's media. If background
                        // sound was turned off, it is then turned back on through setActive.
                        stopMediaFragment();

                        if (!soundEnabled) {

                            setActive(true);

                        }

                        break;
                    default:
                        break;
                }

            }
        });

    }

    /**
     * Called from onResume, so the listeners are set again on every resume. Hidden buttons are
     * INVISIBLE, which keeps their layout space.
     */
    private void setupButtons() {

        //Pause button
        int pauseState = this.pausable ? View.VISIBLE : View.INVISIBLE;
        this.pauseQuizButton.setVisibility(pauseState);
        this.pauseQuizButton.setEnabled(this.pausable);
        this.pauseQuizButton.setClickable(this.pausable);
        if (this.pausable) {
            this.pauseQuizButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    togglePause();
                }
            });
        }

        //Send button
        int sendState = this.submittable ? View.VISIBLE : View.INVISIBLE;
        this.sendQuizButton.setVisibility(sendState);
        this.sendQuizButton.setEnabled(this.submittable);
        this.sendQuizButton.setClickable(this.submittable);
        if (this.submittable) {
            this.sendQuizButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishQuiz();
                }
            });

        }

        //Toggle sound button
        playStopSoundButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSound();
            }
        });

        //Start quiz
        startQuizButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Remember when the quiz started to report its duration
                startTime = System.currentTimeMillis();

                if ((timedQuiz || timedQuestion) && !timerRunning) {
                    startTimer();
                }

                updateQuestionNumber();
                taskPreviewScreen.setVisibility(View.GONE);
                // Starts the background sound through playSoundRunnable, which does not check
                // soundEnabled.
                playSoundRunnable.run();

            }
        });

    }

    /**
     * Looks up the media fragment by currentIndex, so it has to run before currentIndex changes.
     * Entries that are not QuizMediaFragment are ignored.
     */
    private void stopMediaFragment() {

        Fragment fragment = this.mediaFragments.get(this.currentIndex);

        if (fragment != null && fragment instanceof QuizMediaFragment) {

            QuizMediaFragment quizFragment = (QuizMediaFragment) fragment;
            quizFragment.stopPlayback();

        }

    }

    /**
     * Requires a holder for currentIndex and a marker child at that index, which is why it returns
     * early for a negative index. It shows the 1-based number, centres it on the marker, and marks
     * the marker when the question has an answer.
     */
    private void updateQuestionNumber() {

        if (this.currentIndex < 0) {

            return;

        }

        int toMark = 0;

        QuestionAnswerHolder holder = this.answerHolders.get(this.currentIndex);
        if (holder.getUserAnswer() != null) {
            toMark = 1;
        }

        this.questionNumberView.setText(String.valueOf(this.currentIndex + 1));

        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) this.questionNumberView.getLayoutParams();
        int topMargin = getResources().getInteger(R.integer.quiz_number_margin_top);
        int actualMargin = (int) ConnectionUtils.DimensionUtils.dpToPx(this.getResources(), topMargin);
        int nextQuestionMarkerLeft = ((FrameLayout.LayoutParams)
                this.questionContainer.getChildAt(this.currentIndex).getLayoutParams()).leftMargin;

        // Centres the number over its marker. For example, a marker margin of 300 px and a number
        // 40 px wide give a left margin of 280.
        int correctedLeftMargin = nextQuestionMarkerLeft - this.questionNumberWidth / 2;
        params.setMargins(correctedLeftMargin, actualMargin, 0, 0);
        this.questionNumberView.setLayoutParams(params);

        if (toMark == 1) {

            this.markAnswer(this.currentIndex);

        }

    }

    @Override
    protected String getLogTag() {
        return "SP_ST Quiz";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.read_quiz_layout;
    }

    @Override
    protected int getRequestCode() {
        return REQUEST_CODE;
    }

    /**
     * Removes any pending tick, so no onTimeUp follows.
     */
    public void stopTimer() {

        if (this.timerHandler != null) {

            this.timerHandler.removeCallbacks(this.timerTask);
            // With the handler set to null, startTimer, pauseTimer and resumeTimer do nothing for
            // the rest of this instance.
            this.timerHandler = null;
            this.timerRunning = false;

        }

    }

    public void togglePause() {

        this.stopMediaFragment();
        // The assignment flips paused, and the button's selected state shows the new value.
        this.pauseQuizButton.setSelected(this.paused = !this.paused);

        if (this.paused) {
            this.pauseTimer();
            // Analytics report the question as 1-based.
            TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.QuizPause, this.quizLabel, Long.valueOf(this.currentIndex + 1));
            this.quizPausedView.setVisibility(View.VISIBLE);
            this.slidingLayout.setVisibility(View.GONE);
            this.releaseMediaPlayer();
        } else {
            // Leaving pause resumes the quiz, as the paused view does.
            this.resumeQuiz(this.pauseQuizButton);
        }

    }

    /**
     * Only removes the pending tick; remainingTime is left as it is, so resumeTimer carries on
     * from the same second.
     */
    public void pauseTimer() {
        if (this.timerHandler != null && this.timerTask != null) {
            this.timerHandler.removeCallbacks(this.timerTask);
            this.timerRunning = false;
        }
    }

    public void toggleSound() {

        if (this.soundEnabled) {
            this.soundEnabled = false;
            this.releaseMediaPlayer();
            this.playStopSoundButton.setBackgroundResource(R.drawable.quiz_music_off_btn);
        } else {
            this.soundEnabled = true;
            this.playSoundRunnable.run();
            this.playStopSoundButton.setBackgroundResource(R.drawable.quiz_music_on_btn);
        }

    }

    /**
     * Unlike startTimer, this does not reset remainingTime, and the next tick comes one second
     * later.
     */
    public void resumeTimer() {
        if (this.timerHandler != null && this.timerTask != null) {
            this.timerHandler.postDelayed(this.timerTask, 1000);
            this.timerRunning = true;
        }
    }

    public void resumeQuiz(View v) {

        this.resumeTimer();
        TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.QuizResume, this.quizLabel, Long.valueOf(this.currentIndex + 1));
        this.pauseQuizButton.setSelected(this.paused = false);
        this.quizPausedView.setVisibility(View.GONE);
        this.slidingLayout.setVisibility(View.VISIBLE);
        if (this.soundEnabled) {
            this.playSoundRunnable.run();
        }

    }

    /**
     * The score is the percentage of correct answers. For example, 3 correct out of 4 questions
     * gives 75.0. The timer is stopped before the launcher starts, so no tick fires while the next
     * screen opens. The answer list follows the map's iteration order.
     */
    public void finishQuiz() {

        ArrayList<QuestionAnswerHolder> answers = new ArrayList<>(this.answerHolders.values());
        this.scorePercent = (this.correctCount / this.totalQuestions) * 100;
        this.stopTimer();
        // Elapsed seconds, including any fractional part, since the start button was pressed.
        this.startTime = (System.currentTimeMillis() - this.startTime) / 1000;
        FlowEngine.FlowLauncher newLauncher = FlowEngine.getInstance().getLauncher("quizDone");
        newLauncher.putList("question_answers_list", answers);
        newLauncher.putDouble("quiz_score", this.scorePercent);
        newLauncher.putInt("quiz_referer", this.reviewType.value());
        newLauncher.putString("quiz_activity_class", K12ReadingQuizUiActivity.class.getName());
        newLauncher.putDouble("quiz_duration", this.startTime);
        newLauncher.putInt("node_id", this.nodeId);
        newLauncher.putInt("task_id", this.taskId);
        newLauncher.putBoolean("last_in_unit", this.lastInUnit);
        newLauncher.start(this);
        this.finish();

    }

    final Runnable playSoundRunnable = new Runnable() {
        @Override
        public void run() {
            // Plays the quiz_bg raw resource through the base class's playSound.
            playSound(R.raw.quiz_bg, true);
        }
    };

    /**
     * Each tick takes one second off. When the count drops below zero, it resets to totalTime,
     * clears timerRunning, calls onTimeUp and does not post again. Otherwise it updates the timer
     * drawable and posts itself again one second later.
     */
    final Runnable timerTask = new Runnable() {
        @Override
        public void run() {

            if (timedQuiz || timedQuestion) {

                --remainingTime;

                if (remainingTime < 0) {

                    timerRunning = false;
                    remainingTime = totalTime;
                    onTimeUp();

                } else {

                    Logger.debug("SP_ST Quiz", "seconds left for question: " + remainingTime);

                    K12ReadingQuizUiActivity activity = K12ReadingQuizUiActivity.this;

                    if (activity != null) {

                        // The level grows with the elapsed fraction on a 1 to 26 scale. For
                        // example, with a total of 20 and 15 seconds left, the value is 5/20 × 25
                        // = 6.25, which gives level 7.
                        double l = ((double) (activity.totalTime - activity.remainingTime) / (double) activity.totalTime) * 25;
                        int level = (int) l + 1;
                        timerView.getDrawable().setLevel(level);

                    }

                    timerHandler.postDelayed(this, 1000);

                }

            }
        }
    };

    /**
     * Places one unmarked marker per question, evenly spaced across the container's bitmap width.
     * For example, a width of 500 and 4 questions give a step of 100 (integer division) and
     * markers at 100, 200, 300 and 400. Each marker is inserted at its question index, which
     * markAnswer and updateQuestionNumber rely on.
     */
    protected void drawProgressMarkers() {

        //Number of markers to draw
        int remainingQuestions = (int) this.totalQuestions;

        //Spread the markers evenly over the container width
        int nextQuestionPoint = this.questionContainerWidth / (remainingQuestions + 1);
        int nextQuestionMarkerLeft = nextQuestionPoint;

        for (int numberOfQuestions = 0; numberOfQuestions < (int) this.totalQuestions; numberOfQuestions++) {

            //Create params
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            //Set margins
            params.setMargins(nextQuestionMarkerLeft, 0, 0, 0);
            params.gravity = Gravity.CENTER_VERTICAL;

            //Adjust next point
            nextQuestionMarkerLeft += nextQuestionPoint;

            //Create marker and add to view
            ImageView marker = new ImageView(this);
            marker.setImageResource(R.drawable.quiz_progress_ic_answer_unmarked);
            marker.setLayoutParams(params);
            this.questionContainer.addView(marker, numberOfQuestions);

        }

    }

    /**
     * Records the answer at once. For quizzes without an overall time limit, the move to the next
     * question is delayed by the resource's number of seconds. A quiz timed as a whole never
     * advances here; the user swipes, or the quiz ends when time runs out.
     */
    public void onAnswerSelected(QuizElement.Answer answer) {

        final int secondsToWaitBetweenQuestions = getResources().getInteger(R.integer.seconds_to_wait_between_screen_transition);

        this.recordAnswer(answer);

        if (!this.timedQuiz) {
            //Run task after given number of seconds
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // The next index is read when the delayed task runs, not when the answer was
                    // chosen.
                    int index = currentIndex;
                    int nextIndex = ++index;
                    int count = questionFragments.size();

                    if (nextIndex < count) {

                        // Called while currentIndex still points at the answered question, so its
                        // marker gets marked.
                        updateQuestionNumber();
                        List<QuizElement.Question> questions = quizElement.getQuizQuestions();
                        final QuizElement.Question q = questions.get(nextIndex);

                        timedQuestion = q.isTimed();

                        if (!timedQuiz && timedQuestion) {

                            // startTimer does nothing while a tick is pending. When it does start,
                            // it takes the time from the question at currentIndex.
                            remainingTime = q.getTime();
                            startTimer();
                            totalTime = q.getTime();
                            remainingTime = totalTime;

                        }

                        // Only read-only quizzes are paged forward and finished automatically.
                        // Submittable quizzes wait for a swipe or for the send button.
                        if (!submittable) {

                            viewPager.setCurrentItem(nextIndex);
                            startTimer();

                        }

                    } else if (nextIndex == count) {

                        // After the last question, its marker is marked.
                        if (currentIndex <= questionFragments.size()) markAnswer(currentIndex);

                        if (!submittable) finishQuiz();

                    }

                }
            }, secondsToWaitBetweenQuestions * 1000);
        }

    }

    /**
     * Does nothing while a tick is pending, when neither timing mode is on, or before initQuiz has
     * created the handler. A whole-quiz timer restarts from the quiz's full time. A per-question
     * timer uses the question at currentIndex. The first tick runs one second later.
     */
    public void startTimer() {

        if (!this.timerRunning && (timedQuiz || timedQuestion)) {

            if (this.timerHandler != null && this.timerTask != null) {
                boolean running = false;

                if (timedQuiz) {

                    remainingTime = this.quizElement.getTime();
                    this.totalTime = this.quizElement.getTime();
                    running = true;

                } else if (timedQuestion) {

                    List<QuizElement.Question> questions = this.quizElement.getQuizQuestions();
                    QuizElement.Question q = questions.get(this.currentIndex);
                    this.totalTime = q.getTime();
                    this.remainingTime = this.totalTime;
                    running = true;

                }

                if (this.soundEnabled && running) {

                    this.playSoundRunnable.run();

                }

                this.timerHandler.postDelayed(this.timerTask, 1000);
                this.timerRunning = true;

            }

        }

    }

    /**
     * A null answer, which a timeout passes in, is ignored. The correct count is rebuilt from
     * every holder, so changing an answer never counts twice. For example, answering question 2
     * correctly after questions 0 and 1 were also correct gives 3.
     */
    public void recordAnswer(QuizElement.Answer answer) {

        //check if this content needs to be stored

        if (answer != null) {

            QuestionAnswerHolder holder = this.answerHolders.get(this.currentIndex);
            holder.setUserAnswer(answer);
            this.answerHolders.put(this.currentIndex, holder);
            this.correctCount = 0;

            for (Integer i : this.answerHolders.keySet()) {

                QuestionAnswerHolder h = this.answerHolders.get(i);
                if (h.isUserCorrect()) this.correctCount++;

            }

        }

    }

    /**
     * Per-question timing takes precedence: a timeout moves on with no answer recorded. A
     * whole-quiz timeout ends the quiz.
     */
    public void onTimeUp() {

        if (timedQuestion) {

            this.onAnswerSelected((QuizElement.Answer) null);

        } else if (timedQuiz) {

            this.finishQuiz();

        }

    }

    /**
     * Callback from the media fragments. A true value while sound is off turns the background back
     * on. Any other call, including true while sound is already on, releases the player and marks
     * sound as off.
     */
    @Override
    public void setActive(boolean isActive) {

        if (isActive && !this.soundEnabled) {

            this.playSoundRunnable.run();
            this.soundEnabled = true;

        } else {

            this.releaseMediaPlayer();
            this.soundEnabled = false;

        }

    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

            // Runs before currentIndex moves, so it refreshes and marks the page being left. The
            // posted runnables then run with the new index to move the number and swap the media.
            updateQuestionNumber();
            currentIndex = position;

            questionHandler.post(questionRunnable);
            mediaHandler.post(mediaRunnable);

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus) {

            // Assumes the container's background is a BitmapDrawable; its bitmap width sets the
            // marker spacing.
            BitmapDrawable questionContainerDrawable = (BitmapDrawable) this.questionContainer.getBackground();
            this.questionContainerWidth = questionContainerDrawable.getBitmap().getWidth();
            this.questionNumberWidth = this.findViewById(R.id.question_number).getBackground().getIntrinsicWidth();
            // Markers are drawn the first time the window gains focus; the number is refreshed each time.
            if (!this.progressMarkersDrawn) {
                this.drawProgressMarkers();
                this.progressMarkersDrawn = true;
            }
            this.updateQuestionNumber();

        }

        super.onWindowFocusChanged(hasFocus);

    }

    @Override
    public void onBackPressed() {

        // A drawer that is open or anchored is collapsed instead of leaving the activity.
        if ((this.slidingLayout != null && this.slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) ||
                this.slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
            this.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * The order matters. The quiz element sets the flags that bindViews reads, initQuiz needs the
     * bound pager, and showQuestion(0) needs the sliding layout from setupSlidingPanel. Buttons
     * are set up in onResume instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //retrieve the quiz element from the activity task
        this.loadQuizElement();

        //Load and init views
        this.bindViews();

        //init quiz variables
        this.initQuiz();

        //setup sliding panel
        this.setupSlidingPanel();

        //show the first question
        this.showQuestion(0);

        //Register this activity with the flow engine
        FlowEngine.getInstance().register(this);

    }

    @Override
    protected void onResume() {

        super.onResume();
        this.setupButtons();
        // The countdown resumes only if it was ticking when the activity paused.
        if (this.timerPausedInBackground) {
            this.timerPausedInBackground = false;
            this.resumeTimer();
        }

    }

    @Override
    protected void onStart() {

        super.onStart();

    }

    @Override
    protected void onPause() {

        this.stopMediaFragment();
        this.releaseMediaPlayer();
        // Read before pauseTimer, which clears timerRunning; in the other order, onResume would
        // never restart the countdown.
        this.timerPausedInBackground = this.timerRunning;
        this.pauseTimer();
        super.onPause();

    }

}
