package com.facebook;

/**
 * Stand-in for the Facebook SDK (DESIGN.md): a plain sign-in service. The SDK initializes itself
 * as the app starts, so it is always initialized.
 */
public final class FacebookSdk {

	private FacebookSdk() {
	}

	public static boolean isInitialized() {
		return true;
	}
}
