package com.velbetec.speechtrainer;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake while background work runs: each acquire hands out a token, a partial
 * wake lock, which the matching release lets go. acquireKeepAlive and releaseKeepAlive are the
 * same pair under the names the database helper uses.
 */
public final class OriginOfLifeService {

    private static final String TAG = "speechtrainer:keepalive";

    private OriginOfLifeService() {
    }

    public static Object acquire(Context context) {
        PowerManager power = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        lock.setReferenceCounted(false);
        lock.acquire();
        return lock;
    }

    public static void release(Context context, Object token) {
        if (token instanceof PowerManager.WakeLock) {
            ((PowerManager.WakeLock) token).release();
        }
    }

    public static Object acquireKeepAlive(Context context) {
        return acquire(context);
    }

    public static void releaseKeepAlive(Context context, Object token) {
        release(context, token);
    }
}
