package com.facebook;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Facebook SDK (DESIGN.md): hears of changes of the signed-in user's profile. */
public abstract class ProfileTracker {

	private static final List<ProfileTracker> trackers = new ArrayList<>();

	public ProfileTracker() {
		trackers.add(this);
	}

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile newProfile);

	public void stopTracking() {
		trackers.remove(this);
	}

	static void changed(Profile oldProfile, Profile newProfile) {
		for (ProfileTracker tracker : new ArrayList<>(trackers)) {
			tracker.onCurrentProfileChanged(oldProfile, newProfile);
		}
	}
}
