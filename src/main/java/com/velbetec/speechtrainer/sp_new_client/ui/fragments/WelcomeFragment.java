/*
 * Builds the welcome page of onboarding; OnboardingPage.withTexts stores the title and text ids
 * its view later shows.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.fragments;

import com.velbetec.speechtrainer.R;

/**
 * The onboarding page of welcome.
 */
public class WelcomeFragment extends OnboardingPage {

    public static WelcomeFragment newInstance() {
        return withTexts(new WelcomeFragment(), R.string.onboarding_welcome_title, R.string.onboarding_welcome_text);
    }
}
