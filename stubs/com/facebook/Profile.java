package com.facebook;

/** Stand-in for the Facebook SDK (DESIGN.md): the profile of the signed-in Facebook user. */
public final class Profile {

	private static Profile current;

	private final String id;
	private final String name;

	public Profile(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The signed-in user's profile; null while no one is signed in. */
	public static Profile getCurrentProfile() {
		return current;
	}

	/** Made current by a sign-in, cleared (null) by a log-out; the profile trackers hear of it. */
	public static void setCurrentProfile(Profile profile) {
		Profile old = current;
		current = profile;
		ProfileTracker.changed(old, profile);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
