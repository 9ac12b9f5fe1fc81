/*
 * Tells a step blocked in runOnUi that the UI operation has finished.
 */
package com.velbetec.speechtrainer.dialog;

public interface UiListener  {

	void onUiDone();
}
