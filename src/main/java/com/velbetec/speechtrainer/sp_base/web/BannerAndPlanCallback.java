package com.velbetec.speechtrainer.sp_base.web;

/**
 * Told on the UI thread how the banner request and then the purchase plan request ended.
 */
public interface BannerAndPlanCallback extends BannerCallback {

    default void onPurchasePlansRequestDone() {
        onPurchasePlansFetched();
    }

    default void onPurchasePlansRequestFailed() {
        onPurchasePlansFailed();
    }

    /** The name some screens give onPurchasePlansRequestDone; a callback implements one of the two. */
    default void onPurchasePlansFetched() {
        onPurchasePlansRequestDone();
    }

    default void onPurchasePlansFailed() {
        onPurchasePlansRequestFailed();
    }
}
