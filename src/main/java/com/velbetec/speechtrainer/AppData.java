package com.velbetec.speechtrainer;

import android.content.Context;

import com.velbetec.speechtrainer.utils.ConnectionUtils;

/**
 * The app's own data about its install and its user: folders, the user's file and language.
 */
public interface AppData extends UserProfileStore {

    /** The app's private files folder, ending with a separator. */
    String getFilesDirectory();

    /** The user's id with the servers: the name the user is known by. */
    default String getUserId() {
        return getUserName();
    }

    /** The folder that holds "units/<id>/", the units' content: the files folder. */
    default String getDataPath() {
        return getFilesDirectory();
    }

    /** The same folder, as the dialog script names it. */
    default String getServerUrl() {
        return getDataPath();
    }

    /** The same folder, as the reading quiz names it. */
    default String getBaseUrl() {
        return getDataPath();
    }

    /** The file of the signed-in user's own data, deleted when the user is reset. */
    String getUserFilePath();

    void setUserFilePath(String path);

    /** The user's language, or null before one is chosen. */
    String getLanguage();

    void setLanguage(String language);

    /** Notes the user who signed in (setUserName). */
    default void logUser(String userName) {
        setUserName(userName);
    }

    /** The language the dialogs are translated into: the user's language (null: no translation). */
    default String getTranslationLanguage() {
        return getLanguage();
    }

    default void setTranslationLanguage(String language) {
        setLanguage(language);
    }

    /** An id made at the first start of this install. */
    String getInstallId();

    /** A small random number, the tries a download makes before its language is known. */
    default int getRandom() {
        return 1 + TrainerApplication.getRandom().nextInt(3);
    }

    /** Whether the screens play their sounds. */
    boolean isSoundEnabled();

    /** Whether this is a debuggable build, which logs more. */
    boolean isDebugEnabled();

    /** Marks the app's data as loaded for the signed-in user (the splash does after signing in). */
    void setLoaded(boolean loaded);

    /** Whether the app logs its details (a debuggable build). */
    default boolean isEnabled() {
        return isDebugEnabled();
    }

    /** Units can be downloaded while there is a network. */
    default boolean isDownloadAllowed(Context context) {
        return ConnectionUtils.isNetworkAvailable(context);
    }

    /** Whether the catalogue downloads the user's next unit by itself (the setting "auto_download", on unless set). */
    default boolean isAutoDownloadEnabled() {
        return TrainerApplication.getAppSettings().getBoolean("auto_download", true);
    }

    /** The settings a unit is downloaded with: the user's settings. */
    default Object getDownloadOptions() {
        return TrainerApplication.getAppSettings();
    }
}
