package com.velbetec.speechtrainer.recognition;

/**
 * One sentence that may be said, with its index among the offered ones.
 */
public class RecognitionItem {

	private final String text;
	private final int index;

	public RecognitionItem(String text, int index) {
		this.text = text;
		this.index = index;
	}

	public String getText() {
		return text;
	}

	public int getIndex() {
		return index;
	}
}
