package com.velbetec.payments;

import android.content.Context;

import sdk.common.tracking.AnalyticsTracker;
import sdk.common.util.Logger;

/**
 * Stand-in for the billing library (DESIGN.md): no store is reached from here, and nothing is paid
 * for. initialize keeps the context and the tracker that purchases report to.
 */
public final class PaymentHelper {

	private static Context context;
	private static AnalyticsTracker tracker;

	private PaymentHelper() {
	}

	public static synchronized void initialize(Context appContext, AnalyticsTracker analytics) {
		context = appContext.getApplicationContext();
		tracker = analytics;
		Logger.info("PaymentHelper", "billing stand-in ready (no purchases are paid)");
	}
}
