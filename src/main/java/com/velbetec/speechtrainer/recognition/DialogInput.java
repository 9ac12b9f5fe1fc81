package com.velbetec.speechtrainer.recognition;

/**
 * The server's answer when none of the offered sentences was said: the user chooses to retry or
 * to skip.
 */
public class DialogInput extends RecognitionItem {

	public DialogInput() {
		super(null, -1);
	}
}
