package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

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

	/** Answered on the main thread, as the SDK answers through the sign-in screen's result. */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final FacebookCallback<LoginResult> answer = callback;
		if (answer != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					answer.onCancel();
				}
			});
		}
	}

	public void logOut() {
	}
}
