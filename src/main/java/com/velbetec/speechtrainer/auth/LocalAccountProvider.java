package com.velbetec.speechtrainer.auth;

import android.content.Context;

/**
 * The account settings of this install, the same for every user of the device.
 */
public class LocalAccountProvider implements AccountProvider {

    private static final int ABOUT_TO_END_OFFSET_MILLIS = 500;

    private final Context context;

    public LocalAccountProvider(Context context) {
        this.context = context;
    }

    @Override
    public int getAboutToEndOffset() {
        return ABOUT_TO_END_OFFSET_MILLIS;
    }
}
