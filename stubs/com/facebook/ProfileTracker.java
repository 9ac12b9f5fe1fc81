package com.facebook;

/** Stand-in for the Facebook SDK (DESIGN.md): hears of changes of the signed-in user's profile. */
public abstract class ProfileTracker {

	private boolean tracking = true;

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile newProfile);

	public void stopTracking() {
		tracking = false;
	}
}
