/*
 * Combines UI, step and recognizer listener roles for one scored unit, adding retry, skip and
 * preparation controls.
 */
package com.velbetec.speechtrainer.dialog;

import com.velbetec.speechtrainer.recognition.Recognizer;
import com.velbetec.speechtrainer.unit.ScoredSentence;

/**
 *  An event listener interface for exercise units. 
 */
public interface ExerciseSession extends UiListener, StepListener, Recognizer.Listener {
	public ScoredSentence getUnit();
	boolean isComplete();
	boolean canRetry();

	public void skip();
	public void prepare();
}
