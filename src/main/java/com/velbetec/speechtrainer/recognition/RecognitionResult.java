package com.velbetec.speechtrainer.recognition;

/**
 * The sentence the server recognized, its score from 0 to 3 stars, and per word of it whether it
 * was said right.
 */
public class RecognitionResult extends RecognitionItem {

	private final int score;
	private final boolean[] details;

	public RecognitionResult(String text, int index, int score, boolean[] details) {
		super(text, index);
		this.score = score;
		this.details = details;
	}

	public int getScore() {
		return score;
	}

	public boolean[] getDetails() {
		return details;
	}
}
