package shared.core.util.intent;

import android.content.Intent;
import android.os.Bundle;

import sdk.common.util.Logger;

/**
 * Stand-in for the maker's intent helpers: checks that a screen's intent and extras can be read
 * (a malformed extra throws here, at the start, rather than later), and keeps the account's login
 * type that the last sign-in recorded.
 */
public final class IntentUtils {

	private static Enum<?> loginType;

	private IntentUtils() {
	}

	public static void checkIntent(Intent intent) {
		if (intent == null) {
			throw new IllegalArgumentException("A screen was started without an intent");
		}
		Logger.debug("IntentUtils", "Started with %s", intent);
	}

	/** Reads every extra once, so one that can't be unparcelled fails now. */
	public static void checkExtras(Bundle extras) {
		for (String key : extras.keySet()) {
			extras.get(key);
		}
	}

	public static synchronized void storeLoginType(Enum<?> type) {
		loginType = type;
	}
}
