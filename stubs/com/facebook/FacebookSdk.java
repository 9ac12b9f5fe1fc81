package com.facebook;

/**
 * Stand-in for the Facebook SDK (DESIGN.md): a plain sign-in service. There is no Facebook on this
 * machine, so the SDK is never initialized and no one signs in through it.
 */
public final class FacebookSdk {

	private FacebookSdk() {
	}

	public static boolean isInitialized() {
		return false;
	}
}
