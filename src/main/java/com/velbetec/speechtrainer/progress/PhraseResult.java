package com.velbetec.speechtrainer.progress;

/**
 * One sentence the user spoke in a unit's dialog: the dialog node and the grade it got (0 to 3).
 */
public class PhraseResult {

    public final long sessionId;
    public final int nodeId;
    public final int grade;
    public final int rankLevel;

    public PhraseResult(long sessionId, int nodeId, int grade, int rankLevel) {
        this.sessionId = sessionId;
        this.nodeId = nodeId;
        this.grade = grade;
        this.rankLevel = rankLevel;
    }
}
