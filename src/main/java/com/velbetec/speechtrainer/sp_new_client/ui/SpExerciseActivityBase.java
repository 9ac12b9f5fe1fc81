package com.velbetec.speechtrainer.sp_new_client.ui;

import android.widget.TextView;

import com.velbetec.speechtrainer.IdRes;

public abstract class SpExerciseActivityBase extends SpUiActivityBase {
    /**
     * Applies a title passed in the intent after the base class resumes. Layouts without a title
     * view, or intents without the extra, keep the layout's text.
     */
    @Override protected void onResume() {
        super.onResume();

        final TextView title = (TextView)findViewById(IdRes.title);
        final String titleStr = getIntent().getStringExtra("com.velbetec.speechtrainer.sp.KEY_TITLE");
        if ((titleStr != null) && (title != null)) title.setText(titleStr);
    }
}
