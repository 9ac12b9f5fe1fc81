package com.velbetec.speechtrainer.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Helpers around connections: the state of the network, and exceptions told for the log.
 */
public final class ConnectionUtils {

    private ConnectionUtils() {
    }

    /** The exception's class and message, then its stack trace. */
    public static String describe(Throwable error) {
        return error + "\n" + getStackTrace(error);
    }

    public static String getStackTrace(Throwable error) {
        return Log.getStackTraceString(error);
    }

    /** Whether a network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
