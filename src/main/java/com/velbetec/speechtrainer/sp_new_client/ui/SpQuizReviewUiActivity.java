/*
 * Shows the result of a finished quiz and records it once. onCreate reads one boolean per question
 * from the intent, counts the correct answers and turns them into a percent. That percent picks
 * the texts, buttons and sound, and a row of dots marks each answer. onResume saves the result and
 * marks the unit passed at 10 percent or more, guarded so a later resume does not save again. It
 * also registers a flow listener, removed in onPause, that counts stage entries and tracks
 * restarts and continues.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.data.QuizResult;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomTextView;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;

import java.util.Locale;

import lib.core.analytics.events.AnalyticsEvent;
import app.flow.FlowEngine;
import app.flow.FlowListener;

public class SpQuizReviewUiActivity extends SpExerciseActivityBase {

    public static final int ACTIVITY_ID = SpUiActivityBase.allocateRequestCode();
    /**
     * One entry per question, true when that answer was right. It comes from the intent extra.
     */
    private boolean[] correctAnswers;
    private ViewGroup questionsContainer;
    private int correctCount = 0;
    private int scorePercent;
    /**
     * Stays at this placeholder until onResume finds a unit id to record under.
     */
    private String unitIdString = "unit_is_null"; //for analytics
    private long unitMetadataId;
    /**
     * Set after the first save so that resumes after a pause do not record the quiz again.
     */
    private boolean quizResultRecorded = false;
    /** Counts and tracks the stages entered from the review while it is shown; removed on pause. */
    private FlowListener flowListener;

    @Override
    protected String getScreenName() {
        String unitName = getCategory().getName();
        int unitNumber = getCategory().indexOf(getUnit().unit) + 1;
        return String.format(Locale.US, "%s %d Quiz Complete", unitName, unitNumber);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.quiz_review_layout;
    }

    @Override
    protected String getLogTag() {
        return "SP_ST QuizReview";
    }

    @Override
    protected int getActivityId() {
        return ACTIVITY_ID;
    }

    private void addProgressDots() {
        int difference = getResources().getDimensionPixelOffset(R.dimen.quiz_dot_diff);
        int initialPadding = getResources().getDimensionPixelOffset(R.dimen.quiz_dot_initial_leap);

        ImageView questionResultImageView;
        FrameLayout.LayoutParams flParams;

        for (int i = 0; i < correctAnswers.length; i++) {
            questionResultImageView = new ImageView(this);
            questionResultImageView.setImageResource(R.drawable.quiz_progress_ic_answer);
            flParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each dot is shifted right by one more step. For example, dot 2 sits at
            // initialPadding + 2 * difference, which lays the dots out in a row.
            flParams.setMargins(initialPadding + (i * difference), 0, 0, 0);
            flParams.gravity = Gravity.CENTER_VERTICAL;
            questionResultImageView.setSelected(correctAnswers[i]); //there is a selector on this view based on the 'selected' state
            questionResultImageView.setLayoutParams(flParams);
            // Inserting at index i places the dots before any children the container already has
            // from the layout.
            questionsContainer.addView(questionResultImageView, i);
        }
    }

    protected void showReview() {
        TextView guideLineView = (CustomTextView) findViewById(R.id.main_review_text);
        TextView reviewTextView = (CustomTextView) findViewById(R.id.secondary_review_text);
        TextView percentsView = (CustomTextView) findViewById(R.id.quiz_score);
        percentsView.setText(scorePercent + "%");
        percentsView.getBackground().setLevel(scorePercent);
        View nextButton = findViewById(R.id.next);
        View tryAgainButton = findViewById(R.id.restart);


        reviewTextView.setVisibility(View.VISIBLE);
        int rawFile;
        // For example, 7 of 10 is 70, which falls in the middle band: can-do-better text, and both
        // buttons shown.
        if (scorePercent < 10) {
            guideLineView.setText(R.string.oops);
            reviewTextView.setText(R.string.try_again);
            reviewTextView.setVisibility(View.VISIBLE);

            // Below 10 percent only try again is offered. This matches the 10 percent threshold
            // recordQuizResult uses to mark the unit passed.
            nextButton.setVisibility(View.GONE);
            tryAgainButton.setVisibility(View.VISIBLE);
            rawFile = R.raw.quiz_bad_job;
        } else if (scorePercent < 80) {
            guideLineView.setText(R.string.congratulations);
            reviewTextView.setText(R.string.listen_review_can_do_better);
            nextButton.setVisibility(View.VISIBLE);
            tryAgainButton.setVisibility(View.VISIBLE);
            rawFile = R.raw.quiz_good_job;
        } else {
            guideLineView.setText(R.string.congratulations);
            reviewTextView.setText(R.string.excellent);
            nextButton.setVisibility(View.VISIBLE);
            tryAgainButton.setVisibility(View.VISIBLE);
            rawFile = R.raw.quiz_good_job;
        }
        playSoundOnce(rawFile);
        addProgressDots();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        correctAnswers = getIntent().getBooleanArrayExtra("KEY_CORRECT_ANSWERS_ARRAY");
        unitMetadataId = getIntent().getLongExtra("unit_metadata_id", -1);
        for (int i = 0; i < correctAnswers.length; i++) {
            if (correctAnswers[i]) {
                correctCount++;
            }
        }

        questionsContainer = (ViewGroup) findViewById(R.id.questions_container);

        // The percent is truncated. For example, 2 of 3 gives 66.66, which becomes 66.
        scorePercent = (int) ((correctCount / (double) correctAnswers.length) * 100);
        showReview();

        FlowEngine.getInstance().bindStageButtons(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        FlowEngine.getInstance().removeListener(flowListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The result is recorded only if a unit is known. It comes from the base class unit when
        // present, otherwise from the intent's metadata id, whose default is -1.
        if (!quizResultRecorded && (getUnit() != null || unitMetadataId > -1)) {
            if (getUnit() != null) {
                unitMetadataId = getUnit().unit.id;
            }
            unitIdString = String.valueOf(unitMetadataId);
            recordQuizResult(correctAnswers, correctCount, unitMetadataId);
            quizResultRecorded = true;
        }

        FlowEngine.getInstance().addListener(flowListener = new FlowListener() {
            @Override
            public void onFlowStarted(String id, String stage, String parentStage) {
            }


            @Override
            public void onStageEntered(String id, String stage) {
                // The counter for this unit increases on every stage entry, even one with a null
                // stage, before anything is tracked.
                TrainerApplication.incrementCounter(unitIdString);
                Long analyticsCounter = (long) TrainerApplication.getCounter(unitIdString);

                if (stage != null) {

                    if (id.equals("quiz")) {
                        TrainerApplication.getTrackingClient().track(AnalyticsEvent.QuizRestart, unitIdString, analyticsCounter);

                    } else if (id.equals("levelComplete"))

                        TrainerApplication.getTrackingClient().track(AnalyticsEvent.QuizContinueAfterQuiz, unitIdString, analyticsCounter);
                }

            }
        });
    }

    private void recordQuizResult(final boolean[] correctAnswers, final int correctCount, final long levelId) {
        // Uses the same truncating percent as onCreate, so the pass check agrees with the screen
        // shown.
        int score = (int) (correctCount * 100 / (double) correctAnswers.length);
        Unit unit = UnitManager.getInstance().getUnit(levelId);
        TrainerApplication.getProgressTracker().saveQuizResult(unit, new QuizResult(levelId, correctAnswers.length, correctCount, System.currentTimeMillis()));
        // Reaching 10 percent marks the unit passed in its category. Lower scores are still saved,
        // but the unit is not marked passed.
        if (score >= 10) {
            TrainerApplication.getProgressTracker().markUnitPassed(getCategory(), unit);
        }

        // recordQuizResult is called from onResume on the UI thread, so runOnUiThread runs the
        // report sending immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TrainerApplication.getLmsConnection().sendReports(getApplicationContext());
            }
        });
    }

}
