/*
 * Runs a fill-in-the-words quiz for one CompleteWords element, chosen by task and element ids from
 * the launching intent. onCreate loads the element, binds views and fills the pager: one page per
 * template, or a single conversation page for dialog quizzes. A preview screen covers the quiz
 * until the start button records the start time and, when the quiz or its first template has a
 * time limit, starts a one-second Handler tick. The shared answer listener moves the
 * question-number badge over the progress markers and marks questions that have answers.
 * Submitting, by button or when time runs out, counts correct answers, computes a percentage score
 * and passes the results to FlowEngine before finishing.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.content.Intent;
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

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp_new_client.ui.SpExerciseActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomViewPager;
import com.velbetec.speechtrainer.testprep.entities.ConversationItem;
import com.velbetec.speechtrainer.testprep.entities.enums.QuizReviewType;
import com.velbetec.speechtrainer.testprep.media.AnswerListener;
import com.velbetec.speechtrainer.testprep.media.QuizPagerAdapter;
import com.velbetec.speechtrainer.testprep.ui.details.CompleteWordsQuizFragment2;
import com.velbetec.speechtrainer.testprep.ui.details.QuizConversationFragment;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.activity.TaskUnit;
import com.velbetec.speechtrainer.unit.v4.pojos.CompleteWords;
import com.velbetec.speechtrainer.unit.v4.pojos.Media;
import com.velbetec.speechtrainer.unit.v4.pojos.Option;
import com.velbetec.speechtrainer.unit.v4.pojos.Template;
import com.velbetec.speechtrainer.unit.v4.pojos.TemplateWord;
import com.velbetec.speechtrainer.utils.ConnectionUtils;

import com.velbetec.speechtrainer.testprep.R;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;

import app.flow.FlowEngine;

import java.util.ArrayList;
import java.util.List;

public class K12CompleteWordsQuizUiActivity extends SpExerciseActivityBase {

    private static final String logTag = K12CompleteWordsQuizUiActivity.class.getSimpleName();
    /**
     * Allocated once, when the class loads, and returned by getRequestCode.
     */
    public static final int quizActivityId = SpUiActivityBase.allocateRequestCode();

    private CustomViewPager viewPager;
    private LinearLayout previewScreen;
    private Button pauseQuizButton;
    private Button sendQuizButton;
    private TextView questionNumberView;

    private CompleteWords completeWords;
    private ArrayList<TemplateWord> quizWords;
    /**
     * Zero-based question index. The page listener, the answer listener and startTimer all use it,
     * and it indexes both the progress markers and the templates.
     */
    protected int currentQuestion;
    private int questionCount;
    private int numberWidth;
    private int containerWidth;
    private ViewGroup questionContainer;

    private QuizPagerAdapter pagerAdapter;
    private List<Fragment> fragments;

    private boolean dialogType;
    private ArrayList<ConversationItem> dialogItems;

    /**
     * A double, so the division in submitQuiz is not integer division.
     */
    private double correctCount = 0.;

    private QuizReviewType reviewType;

    /**
     * Holds epoch milliseconds from the start button; submitQuiz overwrites it with the elapsed
     * seconds.
     */
    private double startTime;
    private double score;

    private ImageView timerImage;
    private Button startQuizButton;
    private boolean paused = false;
    private boolean submitEnabled = false;
    private boolean timed;
    private boolean templateTimed;
    private boolean timerRunning;
    private boolean timerWasRunning;
    /**
     * Both times are in seconds, since timerTick runs once per second.
     */
    private int totalTime;
    private int remainingTime;

    private int taskId;
    private int elementId;
    private boolean lastInUnit;

    private TemplateWord currentWord;

    private Handler handler;

    /**
     * The previous word's marker is marked only if that word has an answer, and the badge then
     * moves to the new word. Position is treated as one-based: position 3 gives currentQuestion 2
     * and the badge shows "3".
     */
    private AnswerListener answerListener = new AnswerListener() {
        @Override
        public void onWordSelected(View view, TemplateWord word, int position) {
            view.invalidate();
            if (currentWord != null) {
                updateQuestionNumber(currentWord.hasAnswer());
            }
            currentWord = word;
            currentQuestion = position - 1;
            updateQuestionNumber(false);
        }
    };

    private Unit dataSource;

    /**
     * Counts down once per second and posts itself again. The image level rises from 1 to 26: with
     * totalTime 60 and 45 left, (15/60)*25 = 6.25, truncated to 6, plus 1 gives 7. The tick after
     * reaching 0 takes it to -1, which submits the quiz without posting again, so 60 seconds end
     * about 61 seconds after the start.
     */
    final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            if (timed || templateTimed) {
                remainingTime--;
                if (remainingTime < 0) {
                    remainingTime = totalTime;
                    onTimeUp();
                } else {
                    Logger.debug(logTag, "seconds left for question: " + remainingTime);
                    timerImage.getDrawable().setLevel((int) ((double) (totalTime - remainingTime) / (double) (totalTime) * 25.) + 1);
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * startTimer runs this directly rather than posting it, so the sound starts as soon as the
     * timer starts.
     */
    final Runnable timeUpRunnable = new Runnable() {
        @Override
        public void run() {
            playSound(R.raw.quiz_timer_country_59126, true);
        }
    };

    private String quizKey = "quis_is_null";

    @Override
    protected int getLayoutId() {
        return R.layout.complete_words_quiz_layout;
    }

    @Override
    protected String getLogTag() {
        return logTag;
    }

    @Override
    protected int getRequestCode() {
        return quizActivityId;
    }

    /**
     * Must run before bindViews and setupQuizPager, which read submitEnabled, templateTimed and
     * completeWords. Missing ids default to -1. A quiz-level limit takes precedence; otherwise the
     * first template's setting decides whether the quiz is timed.
     */
    private void loadCompleteWords() {
        // Registered here so that the flow started by submitQuiz carries the element id forward.
        registerFlowCallback(elementIdPropagator);
        taskId = getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID", -1);
        elementId = getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", -1);
        lastInUnit = getIntent().getBooleanExtra("last_in_unit", false);
        // Throws ClassCastException unless the unit data is a TaskUnit and the element is a
        // CompleteWords.
        completeWords = (CompleteWords) ((TaskUnit) getUnitData()).getActivityTask(taskId).getElement(elementId);
        completeWords.init();
        questionCount = completeWords.getQuestionsNumberInQuiz();
        timed = completeWords.isTimed();
        submitEnabled = completeWords.isSubmit();
        if (timed) {
            totalTime = completeWords.getTime();
            remainingTime = totalTime;
            templateTimed = false;
        } else {
            // Throws if the template list is empty.
            Template template = completeWords.getTemplates().get(0);
            templateTimed = template.isTimed();
            if (templateTimed) {
                totalTime = template.getTime();
                remainingTime = totalTime;
            }
        }
        currentQuestion = 0;
    }

    private void bindViews() {
        previewScreen = (LinearLayout) findViewById(R.id.task_preview_screen);
        pauseQuizButton = (Button) findViewById(R.id.pause_quiz);
        sendQuizButton = (Button) findViewById(R.id.send_quiz);
        viewPager = (CustomViewPager) findViewById(R.id.view_pager);
        questionNumberView = (TextView) findViewById(R.id.question_number);
        questionContainer = (ViewGroup) findViewById(R.id.quiz_question_container);
        startQuizButton = (Button) findViewById(R.id.start_quiz_button);
        // Swiping between pages is allowed only when the quiz can be submitted by hand.
        if (submitEnabled) {
            viewPager.setPagingEnabled(true);
        } else {
            viewPager.setPagingEnabled(false);
        }
        timerImage = (ImageView) findViewById(R.id.quiz_timer);
        // With per-template timing, the timer image is stretched over the question-number badge so
        // that it moves with the badge.
        if (templateTimed) {
            RelativeLayout.LayoutParams timerLayoutParams = (RelativeLayout.LayoutParams) timerImage.getLayoutParams();
            timerLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, questionNumberView.getId());
            timerLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, questionNumberView.getId());
            timerLayoutParams.addRule(RelativeLayout.ALIGN_TOP, questionNumberView.getId());
            timerLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, questionNumberView.getId());
            timerLayoutParams.setMargins(0, 0, 0, 0);
            timerImage.setLayoutParams(timerLayoutParams);
        }
    }

    /**
     * Negative positions, and positions that have no marker yet, are ignored.
     */
    private void markAnswered(int position) {
        if (position >= 0) {
            ImageView progress = (ImageView)questionContainer.getChildAt(position);
            if (progress != null) {
                progress.setImageResource(R.drawable.quiz_progress_ic_answer_marked);
            }
        }
    }

    /**
     * Runs on every onResume and replaces the click listeners each time. INVISIBLE keeps the
     * hidden send button's layout space.
     */
    private void setupListeners() {
        final int visibility = submitEnabled ? View.VISIBLE : View.INVISIBLE;
        sendQuizButton.setVisibility(visibility);
        sendQuizButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitQuiz();
            }
        });
        startQuizButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTime = System.currentTimeMillis();
                previewScreen.setVisibility(View.GONE);
                if (timed || templateTimed) {
                    startTimer();
                }
            }
        });
    }

    /**
     * Also sets reviewType, which submitQuiz stores. In the non-dialog case, pages follow template
     * order, so page index equals template index, as startTimer assumes. dataSource must already
     * be set.
     */
    private List<Fragment> createFragments(boolean dialogType) {
        List<Fragment> result = new ArrayList<>();
        long unitId = getUnitData().unit.id;

        // These casts assume that the getters return ArrayList instances.
        ArrayList<Template> templates = (ArrayList<Template>) completeWords.getTemplates();
        ArrayList<Option> options = (ArrayList<Option>) completeWords.getOptions();
        ArrayList<Media> mediaList = (ArrayList<Media>) completeWords.getMedia();

        if (dialogType) {
            reviewType = QuizReviewType.WriteDialog;

            QuizConversationFragment fragment = QuizConversationFragment.newInstance(unitId, templates, options, mediaList);
            fragment.setListener(answerListener);
            result.add(fragment);
        } else {
            reviewType = QuizReviewType.Write;

            for (Template pageTemplate : completeWords.getTemplates()) {
                CompleteWordsQuizFragment2 fragment = CompleteWordsQuizFragment2.newInstance(pageTemplate, mediaList, dataSource.getBasePath());
                fragment.setListener(answerListener);
                result.add(fragment);
            }
        }

        return result;
    }

    /**
     * dataSource is assigned before createFragments, which reads it. The Handler is created only
     * here, so the timer methods do nothing until this has run.
     */
    private void setupQuizPager() {
        dataSource = getUnitData().unit;
        dialogType = completeWords.isDialogType();
        fragments = createFragments(dialogType);
        pagerAdapter = new QuizPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        handler = new Handler();
    }

    /**
     * Cancels the pending tick but keeps remainingTime, so resumeTimer continues from where the
     * countdown stopped.
     */
    public void pauseTimer() {
        if (handler != null && timerTick != null) {
            handler.removeCallbacks(timerTick);
            timerRunning = false;
        }
    }

    /**
     * Unlike startTimer, this neither resets the remaining time nor plays the sound.
     */
    public void resumeTimer() {
        if (handler != null && timerTick != null) {
            handler.postDelayed(timerTick, 1000);
            timerRunning = true;
        }
    }

    /**
     * Turns startTime into elapsed seconds: a start at 10,000 ms and a submit at 95,500 ms give
     * 85.5. The score is correct answers divided by questionCount, times 100, so 7 of 10 gives
     * 70.0. Because the division is on doubles, a questionCount of 0 gives Infinity or NaN instead
     * of throwing.
     */
    public void submitQuiz() {
        startTime = (System.currentTimeMillis() - startTime) / 1000.;

        FlowEngine.FlowLauncher launcher = FlowEngine.getInstance()
                .forEvent("quizDone");

        final String quizDataKey;
        if (dialogType) {
            // Dialog quizzes have exactly one page, the conversation fragment at index 0.
            dialogItems = ((QuizConversationFragment) fragments.get(0)).getConversationItems();
            for (ConversationItem item : dialogItems) {
                correctCount += item.getCorrectAnswersInItem();
            }
            quizDataKey = "dialog_data";
            launcher.putSerializable(quizDataKey, dialogItems);
        } else {
            quizWords = new ArrayList<>();
            for (Fragment page : fragments) {
                // Words are gathered from all pages in page order. Every non-dialog page is a
                // CompleteWordsQuizFragment2, so the cast holds.
                quizWords.addAll(((CompleteWordsQuizFragment2) page).getWords());
            }
            for (TemplateWord templateWord : quizWords) {
                if (templateWord.isCorrect()) correctCount += 1;
            }
            quizDataKey = "quiz_words";
            launcher.putSerializable(quizDataKey, quizWords);
        }

        score = (correctCount / questionCount) * 100;

        // The stored values go to whatever stage the "quizDone" flow opens next.
        launcher.storeDouble("quiz_score", score);
        launcher.storeInt("quiz_referer", reviewType.value());
        launcher.storeString("quiz_activity_class", K12CompleteWordsQuizUiActivity.class.getName());
        launcher.storeDouble("quiz_duration", startTime);
        launcher.storeInt("node_id", elementId);
        launcher.storeInt("task_id", taskId);
        launcher.storeBoolean("last_in_unit", lastInUnit);
        launcher.start(this);

        // The flow is launched first; finish then removes the quiz from the back stack.
        finish();

    }

    // Passes the next element id on to the activity started by the flow.
    private FlowEngine.FlowCallback elementIdPropagator = new FlowEngine.FlowCallback() {
        @Override
        public void onFlowStarted(String stage, String eventName, String nextActivity, Intent previousData, Intent nextDataContainer) {
            int id = previousData.getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", -1);
            // An id of 4 becomes 5 for the next activity. A missing id (-1) leaves the next intent
            // without one.
            if (id != -1) {
                nextDataContainer.putExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", ++id);
            }
        }
    };

    /**
     * Markers are spaced evenly at containerWidth/(questionCount+1). A width of 600 with 5
     * questions gives left margins of 100, 200, 300, 400 and 500. Child index equals question
     * index, which updateQuestionNumber and markAnswered rely on. A questionCount of 0 adds no
     * markers.
     */
    protected void createProgressMarkers() {
        questionContainer.removeAllViews();
        int margin = containerWidth / (questionCount + 1);
        for ( int i = 0; i < questionCount; i++ ) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin * ( i + 1 ), 0, 0, 0);
            lp.gravity = Gravity.CENTER_VERTICAL;
            ImageView progress = new ImageView(this);
            progress.setImageResource(R.drawable.quiz_progress_ic_answer_unmarked);
            progress.setLayoutParams(lp);
            questionContainer.addView(progress, i);
        }
    }

    /**
     * Does nothing if the timer is already running, the quiz is untimed, or the Handler does not
     * exist yet. Otherwise it resets the countdown to the full limit. With per-template timing,
     * the limit comes from the template at currentQuestion. The sound starts at once, and the
     * first tick follows one second later.
     */
    public void startTimer() {
        if (!timerRunning && (timed || templateTimed) && handler != null && timerTick != null) {
            boolean invoke = false;
            if (timed) {
                remainingTime = completeWords.getTime();
                totalTime = completeWords.getTime();
                invoke = true;
            } else if (templateTimed) {
                totalTime = completeWords.getTemplates().get(currentQuestion).getTime();
                remainingTime = totalTime;
                invoke = true;
            }
            if (invoke) {
                timeUpRunnable.run();
            }
            handler.postDelayed(timerTick, 1000);
            timerRunning = true;
        }
    }

    /**
     * Submits the answers given so far.
     */
    public void onTimeUp() {
        submitQuiz();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Data is loaded before the views, because bindViews reads submitEnabled and
        // templateTimed.
        super.onCreate(savedInstanceState);
        loadCompleteWords();
        bindViews();
        setupQuizPager();
        FlowEngine.getInstance().bindStageButtons(this);
    }

    @Override
    protected void onPause() {
        // The timer is cancelled but its level is kept. onResume restarts it if it was running.
        timerWasRunning = timerRunning;
        // Besides cancelling the tick, this releases the media player, which stops the timer
        // sound.
        stopTimer(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupListeners();
        if (timerWasRunning) {
            timerWasRunning = false;
            // Continues from the remaining time instead of restarting the countdown.
            resumeTimer();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Widths come from the background drawables' intrinsic sizes once the window has
            // focus. Markers are built the first time only, so later focus changes keep their marks.
            containerWidth = findViewById(R.id.quiz_question_container).getBackground().getIntrinsicWidth();
            numberWidth = findViewById(R.id.question_number).getBackground().getIntrinsicWidth();
            if (questionContainer.getChildCount() == 0)
                createProgressMarkers();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Toggles paused and mirrors it in the button's selected state. Only the pause branch touches
     * the timer. The tracked value is the one-based question number.
     */
    public void pauseQuiz(View view) {
        pauseQuizButton.setSelected(paused = !paused);
        if (paused) {
            pauseTimer();
            TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.QuizPause, quizKey, (long)currentQuestion + 1);
        } else {
            TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.QuizResume, quizKey, (long)currentQuestion + 1);
        }
    }

    /**
     * Forces the unpaused state and posts the tick again.
     */
    public void resumeQuiz(View view) {
        TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.QuizResume, quizKey, (long)currentQuestion + 1);
        pauseQuizButton.setSelected(paused = false);
        resumeTimer();
    }

    /**
     * Shows the one-based number and centres the badge over the current marker: a marker at 200
     * with a 40-pixel badge gives a left margin of 180. The marker for currentQuestion must
     * already exist. The top margin is a dp integer resource converted to pixels.
     */
    private void updateQuestionNumber(boolean shouldMarkAnswer) {
        if (currentQuestion >= 0) {
            questionNumberView.setText(String.valueOf(currentQuestion + 1));
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) questionNumberView.getLayoutParams();
            int top = (int) ConnectionUtils.convertDpToPixel(getResources(),
                    getResources().getInteger(R.integer.quiz_number_margin_top));
            FrameLayout.LayoutParams progressLayoutParams = (FrameLayout.LayoutParams) questionContainer.getChildAt(currentQuestion).getLayoutParams();
            lp.setMargins(progressLayoutParams.leftMargin - numberWidth / 2, top, 0, 0);
            questionNumberView.setLayoutParams(lp);
            if (shouldMarkAnswer) {
                markAnswered(currentQuestion);
            }
        }
    }

    /**
     * Cancels the pending tick and releases the media player. With hide set, the timer image
     * returns to its starting level of 1.
     */
    private void stopTimer(boolean hide) {
        if (handler != null && handler != null) {
            handler.removeCallbacks(timerTick);
            releaseMediaPlayer();
            timerRunning = false;
            if (hide) {
                timerImage.setImageLevel(1);
            }
        }
    }

    /**
     * Keeps currentQuestion equal to the selected page, which startTimer uses to pick a template's
     * time limit.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int currentPage) {
            currentQuestion = currentPage;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
    };
}
