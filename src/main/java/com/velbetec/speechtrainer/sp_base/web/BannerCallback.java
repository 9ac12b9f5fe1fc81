package com.velbetec.speechtrainer.sp_base.web;

/**
 * Told on the UI thread how a banner request ended.
 */
public interface BannerCallback {

    default void onBannerRequestDone() {
        onBannersFetched();
    }

    default void onBannerRequestFailed() {
        onBannersFailed();
    }

    /** The name some screens give onBannerRequestDone; a callback implements one of the two. */
    default void onBannersFetched() {
        onBannerRequestDone();
    }

    default void onBannersFailed() {
        onBannerRequestFailed();
    }
}
