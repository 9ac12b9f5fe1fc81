package com.velbetec.speechtrainer.helper;

import android.app.Activity;
import android.content.Context;

import com.velbetec.payments.PaymentHelper;
import com.velbetec.payments.PurchaseFlow;
import com.velbetec.payments.playstore.billing.StoreProduct;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp_base.entities.Plan;
import com.velbetec.speechtrainer.sp_base.entities.PurchasePlan;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.CategoryStyler;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import sdk.core.catalog.model.CatalogItem;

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
     * screen loads, the type of the category's units that its catalogue shows, the dialog (tile)
     * whose script the translation and the model speaker go back to, and the double-dialog mark
     * that the dialog's later stages keep or drop.
     */
    public void registerStateKeys(Context context) {
        FlowEngine engine = FlowEngine.getInstance();
        engine.addExtraDefinition(new ExtraDefinition("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", ExtraType.LONG));
        engine.addExtraDefinition(new ExtraDefinition("com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID", ExtraType.LONG));
        engine.addExtraDefinition(new ExtraDefinition("type", ExtraType.STRING));
        engine.addExtraDefinition(new ExtraDefinition("com.velbetec.speechtrainer.sp.KEY_BRANCH", ExtraType.INT));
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

    /** Whether the program shows the shop's banners, which a sign-in then fetches. */
    public boolean isBannersEnabled() {
        return true;
    }

    /** Whether the program sells purchase plans, which a sign-in then fetches. */
    public boolean isPurchasePlansEnabled() {
        return true;
    }

    /** Whether the login screen offers registering a new account. */
    public boolean isRegistrationEnabled() {
        return true;
    }

    /** Whether the login screen offers signing in with Facebook. */
    public boolean isFacebookLoginEnabled() {
        return true;
    }

    /** Whether the dialog script offers its sentences' translations. */
    public boolean isTranslationEnabled() {
        return true;
    }

    /** Whether short subtitles are shown larger than long ones. */
    public boolean isSubtitleScalingEnabled() {
        return true;
    }

    /** Loads the categories and units of the repository ahead of the first screen that shows them. */
    public void preload(Context context) {
        UnitManager.getInstance().getCategories();
    }

    /** The ids of the progress reports sent to the LMS. */
    public Iterable<String> getReportIds() {
        return Collections.singletonList("progress");
    }

    /** The products the store sells for the purchase plans, by biller id; null before it was asked. */
    public Map<String, StoreProduct> getStoreProducts() {
        return PaymentHelper.getStoreProducts();
    }

    /** The store the app sells through, for PaymentHelper.get. */
    public String load(Context context) {
        return context.getString(R.string.payment_store);
    }

    public String getPaymentConfig(Context context) {
        return load(context);
    }

    public String getSku(Context context) {
        return load(context);
    }

    /** The shop's items: each purchase plan, with the first category it opens. */
    public CatalogItem[] loadCatalog(Context context) {
        List<CatalogItem> items = new ArrayList<CatalogItem>();
        PurchasePlan plans = TrainerApplication.getPurchasePlan();
        CategoryStyler styler = new CategoryStyler();
        for (int i = 0; plans != null && i < plans.getPlans().size(); i++) {
            Plan plan = plans.getPlans().get(i);
            Category category = plan.getCategoryIds().isEmpty() ? null
                    : UnitManager.getInstance().getCategory(plan.getCategoryIds().get(0));
            if (category != null) {
                items.add(styler.style(category, plan));
            }
        }
        return items.toArray(new CatalogItem[items.size()]);
    }

    /** Whether the user confirms a purchase before it starts. */
    public boolean isConfirmationRequired(Context context) {
        return context.getResources().getBoolean(R.bool.buy_confirmation_required);
    }

    public boolean needsConfirmation(Context context) {
        return isConfirmationRequired(context);
    }

    /** Buys the item's plan from the store; the flow is told how it ended. */
    public void purchase(CatalogItem item, Activity activity, PurchaseFlow flow) {
        PaymentHelper.get(load(activity)).purchase(activity, item.billerPlanId, flow);
    }

    public void startPurchase(CatalogItem item, Activity activity, PurchaseFlow flow) {
        purchase(item, activity, flow);
    }

    /** Whether a flow may show an interstitial ad on its way: only where ads are shown at all. */
    public boolean isInterstitialAllowed(Context context) {
        return TrainerApplication.isReady();
    }

    /** Whether an interstitial may show on leaving the activity; see isInterstitialAllowed. */
    public boolean shouldShow(Activity activity) {
        return isInterstitialAllowed(activity);
    }
}
