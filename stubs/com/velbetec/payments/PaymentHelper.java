package com.velbetec.payments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.velbetec.payments.playstore.billing.StoreProduct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdk.common.tracking.AnalyticsTracker;
import sdk.common.util.Logger;

/**
 * Stand-in for the billing library (DESIGN.md): no store is reached from here, and nothing is paid
 * for. initialize keeps the context and the tracker that purchases report to. A helper for no store
 * is a dummy; the store of any other knows no product, and answers every purchase unpaid.
 */
public final class PaymentHelper {

	public static final String NOT_PAID = "not paid";

	private static Context context;
	private static AnalyticsTracker tracker;
	private static Map<String, StoreProduct> products;

	private final String store;

	private PaymentHelper(String store) {
		this.store = store;
	}

	public static synchronized void initialize(Context appContext, AnalyticsTracker analytics) {
		context = appContext.getApplicationContext();
		tracker = analytics;
		Logger.info("PaymentHelper", "billing stand-in ready (no purchases are paid)");
	}

	/** The helper for the store the app sells through (null or empty: none). */
	public static PaymentHelper get(String store) {
		return new PaymentHelper(store);
	}

	public boolean isDummy() {
		return store == null || store.isEmpty();
	}

	public void showBuyMessage(Activity activity) {
		Toast.makeText(activity, "Purchases are not available", Toast.LENGTH_LONG).show();
	}

	/** Asks the store for the products with the ids; the store stand-in lists none of them. */
	public static synchronized Map<String, StoreProduct> queryProducts(List<String> productIds) {
		Logger.info("PaymentHelper", "store asked for %d products, knows none", productIds.size());
		products = new HashMap<String, StoreProduct>();
		return products;
	}

	/** The products the store last listed, by id; null before it was asked. */
	public static synchronized Map<String, StoreProduct> getStoreProducts() {
		return products;
	}

	/** Buys the product; the flow is told on the UI thread that it was not paid. */
	public void purchase(Activity activity, final String productId, final PurchaseFlow flow) {
		Logger.info("PaymentHelper", "purchase of %s in %s: not paid", productId, store);
		if (tracker != null) {
			tracker.trackPurchaseAction("PurchaseNotPaid", productId, null);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				flow.onPurchaseFailed(productId, NOT_PAID);
			}
		});
	}
}
