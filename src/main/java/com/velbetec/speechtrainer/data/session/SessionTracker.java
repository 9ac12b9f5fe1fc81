package com.velbetec.speechtrainer.data.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Notes a use of the app: each instance stores the time it was made as the last session time
 * (default SharedPreferences, "LAST_SESSION_TIME_KEY").
 */
public class SessionTracker {

    public SessionTracker(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putLong("LAST_SESSION_TIME_KEY", System.currentTimeMillis()).apply();
    }
}
