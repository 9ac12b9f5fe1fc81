/*
 * Each getter reads one key of "app_data" and falls back to a default when the key is absent. Each
 * setter writes with commit, so the value is on disk before the call returns. The user's file and
 * photo paths default to names in the files folder, sound defaults to on, and the language and
 * user name default to null. isDebugEnabled reads the app's manifest flag instead of a stored
 * value.
 */
package com.velbetec.speechtrainer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.UUID;

/**
 * AppData kept on this device, in the SharedPreferences file "app_data". Without a path of its
 * own, the user's file is "user" in the files folder.
 */
public class LocalAppData implements AppData {

    private final Context context;
    private final SharedPreferences preferences;

    public LocalAppData(Context context) {
        // The application context is kept so that an activity passed in is not held for the
        // object's whole life.
        this.context = context.getApplicationContext();
        this.preferences = context.getSharedPreferences("app_data", Context.MODE_PRIVATE);
    }

    @Override
    public String getFilesDirectory() {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    @Override
    public String getUserFilePath() {
        return preferences.getString("user_file_path", getFilesDirectory() + "user");
    }

    @Override
    public void setUserFilePath(String path) {
        preferences.edit().putString("user_file_path", path).commit();
        // Clearing with null makes getUserFilePath fall back to the files folder plus "user".
        if (path == null) {
            preferences.edit().remove("user_file_path").commit();
        }
    }

    @Override
    public String getLanguage() {
        return preferences.getString("language", null);
    }

    @Override
    public void setLanguage(String language) {
        preferences.edit().putString("language", language).commit();
    }

    @Override
    public synchronized String getInstallId() {
        String id = preferences.getString("install_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("install_id", id).commit();
        }
        return id;
    }

    @Override
    public boolean isSoundEnabled() {
        return preferences.getBoolean("sound_enabled", true);
    }

    @Override
    public boolean isDebugEnabled() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void setLoaded(boolean loaded) {
        preferences.edit().putBoolean("loaded", loaded).commit();
    }

    @Override
    public void setGender(Gender gender) {
        // Stored as the constant's name, such as "FEMALE"; a null gender throws
        // NullPointerException.
        preferences.edit().putString("gender", gender.name()).commit();
    }

    @Override
    public void setAgeGroup(AgeGroup ageGroup) {
        preferences.edit().putString("age_group", ageGroup.name()).commit();
    }

    @Override
    public void setUserName(String userName) {
        preferences.edit().putString("user_name", userName).commit();
    }

    @Override
    public String getUserName() {
        return preferences.getString("user_name", null);
    }

    @Override
    public void setUserAlias(String alias) {
        // The alias shares the "user_name" key, so it replaces what getUserName returns, and null
        // removes it.
        preferences.edit().putString("user_name", alias).commit();
    }

    @Override
    public String getUserPhotoPath() {
        return preferences.getString("user_photo_path", getFilesDirectory() + "user_photo.png");
    }

    @Override
    public void notifyLoggedIn() {
        preferences.edit().putBoolean("logged_in", true).commit();
    }
}
