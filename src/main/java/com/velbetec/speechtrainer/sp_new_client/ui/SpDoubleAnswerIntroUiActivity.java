/*
 * Intro screen shown before a double-answer dialog: it plays the intro sound when started and
 * otherwise only passes data along. When the flow moves on, its callback copies the branch
 * position and unit id from this screen's intent into the next one, so the following exercise sees
 * the same values this screen received.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.content.Intent;
import android.os.Bundle;

import com.velbetec.speechtrainer.sp_new_client.ui.unit_menu.UnitFlowConfig;

import app.flow.FlowEngine;

import java.util.Locale;

public class SpDoubleAnswerIntroUiActivity extends SpExerciseActivityBase {
    private static final int requestCode = allocateRequestCode();

    @Override protected int getRequestCode() { return requestCode; }

    @Override
    protected String getScreenName() {
        final String category = getCategory().getName();
        final int unitIndex = getCategory().indexOf(getUnit().unit) + 1;
        return String.format(Locale.US, "%s %d Double Answer Dialog Intro", category, unitIndex);
    }

    @Override
    protected int getLayoutId() { return R.layout.double_answer_intro; }

    @Override
    protected String getLogTag() { return "SpDoubleAnswerIntroUiActivity"; }

    private String branchExtrasKey = UnitFlowConfig.Companion.getDefault().branch_extrasKey();

    private FlowEngine.FlowCallback intentExtrasHandler = new FlowEngine.FlowCallback() {
        @Override
        public void onFlowStarted(String currentNode, String triggerState, String triggerCommand,
                                  Intent currentIntent, Intent nextIntent) {
            // Missing extras default to -1, and the -1 is passed on unchanged.
            int subExerciseNum = currentIntent.getIntExtra(branchExtrasKey,-1);
            long flashcardId = currentIntent.getLongExtra("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", -1);

            nextIntent.putExtra(branchExtrasKey,subExerciseNum);
            nextIntent.putExtra("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", flashcardId);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        runWithCallback(intentExtrasHandler);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playSoundOnce(R.raw.intro);
    }
}
