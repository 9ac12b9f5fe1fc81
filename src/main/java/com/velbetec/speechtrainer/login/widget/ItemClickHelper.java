package com.velbetec.speechtrainer.login.widget;

import android.os.SystemClock;
import android.view.View;

import lib.core.util.function.ViewPredicate;

/**
 * Click handling for list rows: a single tap runs one listener, a quick series of taps (the count
 * given, each within TAP_INTERVAL_MS of the one before) runs the other instead of the last tap's
 * single listener. The predicate is checked when the row is tapped, so a row answers only while it
 * passes it.
 */
public class ItemClickHelper {

    /** The longest pause between two taps of one series. */
    public static final long TAP_INTERVAL_MS = 500;

    public static final Companion Companion = new Companion();

    public static class Companion {

        private Companion() {
        }

        public void attachClickListeners(View view, final ViewPredicate<View> predicate, final int tapCount,
                                         final View.OnClickListener onTaps, final View.OnClickListener onClick) {
            view.setOnClickListener(new View.OnClickListener() {
                private int taps;
                private long lastTap;

                @Override
                public void onClick(View v) {
                    if (!predicate.apply(v)) {
                        return;
                    }
                    long now = SystemClock.uptimeMillis();
                    taps = now - lastTap <= TAP_INTERVAL_MS ? taps + 1 : 1;
                    lastTap = now;
                    if (taps >= tapCount) {
                        taps = 0;
                        onTaps.onClick(v);
                    } else {
                        onClick.onClick(v);
                    }
                }
            });
        }

        public void bindClickListeners(View view, ViewPredicate<View> predicate, int tapCount,
                                       View.OnClickListener onTaps, View.OnClickListener onClick) {
            attachClickListeners(view, predicate, tapCount, onTaps, onClick);
        }
    }
}
