package com.velbetec.speechtrainer.unit;

/**
 * The result of one spoken turn: the device turn, the user option said and its score (0 to 3).
 */
public class ScoredSentence {

    public final DialogNodeDeviceSide deviceNode;
    public final DialogNodeUserSide userNode;
    public final int score;
    public final Object details;
    public final boolean skipped;

    public ScoredSentence(DialogNodeDeviceSide deviceNode, DialogNodeUserSide userNode, int score,
                          Object details, boolean skipped) {
        this.deviceNode = deviceNode;
        this.userNode = userNode;
        this.score = score;
        this.details = details;
        this.skipped = skipped;
    }

    /** The name of the recording of this turn. */
    public String getFileName() {
        return "sentence_" + userNode.nodeId + ".wav";
    }
}
