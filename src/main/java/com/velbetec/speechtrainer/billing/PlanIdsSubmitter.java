package com.velbetec.speechtrainer.billing;

import android.content.Context;

import com.velbetec.payments.PaymentHelper;
import com.velbetec.speechtrainer.store.StoreTask;

import java.util.ArrayList;
import java.util.List;

import sdk.common.util.Logger;

/**
 * Submits the purchase plans' biller ids to the store, which answers with the products it sells
 * under them and their prices (ApplicationHelper.getStoreProducts).
 */
public class PlanIdsSubmitter extends StoreTask {

    private final List<String> billerPlanIds;

    public PlanIdsSubmitter(Context context, List<String> billerPlanIds) {
        this.billerPlanIds = new ArrayList<String>(billerPlanIds);
    }

    public void submit() {
        execute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        int listed = PaymentHelper.queryProducts(billerPlanIds).size();
        Logger.info("SP_STORE", "%d of %d plans are sold by the store", listed, billerPlanIds.size());
        return null;
    }
}
