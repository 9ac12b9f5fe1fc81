package sdk.common.tracking;

import android.content.Context;

import sdk.common.util.Logger;

/** Stand-in for the maker's analytics set-up: one tracker per process, made by init. */
public final class TrackerFactory {

	private static AnalyticsTracker instance;

	private TrackerFactory() {
	}

	public static synchronized void init(Context context, String deviceId, String campaign, String installId) {
		instance = new AnalyticsTracker();
		Logger.info("TrackerFactory", "tracking device %s, campaign %s, install %s", deviceId, campaign, installId);
	}

	public static synchronized AnalyticsTracker getInstance() {
		return instance;
	}
}
