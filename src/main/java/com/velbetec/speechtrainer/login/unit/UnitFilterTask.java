package com.velbetec.speechtrainer.login.unit;

import com.velbetec.speechtrainer.audio.AudioLevelMeter;
import com.velbetec.speechtrainer.dialog.DialogStepManager;
import com.velbetec.speechtrainer.dialog.ExerciseController;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.UnitProgress;

/**
 * Dialog step that can narrow each device node's user options down to a single option, chosen from
 * filterIndex.
 */
public class UnitFilterTask extends DialogStepManager {

    private Integer filterIndex;

    public UnitFilterTask(UnitProgress unit, Integer filterIndex, ExerciseController ui,
            AudioLevelMeter capture, DialogNodeDeviceSide dialog,
            String sessionBasePath, int totalSteps, int step) {
        super(unit, ui, capture, dialog, sessionBasePath, totalSteps, step);
        this.filterIndex = filterIndex;
    }

    @Override
    protected DialogNodeUserSide[] loadSteps(DialogNodeDeviceSide device) {

        // a filter index of 8 keeps all user options
        if(filterIndex == null || filterIndex == 8){
            return device.userOptions;
        }

        DialogNodeUserSide[] userOptions = device.userOptions;

        // An empty option array is returned as is. Otherwise exactly one option is kept, and
        // filterIndex 0 always picks the first.
        if(userOptions.length > 0){
            // picks the option by the bit of (filterIndex - 1) at position height - 1
            int idx = filterIndex == 0 ? 0 : ((filterIndex - 1) >>> viewHeight-1) & 1;
            idx = Math.min(idx, userOptions.length - 1);
            // Example: filterIndex 5 and height 3 give (4 >>> 2) & 1 = 1, the second option. Since
            // idx can be 1, a node with a single option keeps that option.
            userOptions = new DialogNodeUserSide[]{device.userOptions[idx]};
        }

        return userOptions;
    }
}
