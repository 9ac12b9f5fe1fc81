package com.velbetec.speechtrainer.sp_new_client.ui.unit_menu;

import java.io.Serializable;

/**
 * How the unit menu and the exercises it opens work together: the extra that names the dialog
 * (branch) an exercise plays, the tile of the double-answer exercise, and the result code with which
 * an exercise returns to the menu (the menu's request code) instead of closing it. The menu makes
 * one when it opens; the exercises take the current one.
 */
public class UnitFlowConfig implements Serializable {

    public static final Companion Companion = new Companion();

    private static UnitFlowConfig current;

    private final int requestCode;

    public UnitFlowConfig(int requestCode) {
        this.requestCode = requestCode;
        current = this;
    }

    public static class Companion {

        private Companion() {
        }

        /** The config of the unit menu opened last (none yet: one whose result code closes nothing). */
        public UnitFlowConfig getInstance() {
            return current != null ? current : new UnitFlowConfig(0);
        }

        public UnitFlowConfig getDefault() {
            return getInstance();
        }
    }

    /** The extra holding the number of the dialog an exercise plays (its tile in the menu). */
    public String branch_extrasKey() {
        return "com.velbetec.speechtrainer.sp.KEY_BRANCH";
    }

    /** The result code with which an exercise returns to the unit menu. */
    public int stayOnUnitMenuScreenFlag() {
        return requestCode;
    }

    /** The menu's tile of the double-answer exercise; the tiles between the preview and it are dialogs. */
    public int doubleAnswerIndex() {
        return 8;
    }

    /** Whether the menu shakes the tile to do next. */
    public boolean isAnimationEnabled() {
        return true;
    }
}
