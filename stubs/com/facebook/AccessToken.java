package com.facebook;

/** Stand-in for the Facebook SDK (DESIGN.md): the token of a Facebook sign-in. */
public final class AccessToken {

	private static AccessToken current;

	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	/** The token of the signed-in user; null while no one is signed in. */
	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	/** Made current by a sign-in, cleared (null) by a log-out. */
	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public String getToken() {
		return token;
	}
}
