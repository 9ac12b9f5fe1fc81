/*
 * Receives the button choice from the buy confirmation dialog that BuyClickListener opens. It
 * reuses that listener's item and activity to start the purchase.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import android.view.View;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.DialogUtils;

import lib.core.analytics.events.AnalyticsEvent;

class ConfirmDialogListener implements DialogUtils.DialogButtonListener {
    final BuyClickListener listener;
    final View view;

    ConfirmDialogListener(BuyClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void onButtonClick(int which) {
        // Only a which of 1 starts and logs the purchase; any other value only re-enables the
        // button.
        if(which==1) {
            TrainerApplication.getApplicationHelper().startPurchase(listener.item, listener.activity, listener.activity.createPaymentHandler(listener.item));
            TrainerApplication.getTrackingClient().logPurchaseEvent(AnalyticsEvent.PurchaseActionSelectContent, listener.item.name, listener.item.price.longValue());
        }
        // Re-enabled whatever button was chosen, undoing the disable in BuyClickListener.onClick.
        view.setEnabled(true);
    }
}
