package com.velbetec.speechtrainer;

/**
 * What the user told about themselves and how they signed in, kept on the device.
 */
public interface UserProfileStore {

    /** The user's native language code, or null before one is chosen. */
    String getLanguage();

    void setLanguage(String language);

    void setGender(Gender gender);

    void setAgeGroup(AgeGroup ageGroup);

    /** The name the user is known by: an e-mail, or the guest's name. */
    void setUserName(String userName);

    String getUserName();

    default void setUsername(String userName) {
        setUserName(userName);
    }

    /** The last account signed in with, as getUserName has it. */
    default String getLastUserAccount() {
        return getUserName();
    }

    /** The name shown for the account: the e-mail, or the guest's name; null after a reset. */
    void setUserAlias(String alias);

    /** The path of the user's photo; the file is there once the user has saved one. */
    String getUserPhotoPath();

    /** The photo the profile shows and saves, as getUserPhotoPath. */
    default String getProfilePhotoPath() {
        return getUserPhotoPath();
    }

    /** The photo the shared level shows, as getUserPhotoPath. */
    default String getShareImagePath() {
        return getUserPhotoPath();
    }

    /** Before a new photo is saved; nothing made from the old one is kept. */
    default void onProfilePhotoChanged() {
    }

    /** The login the profile shows: the e-mail, or the guest's name, as getUserName. */
    default String getUserLogin() {
        return getUserName();
    }

    default void setUserLogin(String login) {
        setUserName(login);
    }

    /** The user's e-mail address, as getUserName keeps it (the guest's name for a guest). */
    default String getUserEmail() {
        return getUserName();
    }

    /** Whether the user may be asked to rate the app. */
    default boolean canShowReview() {
        return true;
    }

    /** Records that the user signed in with an account of their own. */
    void notifyLoggedIn();
}
