package com.velbetec.speechtrainer.auth;

/**
 * Gives the settings of the account the app runs for.
 */
public interface AccountProvider {

    /** How long before its end a video counts as about to end, in milliseconds. */
    int getAboutToEndOffset();
}
