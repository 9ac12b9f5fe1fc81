package com.velbetec.speechtrainer;

import android.content.Context;

import sdk.common.util.Logger;

/**
 * The default handler of uncaught exceptions: logs the crash, then hands it to the handler that was
 * the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final String packageName;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.packageName = context.getPackageName();
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Logger.error("SP_ST Crash", "Uncaught exception in thread %s of %s", thread.getName(), packageName, error);
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
