package com.velbetec.speechtrainer.sp_new_client.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velbetec.speechtrainer.R;

import sdk.common.util.Logger;

import java.io.IOException;

/**
 * The device's registration with the push service. The id is kept in the preferences "push" and
 * handed to the LMS as the user name of the device.
 */
public class PushRegistrar {

    private static final String TAG = "SP_ST Push";

    private final SharedPreferences preferences;

    public PushRegistrar(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    /** The stored registration id; empty before the first registration. */
    public String getRegistrationId() {
        return preferences.getString("registration_id", "");
    }

    /** The name RegistrationClient calls register by. */
    public String requestRegistrationId(Context context) {
        return register(context);
    }

    /** Registers with the push service and keeps the new id; null when the service can't be reached. */
    public String register(Context context) {
        try {
            String id = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.push_sender_id));
            preferences.edit().putString("registration_id", id).commit();
            Logger.info(TAG, "Registered for push messages");
            return id;
        } catch (IOException e) {
            Logger.warn(TAG, "Push registration failed", e);
            return null;
        }
    }
}
