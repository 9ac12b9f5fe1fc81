package com.velbetec.speechtrainer.sp_base.web;

/**
 * Told on the UI thread how the banner request and then the purchase plan request ended.
 */
public interface BannerAndPlanCallback extends BannerCallback {

    void onPurchasePlansRequestDone();

    void onPurchasePlansRequestFailed();
}
