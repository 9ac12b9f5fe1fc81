/*
 * Reports to a step when its media playback completes or is cancelled.
 */
package com.velbetec.speechtrainer.dialog;

public interface StepListener {
	
	void onCompleted();

	void onCancelled();

}
