/*
 * Declares what a dialog exercise driver offers: starting a unit over a range of sentences from a
 * media source with step and UI listeners, scheduling UI callbacks (delayed, repeated, per node,
 * or cancelled), turning recognized input into an Outcome, and controls for recording, muting,
 * stopping and releasing.
 */
package com.velbetec.speechtrainer.dialog;

import com.velbetec.speechtrainer.recognition.DialogInput;
import com.velbetec.speechtrainer.recognition.RecognitionResult;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.Sentence;

public interface ExerciseController {
	static public enum Outcome {
		CANCELLED, SKIPPED, RETRY,
	};

	boolean isFinished();

	Outcome getOutcome();

	void startUnit(MediaSource source, Sentence[] tree,
			int startIndex, int endIndex, StepListener controller,
			UiListener controller2);

	void runAfter(int msDelay, UiListener callback);

	void runWithCallback(UiListener callback);

	void runEvery(int msDelay, UiListener callback);

	void runAll(DialogNodeUserSide[] nodes, UiListener callback);

	Outcome resolve(DialogInput input);

	void stop();

	void cancelCallback(UiListener callback);

	void setRecording(boolean on);
	
	
	void setExercise(RecognitionResult exercise);

	boolean isActive();

	public void post(Runnable r);
	
	void release();
	
	void setMuted(boolean muted);
}
