/*
 * Handles a tap on the buy button of SpCategoryBuyActivity for one catalog item. The button is
 * disabled first; then either a confirmation dialog opens, whose ConfirmDialogListener finishes
 * the job, or the purchase starts at once. Either way the purchase is started through the
 * application helper with the activity's payment handler, and a purchase event is logged.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.content.DialogInterface;
import android.view.View;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.DialogUtils;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.core.catalog.model.CatalogItem;

class BuyClickListener implements View.OnClickListener {
    final SpCategoryBuyActivity activity;
    final CatalogItem item;

    BuyClickListener(SpCategoryBuyActivity activity, CatalogItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // Disabled views take no taps, so a second tap does nothing until the purchase has started
        // or the dialog has answered.
        view.setEnabled(false);
        if(TrainerApplication.getApplicationHelper().needsConfirmation(activity.getApplicationContext())) {
            String title = activity.getString(R.string.buy_confirmation_title);
            String text = activity.getString(R.string.buy_confirmation_text, item.name);
            DialogUtils.DialogButtonListener listener=new ConfirmDialogListener(this,view);
            DialogUtils.showConfirmDialog(activity, title,text, DialogInterface.BUTTON_NEGATIVE,listener);
        }else{

            TrainerApplication.getApplicationHelper().startPurchase(item, activity,activity.createPaymentHandler(item));
            // longValue drops the fraction, so a price of 4.99 is logged as 4.
            TrainerApplication.getTrackingClient().logPurchaseEvent(AnalyticsEvent.PurchaseActionSelectContent, item.name, item.price.longValue());
            // Re-enabled once startPurchase returns.
            view.setEnabled(true);
        }
    }

}
