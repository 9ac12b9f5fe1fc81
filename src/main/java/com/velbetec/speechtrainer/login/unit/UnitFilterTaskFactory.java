/*
 * Builds each dialog step as a UnitFilterTask that carries an optional filter index; the
 * two-argument constructor passes null, which makes every step keep all user options.
 */
package com.velbetec.speechtrainer.login.unit;

import com.velbetec.speechtrainer.dialog.DialogFlowManager;
import com.velbetec.speechtrainer.dialog.DialogStepManager;
import com.velbetec.speechtrainer.dialog.ExerciseController;
import com.velbetec.speechtrainer.playback.PlaybackHolder;

public class UnitFilterTaskFactory extends DialogFlowManager {

    private final Integer filterIndex;

    public UnitFilterTaskFactory(ExerciseController ui, long unitId) {
        this(ui, unitId, null);
    }

    public UnitFilterTaskFactory(ExerciseController ui, long unitId, Integer filterIndex) {
        super(ui, unitId);
        this.filterIndex = filterIndex;
    }

    @Override
    protected DialogStepManager createStep(int totalSteps, int index) {
        // Reads the current node and base path from PlaybackHolder's static state, and passes the
        // inherited totalSteps and stepIndex fields rather than the method's arguments.
        return new UnitFilterTask(session, filterIndex, ui, capture,
                PlaybackHolder.currentNode, PlaybackHolder.current.getBasePath(),
                this.totalSteps, this.stepIndex);
    }
}
