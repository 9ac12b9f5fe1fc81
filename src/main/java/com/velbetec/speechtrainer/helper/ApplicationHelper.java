package com.velbetec.speechtrainer.helper;

import android.content.Context;

import com.velbetec.payments.PaymentHelper;
import com.velbetec.payments.playstore.billing.StoreProduct;

import java.util.Collections;
import java.util.Map;

/**
 * Sets up the program's own parts at start: setup registers its flow state keys and its unit
 * builders (a program's helper adds its own to the base ones), and initialize ends the start.
 */
public class ApplicationHelper {

    protected final Context context;

    private volatile boolean initialized;

    public ApplicationHelper(Context context) {
        this.context = context;
    }

    public void setup(Context context) {
        registerStateKeys(context);
        registerUnitBuilders(context);
    }

    /** Declares the extras the flows keep from stage to stage. */
    public void registerStateKeys(Context context) {
    }

    /** Registers a builder for each unit type of the program. */
    public void registerUnitBuilders(Context context) {
    }

    public void initialize(Context context) {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** The ids of the progress reports sent to the LMS. */
    public Iterable<String> getReportIds() {
        return Collections.singletonList("progress");
    }

    /** The products the store sells for the purchase plans, by biller id; null before it was asked. */
    public Map<String, StoreProduct> getStoreProducts() {
        return PaymentHelper.getStoreProducts();
    }
}
