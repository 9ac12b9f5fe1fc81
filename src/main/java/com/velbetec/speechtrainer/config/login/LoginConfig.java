package com.velbetec.speechtrainer.config.login;

import android.util.Patterns;

import com.velbetec.speechtrainer.R;

/**
 * The sign-in forms' rules: what an e-mail address is, and the credentials a form may be prefilled
 * with (DEFAULTS: none; prefill is off).
 */
public final class LoginConfig {

    public static final LoginDefaults DEFAULTS =
            new LoginDefaults(R.string.login_default_email, R.string.login_default_password, false);

    private LoginConfig() {
    }

    /** Whether the text is an e-mail address. */
    public static boolean isValidEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /** The string resources of the credentials a form is prefilled with, when prefill is on. */
    public static final class LoginDefaults {
        private final int emailResId;
        private final int passwordResId;
        private final boolean prefill;

        public LoginDefaults(int emailResId, int passwordResId, boolean prefill) {
            this.emailResId = emailResId;
            this.passwordResId = passwordResId;
            this.prefill = prefill;
        }

        public int getEmailResId() {
            return emailResId;
        }

        public int getUsernameResId() {
            return emailResId;
        }

        public int getPasswordResId() {
            return passwordResId;
        }

        public boolean isPrefillEnabled() {
            return prefill;
        }

        public boolean isEnabled() {
            return prefill;
        }
    }
}
