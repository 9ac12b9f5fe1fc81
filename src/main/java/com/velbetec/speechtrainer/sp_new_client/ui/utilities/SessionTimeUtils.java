package com.velbetec.speechtrainer.sp_new_client.ui.utilities;

/**
 * Time arithmetic on session times in epoch milliseconds.
 */
public final class SessionTimeUtils {

    private SessionTimeUtils() {
    }

    /** The time the given number of seconds after millis. */
    public static long addTime(long millis, int seconds) {
        return millis + seconds * 1000L;
    }
}
