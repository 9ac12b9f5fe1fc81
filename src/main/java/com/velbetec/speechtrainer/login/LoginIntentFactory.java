package com.velbetec.speechtrainer.login;

import android.content.Context;
import android.content.Intent;

import com.velbetec.speechtrainer.IntentFactory;
import com.velbetec.speechtrainer.sp_new_client.ui.SpSelectLanguageUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.credentials.SpRegisterUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.user_details_input_after_login.GenderAgeFormAfterLoginActivity;

/**
 * Builds the intents for the screens around login. Every intent uses the context given to the
 * constructor.
 */
public final class LoginIntentFactory implements IntentFactory{

    private final Context context;

    public LoginIntentFactory(Context appContext) {
        this.context = appContext;
    }

    @Override
    public Intent createRegisterIntent() {
        return new Intent(context, SpRegisterUiActivity.class);
    }

    @Override
    public Intent createSelectLanguageIntent() {
        Intent intent = new Intent(context, SpSelectLanguageUiActivity.class);
        int intentFlags = 67108864; // Intent.FLAG_ACTIVITY_CLEAR_TOP
        // setFlags replaces any flags already on the intent rather than adding to them.
        intent.setFlags(intentFlags);
        // Of the intents built here, only this one carries "is_after_login".
        intent.putExtra("is_after_login", true);
        return intent;
    }

    @Override
    public Intent createGenderAgeIntent() {
        return new Intent(context, GenderAgeFormAfterLoginActivity.class);
    }
}
