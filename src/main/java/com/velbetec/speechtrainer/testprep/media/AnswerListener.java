/*
 * Callback for a tapped template word, with its view and its position.
 */
package com.velbetec.speechtrainer.testprep.media;

import android.view.View;

import com.velbetec.speechtrainer.unit.v4.pojos.TemplateWord;

public interface AnswerListener {
    void onWordSelected(View view, TemplateWord answer, int viewPosition);
}
