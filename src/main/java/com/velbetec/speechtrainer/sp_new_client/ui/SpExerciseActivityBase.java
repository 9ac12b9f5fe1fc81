/*
 * On each resume, sets the layout's title view to the KEY_TITLE intent extra, and leaves it alone
 * when either the extra or the view is absent.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.widget.TextView;


public abstract class SpExerciseActivityBase extends SpUiActivityBase {
    @Override protected void onResume() {
        super.onResume();

        final TextView title = (TextView)findViewById(R.id.title);
        final String titleStr = getIntent().getStringExtra("com.velbetec.speechtrainer.sp.KEY_TITLE");
        if ((titleStr != null) && (title != null)) title.setText(titleStr);
    }
}
