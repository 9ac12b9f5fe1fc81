/*
 * Builds the screen intents for the K12 app. Four of them are handed to a LoginIntentFactory made
 * from the same context, and only the gender-and-age intent is built here, pointing at the K12
 * form activity.
 */
package com.velbetec.speechtrainer.testprep;

import android.content.Context;
import android.content.Intent;

import com.velbetec.speechtrainer.IntentFactory;
import com.velbetec.speechtrainer.login.LoginIntentFactory;
import com.velbetec.speechtrainer.testprep.ui.gender_age_form_after_login.GenderAgeFormActivityK12;

public final class K12IntentFactory implements IntentFactory {

    private final Context context;
    private final LoginIntentFactory intents;

    public K12IntentFactory(Context appContext) {
        this.context = appContext;
        // The delegate gets this factory's context, so delegated intents and the local one are
        // built from the same context.
        this.intents = new LoginIntentFactory(this.context);
    }

    @Override
    public Intent createHomeIntent() {
        return intents.createHomeIntent();
    }

    @Override
    public Intent createUnitIntent() {
        return intents.createUnitIntent();
    }

    @Override
    public Intent createRegisterIntent() {
        return intents.createRegisterIntent();
    }

    @Override
    public Intent createSelectLanguageIntent() {
        return intents.createSelectLanguageIntent();
    }

    @Override
    public Intent createGenderAgeIntent() {
        // An explicit intent with no extras or flags; callers add any they need.
        Intent genderActivity = new Intent(context, GenderAgeFormActivityK12.class);
        return genderActivity;
    }
}
