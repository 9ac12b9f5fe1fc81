package com.velbetec.speechtrainer;

import android.content.Intent;

/**
 * Builds the intents of the screens the program reaches outside its flows. getMainIntent and
 * getNextScreenIntent are the names most callers use for the home and the select-language intents.
 */
public interface IntentFactory {

    /** The main screen. */
    Intent createHomeIntent();

    /** The screen of the units. */
    Intent createUnitIntent();

    /** Registering a new account. */
    Intent createRegisterIntent();

    /** Choosing the language, the screen after signing in. */
    Intent createSelectLanguageIntent();

    /** Telling gender and age after signing in. */
    Intent createGenderAgeIntent();

    default Intent getMainIntent() {
        return createHomeIntent();
    }

    default Intent getNextScreenIntent() {
        return createSelectLanguageIntent();
    }
}
