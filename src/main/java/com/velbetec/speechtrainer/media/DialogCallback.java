/*
 * Single-method callback that is handed a Dialog through onDialogReady.
 */
package com.velbetec.speechtrainer.media;

import android.app.Dialog;

public interface DialogCallback {
	void onDialogReady(Dialog dialog);
}
