package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK (DESIGN.md): signing in with Facebook. There is no Facebook on this
 * machine, so a sign-in is answered as cancelled.
 */
public final class LoginManager {

	private static final LoginManager instance = new LoginManager();

	private FacebookCallback<LoginResult> callback;

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void unregisterCallback(CallbackManager manager) {
		callback = null;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		if (callback != null) {
			callback.onCancel();
		}
	}

	public void logOut() {
	}
}
