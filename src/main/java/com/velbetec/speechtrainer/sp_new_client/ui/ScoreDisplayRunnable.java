/*
 * Starts the star-score animation on the UI thread. It shows the result overlay and the
 * empty-stars image, redraws the script list, zeroes the activity's star counters and schedules
 * ScoreStepRunnable after 500 ms, which then reveals the stars and hides the overlay.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.velbetec.speechtrainer.dialog.UiListener;

class ScoreDisplayRunnable implements Runnable {
    final SpDialogScriptUiActivity activity;
    final int starCount;
    final UiListener listener;
    /**
     * Bound to the main looper, so every step posted through it changes views on the UI thread.
     */
    final Handler handler;
    final Runnable stepRunnable;

    ScoreDisplayRunnable( final SpDialogScriptUiActivity activity, final int starCount, final UiListener listener){
        this.activity = activity;
        this.starCount = starCount;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        stepRunnable = new ScoreStepRunnable( this);
    }

    @Override
    public void run (){
        activity.recResultBackground.setVisibility(View.VISIBLE);
        activity.scoreImage0.setVisibility(View.VISIBLE);
        activity.adapter.notifyDataSetChanged();
        activity.scriptList.invalidateViews();

        activity.recResultBackground.setVisibility(View.VISIBLE);
        activity.scoreImage0.setVisibility(View.VISIBLE);
        // The counters live on the activity and are shared with the step runnable; leftovers from
        // an earlier display would end this one early.
        activity.starsShown = 0;
        activity.starsElapsedMs = 0; // reset the stars display ms counter
        handler.postDelayed( stepRunnable, 500);
    }
}
