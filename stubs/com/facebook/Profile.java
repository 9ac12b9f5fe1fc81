package com.facebook;

/** Stand-in for the Facebook SDK (DESIGN.md): the profile of the signed-in Facebook user. */
public final class Profile {

	private final String id;
	private final String name;

	public Profile(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The signed-in user's profile; null while no one is signed in. */
	public static Profile getCurrentProfile() {
		return null;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
