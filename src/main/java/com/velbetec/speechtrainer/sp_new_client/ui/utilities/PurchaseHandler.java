package com.velbetec.speechtrainer.sp_new_client.ui.utilities;

import android.app.Activity;
import android.widget.Toast;

import com.velbetec.payments.PurchaseFlow;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;

import lib.core.analytics.events.AnalyticsEvent;

import sdk.common.util.Logger;
import sdk.core.catalog.model.CatalogItem;

/**
 * Ends a purchase made from a shop screen. A paid purchase, when asked, closes the
 * screen; what it opens comes with the user's licence from the LMS. One that is not paid leaves
 * everything as it was and says so.
 */
public class PurchaseHandler implements PurchaseFlow {

    private final Activity activity;
    private final boolean finishOnPurchase;

    public PurchaseHandler(Activity activity, CatalogItem item) {
        this(activity, item, false);
    }

    public PurchaseHandler(Activity activity, CatalogItem item, boolean finishOnPurchase) {
        this.activity = activity;
        this.finishOnPurchase = finishOnPurchase;
    }

    /** Buys the item, after the user confirms where the app asks for it. */
    public static void buy(final Activity activity, final CatalogItem item, final PurchaseFlow flow) {
        if (TrainerApplication.getApplicationHelper().isConfirmationRequired(activity)) {
            DialogUtils.show(activity, activity.getString(R.string.buy_confirmation_title),
                    activity.getString(R.string.buy_confirmation_text, item.title), -2, new DialogUtils.DialogButtonListener() {
                        @Override
                        public void onButtonClick(int which) {
                            if (which == 1) {
                                purchase(activity, item, flow);
                            }
                        }
                    });
        } else {
            purchase(activity, item, flow);
        }
    }

    private static void purchase(Activity activity, CatalogItem item, PurchaseFlow flow) {
        TrainerApplication.getApplicationHelper().purchase(item, activity, flow);
        TrainerApplication.getTrackingClient().trackPurchaseAction(AnalyticsEvent.PurchaseActionSelectContent, item.title, item.price.longValue());
    }

    @Override
    public void onPurchaseCompleted(String productId) {
        Logger.info("SP_SHOP", "purchase of %s completed", productId);
        if (finishOnPurchase) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    @Override
    public void onPurchaseFailed(String productId, String reason) {
        Logger.info("SP_SHOP", "purchase of %s failed: %s", productId, reason);
        Toast.makeText(activity, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
    }
}
