/*
 * Builds the sign-up page of onboarding; OnboardingPage.withTexts stores the title and text ids
 * its view later shows.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.fragments;

import com.velbetec.speechtrainer.R;

/**
 * The onboarding page of sign up.
 */
public class SignUpFragment extends OnboardingPage {

    public static SignUpFragment newInstance() {
        return withTexts(new SignUpFragment(), R.string.onboarding_sign_up_title, R.string.onboarding_sign_up_text);
    }
}
