package com.velbetec.speechtrainer.sp_base.web;

/**
 * Told on the UI thread how a banner request ended.
 */
public interface BannerCallback {

    void onBannerRequestDone();

    void onBannerRequestFailed();
}
