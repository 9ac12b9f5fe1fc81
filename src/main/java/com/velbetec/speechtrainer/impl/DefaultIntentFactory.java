package com.velbetec.speechtrainer.impl;

import android.content.Intent;

import com.velbetec.speechtrainer.IntentFactory;
import com.velbetec.speechtrainer.TrainerApplication;

/**
 * The intents of SP's screens outside its flows, as login.LoginIntentFactory builds those around
 * signing in.
 */
public class DefaultIntentFactory implements IntentFactory {

    private static final String SCREENS = "com.velbetec.speechtrainer.sp_new_client.";

    private final TrainerApplication application;

    public DefaultIntentFactory(TrainerApplication application) {
        this.application = application;
    }

    private Intent screen(String name) {
        return new Intent().setClassName(application, SCREENS + name);
    }

    @Override
    public Intent createHomeIntent() {
        return screen("splash_screen.SpMainUiActivity");
    }

    @Override
    public Intent createUnitIntent() {
        return screen("ui.SpCategoryCatalogMaterialUiActivity");
    }

    @Override
    public Intent createRegisterIntent() {
        return screen("ui.credentials.SpEmailLoginUiActivity");
    }

    @Override
    public Intent createSelectLanguageIntent() {
        Intent intent = screen("ui.SpLanguageSelectionUiActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("is_after_login", true);
        return intent;
    }

    @Override
    public Intent createGenderAgeIntent() {
        return screen("ui.user_details_input_after_login.GenderAgeFormAfterLoginActivity");
    }
}
