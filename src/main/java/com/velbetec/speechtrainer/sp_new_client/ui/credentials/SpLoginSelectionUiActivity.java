/*
 * Lets the user choose Facebook login or guest access before signing in, and opens the privacy
 * policy. The Facebook path stores FACEBOOK as the login provider in the LMS connection settings,
 * then resets app data with all three flags true, and leaves this screen open. The guest path
 * clears the splash screen's always-show-login preference and records the guest user name. It then
 * resets app data with the last flag false and finishes. Each choice is tracked as an analytics
 * click event first.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.credentials;

import com.velbetec.speechtrainer.R;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.settings.Session.LoginProvider;
import com.velbetec.speechtrainer.sp_new_client.splash_screen.SplashScreenActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;

import lib.core.analytics.events.AnalyticsEvent;
import lib.core.analytics.events.ActionValue;

/**
 * Allows the user to login using facebook or to move on as a guest
 * with no signing in.
 */
public class SpLoginSelectionUiActivity extends BeforeLoggedInActivity {
	/**
	 * Allocated once from the base activity's counter and returned by getRequestCode.
	 */
	public static final int REQUEST_CODE = SpUiActivityBase.allocateRequestCode();

	@Override
	protected String getScreenName() {
		return "Login Selection";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.login_selection;
	}

	@Override
	protected String getLogTag() {
		return SpLoginSelectionUiActivity.class.getName();
	}

	@Override
	protected int getRequestCode() {
		return REQUEST_CODE;
	}

	public void onFacebookClick(View v) {
		TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.ClickFacebook, ActionValue.Null.toString(), null);
		// The provider is written to the connection settings before resetAppData is called.
		TrainerApplication.getLmsConnection().getSettings().setLoginProvider(LoginProvider.FACEBOOK);
		// Reset app data
		((TrainerApplication) getApplication()).resetAppData(true, true, true);
	}

	public void onGuestClick(View v) {
		// Clear the Always Show Login selection on the Splash Screen
		PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).edit().remove(SplashScreenActivity.SHOW_LOGIN_KEY).commit();
		TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.ClickGuest, ActionValue.Null.toString(), null);
		// Track guests under the guest user name
		TrainerApplication.getAppState().setUserName(getString(com.velbetec.speechtrainer.R.string.guest_user));
		// Reset app data
		((TrainerApplication) getApplication()).resetAppData(true, true, false);
		// Only the guest path finishes this screen.
		finish();
	}

	public void onPolicyClick(View v) {
		// The policy address comes from a string resource and is opened by whatever app handles
		// ACTION_VIEW for it.
		Intent gotoBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(com.velbetec.speechtrainer.R.string.privacy_policy_link)));
		startActivity(gotoBrowser);
	}

}
