/*
 * Builds the banner onboarding page by handing a new instance and the banner title and text
 * strings to OnboardingPage's withTexts.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.fragments;

import com.velbetec.speechtrainer.R;

/**
 * The onboarding page of banner.
 */
public class BannerFragment extends OnboardingPage {

    public static BannerFragment newInstance() {
        return withTexts(new BannerFragment(), R.string.onboarding_banner_title, R.string.onboarding_banner_text);
    }
}
