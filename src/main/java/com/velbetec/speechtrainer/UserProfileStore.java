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

    /** The path of the user's photo, or null when there is none. */
    String getUserPhotoPath();

    /** Records that the user signed in with an account of their own. */
    void notifyLoggedIn();
}
