/*
 * Quiz intro screen. On each start it works out the one-based unit number and plays the intro
 * sound. It also registers a flow listener that sends a QuizStart analytics event with that number
 * when the "quiz" flow enters a stage. The listener is added in onStart and removed in onStop, so
 * it is active only while the screen is started.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.unit.UnitProgress;

import java.util.Locale;

import lib.core.analytics.events.AnalyticsEvent;
import app.flow.FlowEngine;
import app.flow.FlowListener;

public class SpQuizIntroUiActivity extends SpExerciseActivityBase {

    public static final int ACTIVITY_ID = SpUiActivityBase.allocateRequestCode();
    private String stepNumber;
    /** Tracks the quiz's start while the screen is visible; removed on stop. */
    private FlowListener flowListener;

    @Override
    protected String getScreenName() {
        String unitName = getCategory().getName();
        int unitNumber = getCategory().indexOf(getUnit().unit) + 1;
        return String.format(Locale.US, "%s %d Quiz Intro", unitName, unitNumber);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.quiz_intro;
    }

    @Override
    protected String getLogTag() {
        return "SP_ST QuizIntro";
    }

    @Override
    protected int getActivityId() {
        return ACTIVITY_ID;
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlowEngine.getInstance().removeListener(flowListener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        UnitProgress unit = getUnit();
        int unitNumber = getCategory().indexOf(unit.unit) + 1;
        // The unit number is kept as a string because the tracking call takes the step as text.
        stepNumber = String.valueOf(unitNumber);

        FlowEngine.getInstance().addListener(flowListener = new FlowListener() {
            @Override
            public void onFlowStarted(String id, String stage, String parentStage) {
            }

            @Override
            public void onStageEntered(String id, String stage) {
                // Only stage entries with a non-null stage on the flow with id "quiz" are tracked.
                // Other flows are ignored.
                if (stage != null) {
                    if (id.equals("quiz"))
                        TrainerApplication.getTrackingClient().track(AnalyticsEvent.QuizStart, stepNumber, null);

                }

            }
        });
        playSoundOnce(R.raw.intro);
    }
}
