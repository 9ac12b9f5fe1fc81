package com.velbetec.speechtrainer.sp_new_client.ui.credentials;

import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;

/**
 * Base class for all activities that are part of the initial credentials check.
 */
public abstract class BeforeLoggedInActivity extends SpUiActivityBase {

    /**
     * Final, so no credentials screen can turn the session check back on.
     */
    @Override
    protected final boolean isSessionCheckEnabled() {
        return false;
    }

}
