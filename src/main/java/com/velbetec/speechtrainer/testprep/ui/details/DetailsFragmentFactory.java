package com.velbetec.speechtrainer.testprep.ui.details;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * Makes K12's user details form: to send the details after the first sign-in (editMode false), or
 * to change them in the profile (editMode true).
 */
public final class DetailsFragmentFactory {

	private DetailsFragmentFactory() {
	}

	public static Fragment create(Activity host, boolean editMode) {
		return UserDetailsFragment.newInstance(editMode);
	}
}
