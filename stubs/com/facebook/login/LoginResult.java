package com.facebook.login;

import com.facebook.AccessToken;

/** Stand-in for the Facebook SDK (DESIGN.md): a successful Facebook sign-in. */
public final class LoginResult {

	private final AccessToken accessToken;

	public LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}
}
