/*
 * Profile screen built on the shared user profile activity, using its own layout and the details
 * fragment built with true. initViews binds the inherited view fields to ids in
 * user_profile_layout_bu, so that layout must contain each of them. The fragment is added only on
 * first creation, and its transaction goes on the back stack. The back key is ignored, the
 * on-screen back button finishes, entrance animation is turned off before the base onStart, and
 * running animations stop on pause.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.userprofile.SpUserProfileUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomButton;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomTextView;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.ui.details.DetailsFragmentFactory;

public class K12UserProfileUiActivityBU extends SpUserProfileUiActivity {
    public static final int ACTIVITY_ID = SpUiActivityBase.allocateRequestCode();

	/**
	 * Protected, so a subclass can supply a different fragment; showDetailsFragment adds whatever
	 * this returns.
	 */
	protected Fragment createDetailsFragment() {
			return DetailsFragmentFactory.create(this,true);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.user_profile_layout_bu;
	}

	@Override
	protected String getLogTag() {

		return "SP_K12UserProfileUiActivity";
	}

    @Override
    protected int getRequestCode() {
        return ACTIVITY_ID;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored activity already has the fragment, so it is added only when there is no saved
		// state.
		if (savedInstanceState == null) {
			showDetailsFragment();
		}
	}
	
	@Override
	public void onBackClicked(View v) {
		finish();
	}
	/**
	 * Left empty, so the back key neither finishes the screen nor pops the fragment's back-stack
	 * entry; only onBackClicked leaves.
	 */
	@Override
	public void onBackPressed() {
	}
	@Override
	protected void onStart() {
		// Cleared before super.onStart so the base class sees the flag as false when it runs.
		this.animate = false;
		 super.onStart();
			 
	}
	 @Override
	    protected void initViews() {
			// Each cast must match the view type declared in the layout, or a ClassCastException
			// follows.
			this.signInOrShopButton = (Button) findViewById(R.id.sign_in_or_shop_button);

			this.userNameView = (CustomTextView) findViewById(R.id.user_name);
			this.passwordField = (EditText) findViewById(R.id.user_edit_password);
			this.emailField = (EditText) findViewById(R.id.user_edit_name);
			this.sideImageView = (ImageView) findViewById(R.id.user_profile_side_image);
			this.detailsLayout = (LinearLayout) findViewById(R.id.user_details);
			this.editDetailsLayout = (LinearLayout) findViewById(R.id.user_edit_details);
			this.signInButton = (CustomButton) findViewById(R.id.sign_in_button);
			this.cancelChangesButton = (Button) findViewById(R.id.cancel_changes);
			this.saveChangesButton = (Button) findViewById(R.id.save_changes);
			this.profilePictureView = (ImageView) findViewById(R.id.user_profile_picture);
			this.facebookImageView = (ImageView) findViewById(R.id.facebook_user_image);
			this.handImageView = (ImageView) findViewById(R.id.user_profile_hand_image);
	    }
	 
	 @Override
	 protected void onPause() {
		 super.onPause();
		// Runs after the base onPause, so animations stop each time the screen leaves the
		// foreground.
		stopAnimations();
	 }
	 
	/**
	 * Places the fragment from createDetailsFragment into R.id.user_details_fragment. It runs from
	 * onCreate after the layout is set.
	 */
	private void showDetailsFragment() {
		// Create new fragment and transaction
			Fragment userDetailsFragment = createDetailsFragment();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// Place the fragment in its container and add the transaction to
		// the back stack
		ft.add(R.id.user_details_fragment, userDetailsFragment);
		ft.addToBackStack((String) null);

		// Commit the transaction
		ft.commit();
	}
}
