package com.velbetec.speechtrainer.unit;

/**
 * One subtitle: the unit string shown, who speaks it and when, in milliseconds from the start.
 */
public class Sentence {

    public final int stringId;
    public final int speakerIndex;
    public final int time;

    public Sentence(int stringId, int speakerIndex, int time) {
        this.stringId = stringId;
        this.speakerIndex = speakerIndex;
        this.time = time;
    }
}
