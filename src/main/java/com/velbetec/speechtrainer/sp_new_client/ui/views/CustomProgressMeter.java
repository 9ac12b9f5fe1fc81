/*
 * Draws bars equal-width bars side by side across the view, filling the first progress of them.
 * Each setter clamps its value and invalidates, so onDraw reads the current pair.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of bars, the first ones filled: how many of a unit's levels are done.
 */
public class CustomProgressMeter extends View {

    private static final int FILLED = 0xFF43A047;
    private static final int EMPTY = 0xFF37474F;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int bars = 1;
    private int progress;

    public CustomProgressMeter(Context context) {
        super(context);
    }

    public CustomProgressMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getBars() {
        return bars;
    }

    public void setBars(int bars) {
        // At least one bar, so the width division in onDraw never divides by zero.
        this.bars = Math.max(1, bars);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /** How many bars are filled, at most all of them. */
    public void setProgress(int progress) {
        // With 5 bars, setProgress(7) keeps 5 and setProgress(-1) keeps 0.
        this.progress = Math.max(0, Math.min(progress, bars));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = getHeight() / 3f;
        // Gaps are a third of the height and the bars share the rest: width 300, height 30, 5 bars
        // give gap 10, bar width (300 - 40) / 5 = 52, lefts at 0, 62, 124.
        float width = (getWidth() - gap * (bars - 1)) / bars;
        for (int i = 0; i < bars; i++) {
            paint.setColor(i < progress ? FILLED : EMPTY);
            float left = i * (width + gap);
            canvas.drawRect(left, 0, left + width, getHeight(), paint);
        }
    }
}
