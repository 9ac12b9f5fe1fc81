package com.velbetec.speechtrainer.progress.state;

/**
 * The states a unit goes through, kept with their time in the user's database (UnitStartEnd.Type).
 */
public enum UnitState {
    STARTED(1),
    FINISHED(2);

    private final int code;

    UnitState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
