package com.velbetec.speechtrainer.util;

import android.util.Log;

/**
 * Text forms of exceptions for the log.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    public static String toStackTrace(Throwable error) {
        return Log.getStackTraceString(error);
    }
}
