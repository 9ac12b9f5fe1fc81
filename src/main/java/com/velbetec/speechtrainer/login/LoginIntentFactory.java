/*
 * Maps each IntentFactory destination to an explicit intent for one activity, all built with the
 * context given at construction.
 */
package com.velbetec.speechtrainer.login;

import android.content.Context;
import android.content.Intent;

import com.velbetec.speechtrainer.IntentFactory;
import com.velbetec.speechtrainer.sp_new_client.splash_screen.SpMainUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpCategoryCatalogMaterialUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpLanguageSelectionUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.credentials.SpEmailLoginUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.user_details_input_after_login.GenderAgeFormAfterLoginActivity;

public final class LoginIntentFactory implements IntentFactory{

    /**
     * Shared by every intent this factory creates.
     */
    private final Context context;

    public LoginIntentFactory(Context appContext) {
        this.context = appContext;
    }

    @Override
    public Intent createHomeIntent() {
        return new Intent(context, SpMainUiActivity.class);
    }

    @Override
    public Intent createUnitIntent() {
        return new Intent(context, SpCategoryCatalogMaterialUiActivity.class);
    }

    @Override
    public Intent createRegisterIntent() {
        return new Intent(context, SpEmailLoginUiActivity.class);
    }

    @Override
    public Intent createSelectLanguageIntent() {
        // Unlike the other destinations, this one carries launch flags and an extra.
        Intent intent = new Intent(context, SpLanguageSelectionUiActivity.class);
        int intentFlags = 67108864; // Intent.FLAG_ACTIVITY_CLEAR_TOP
        // setFlags replaces any flags already on the intent rather than adding to them.
        intent.setFlags(intentFlags);
        // Sets the is_after_login boolean extra to true for the language screen to read.
        intent.putExtra("is_after_login", true);
        return intent;
    }

    @Override
    public Intent createGenderAgeIntent() {
        return new Intent(context, GenderAgeFormAfterLoginActivity.class);
    }
}
