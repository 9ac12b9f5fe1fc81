package com.velbetec.speechtrainer.sp_new_client.ui.fragments;

import com.velbetec.speechtrainer.R;

/**
 * The first onboarding page: what the full course offers; for a signed-in user, whose session is
 * being opened behind it, a welcome back.
 */
public class PurchaseFragment extends OnboardingPage {

    public static PurchaseFragment newInstance(boolean isConnected) {
        return withTexts(new PurchaseFragment(), R.string.onboarding_purchase_title,
                isConnected ? R.string.onboarding_purchase_connected_text : R.string.onboarding_purchase_text);
    }
}
