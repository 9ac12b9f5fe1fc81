package com.velbetec.speechtrainer.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.velbetec.speechtrainer.database.keys.UserDataKey;

/**
 * The app's settings, one process-wide instance kept in the SharedPreferences file "user_settings".
 * Every value is stored as text, so a value put in one form reads back in any other. The several
 * getter and setter names of the callers are one pair of methods.
 */
public class UserSettings {

    private static UserSettings instance;

    private final SharedPreferences preferences;

    private UserSettings(Context context) {
        preferences = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        instance = new UserSettings(context.getApplicationContext());
    }

    public static synchronized UserSettings getInstance() {
        return instance;
    }

    /** The stored value, or null when none is stored. */
    public String get(UserDataKey key) {
        return preferences.getString(key.name(), null);
    }

    public String getValue(UserDataKey key) {
        return get(key);
    }

    public String getSetting(UserDataKey key) {
        return get(key);
    }

    public String getString(UserDataKey key) {
        return get(key);
    }

    public Long getLong(UserDataKey key) {
        String value = get(key);
        return value == null ? null : Long.valueOf(value);
    }

    public boolean getBoolean(UserDataKey key, boolean defaultValue) {
        return getBoolean(key.name(), defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = preferences.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void put(UserDataKey key, String value) {
        preferences.edit().putString(key.name(), value).commit();
    }

    public void putString(UserDataKey key, String value) {
        put(key, value);
    }

    public void putSetting(UserDataKey key, String value) {
        put(key, value);
    }

    public void putLong(UserDataKey key, long value) {
        put(key, String.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putString(key, String.valueOf(value)).commit();
    }

    /** Removes the value; true when one was stored. */
    public boolean remove(UserDataKey key) {
        boolean stored = preferences.contains(key.name());
        preferences.edit().remove(key.name()).commit();
        return stored;
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
