package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Facebook SDK (DESIGN.md): the view of a Facebook user's picture. There is no
 * Facebook on this machine, so it keeps the profile id and shows its own background.
 */
public class ProfilePictureView extends FrameLayout {

	private String profileId;

	public ProfilePictureView(Context context) {
		super(context);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
}
