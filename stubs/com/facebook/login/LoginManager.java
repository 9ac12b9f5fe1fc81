package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK (DESIGN.md): signing in with Facebook. The user who signs in is the
 * one the system property {@code facebook.user} names, as "id,name"; its token is its id. With no
 * user named, the sign-in is answered as cancelled.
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
		final String[] user = System.getProperty("facebook.user", "").split(",", 2);
		if (answer != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (user.length < 2) {
						answer.onCancel();
						return;
					}
					AccessToken.setCurrentAccessToken(new AccessToken(user[0]));
					Profile.setCurrentProfile(new Profile(user[0], user[1]));
					answer.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
				}
			});
		}
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}
}
