package com.velbetec.speechtrainer.data;

/**
 * The result of one run of a unit's quiz: how many of its questions were answered right.
 */
public class QuizResult {

    public final long unitId;
    public final int totalCount;
    public final int correctCount;
    public final long timeMillis;

    public QuizResult(long unitId, int totalCount, int correctCount, long timeMillis) {
        this.unitId = unitId;
        this.totalCount = totalCount;
        this.correctCount = correctCount;
        this.timeMillis = timeMillis;
    }
}
