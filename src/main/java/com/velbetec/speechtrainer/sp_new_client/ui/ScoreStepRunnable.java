/*
 * Advances the star-score animation by one tick each time it runs, reposting itself through the
 * display's handler until it hides the overlay and tells the listener. Progress is kept in the
 * activity's starsShown and starsElapsedMs fields, which ScoreDisplayRunnable resets before the
 * first tick.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import android.view.View;

import sdk.common.util.Logger;

class ScoreStepRunnable implements Runnable {
    final ScoreDisplayRunnable displayRunnable;

    ScoreStepRunnable( final ScoreDisplayRunnable displayRunnable){
        this.displayRunnable = displayRunnable;
    }

    @Override
    public void run() {
        // amount of msec between stars
        int MS_BETWEEN_STARS = 300;
        // amount of msec to keep the score before removing from screen
        int MS_KEEP_SCORE = 2000;

        displayRunnable.activity.starsShown++;
        // Stars stop at starCount, capped at three. Example with starCount 2: ticks one and two
        // show stars 1 and 2 (elapsed 600 ms), tick three waits the remaining 1400 ms, and tick
        // four hides everything.
        if ((displayRunnable.activity.starsShown > displayRunnable.starCount) || (displayRunnable.activity.starsShown > 3)) {
            if (displayRunnable.activity.starsElapsedMs < MS_KEEP_SCORE) {
                Logger.trace("SP_ST SpDialogScriptUiActivity", "mAnimationCompletionThread: will keep the score for msec: " + (MS_KEEP_SCORE - displayRunnable.activity.starsElapsedMs));
                displayRunnable.handler.postDelayed(displayRunnable.stepRunnable, MS_KEEP_SCORE - displayRunnable.activity.starsElapsedMs);
                // Setting elapsed to the keep time sends the next tick into the hide branch
                // instead of waiting again.
                displayRunnable.activity.starsElapsedMs = MS_KEEP_SCORE; // so no more delays will be made
                return;
            } else {
                displayRunnable.activity.scoreImage3.setVisibility(View.INVISIBLE);
                displayRunnable.activity.scoreImage2.setVisibility(View.INVISIBLE);
                displayRunnable.activity.scoreImage1.setVisibility(View.INVISIBLE);
                displayRunnable.activity.scoreImage0.setVisibility(View.INVISIBLE);
                displayRunnable.activity.recResultBackground.setVisibility(View.INVISIBLE);
                // The listener is called only after all score views are hidden; removing callbacks
                // then drops any step still queued.
                displayRunnable.listener.onUiDone();
                displayRunnable.handler.removeCallbacks(displayRunnable.stepRunnable);
                return;
            }
        } else {
            if (displayRunnable.activity.starsShown == 1) {
                Logger.trace("SP_ST SpDialogScriptUiActivity", "mAnimationCompletionThread: transition_ic_stars_1");
                displayRunnable.activity.scoreImage1.setVisibility(View.VISIBLE);
            } else if (displayRunnable.activity.starsShown == 2) {
                Logger.trace("SP_ST SpDialogScriptUiActivity", "mAnimationCompletionThread: transition_ic_stars_2");
                displayRunnable.activity.scoreImage2.setVisibility(View.VISIBLE);
            } else if (displayRunnable.activity.starsShown == 3) {
                Logger.trace("SP_ST SpDialogScriptUiActivity", "mAnimationCompletionThread: transition_ic_stars_3");
                displayRunnable.activity.scoreImage3.setVisibility(View.VISIBLE);
            } else {
                return;
            }
            // Elapsed time is counted so the keep phase waits only what is left of the 2000 ms
            // after the last star.
            displayRunnable.activity.starsElapsedMs += MS_BETWEEN_STARS;
            displayRunnable.handler.postDelayed(displayRunnable.stepRunnable, MS_BETWEEN_STARS);
        }
    }
}
