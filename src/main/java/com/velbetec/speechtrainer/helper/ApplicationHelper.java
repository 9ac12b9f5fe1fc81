package com.velbetec.speechtrainer.helper;

import android.content.Context;

import com.velbetec.payments.PaymentHelper;
import com.velbetec.payments.playstore.billing.StoreProduct;

import java.util.Collections;
import java.util.Map;

import app.flow.FlowEngine;
import app.flow.definitions.ExtraDefinition;
import app.flow.extras.ExtraType;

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

    /**
     * Declares the extras the flows keep from stage to stage: the unit and category every unit
     * screen loads, and the double-dialog mark that the dialog's later stages keep or drop.
     */
    public void registerStateKeys(Context context) {
        FlowEngine engine = FlowEngine.getInstance();
        engine.addExtraDefinition(new ExtraDefinition("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", ExtraType.LONG));
        engine.addExtraDefinition(new ExtraDefinition("com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID", ExtraType.LONG));
        engine.addExtraDefinition(new ExtraDefinition("DOUBLE_DIALOG", ExtraType.BOOLEAN));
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
