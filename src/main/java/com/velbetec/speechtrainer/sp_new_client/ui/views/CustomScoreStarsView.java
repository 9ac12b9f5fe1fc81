package com.velbetec.speechtrainer.sp_new_client.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a score of 0 to 3 stars: the score is the level of its image (a level-list).
 */
public class CustomScoreStarsView extends ImageView {

    public CustomScoreStarsView(Context context) {
        super(context);
    }

    public CustomScoreStarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScore(int score) {
        setImageLevel(score);
    }
}
