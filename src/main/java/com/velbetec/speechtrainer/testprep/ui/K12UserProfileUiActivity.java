/*
 * Profile screen that hosts the details fragment built with true inside the user_profile_layout
 * container, added only on first creation so a recreated activity keeps its restored fragment.
 * Both the back key and the on-screen back button finish the activity at once, so the back-stack
 * entry added with the fragment is never popped first.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.ui.details.DetailsFragmentFactory;

public class K12UserProfileUiActivity extends SpUiActivityBase {

    public static final int ACTIVITY_ID = SpUiActivityBase.allocateRequestCode();

	private Fragment createDetailsFragment() {
			return DetailsFragmentFactory.create(this,true);
	}

	private void showDetailsFragment() {
		// Create new fragment and transaction
		Fragment userDetailsFragment = createDetailsFragment();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// Place the fragment in its container and add the transaction to
		// the back stack
		ft.add(R.id.user_details_fragment, userDetailsFragment);
		// Pushes this transaction onto the back stack, yet onBackPressed finishes the activity
		// without letting the stack unwind.
		ft.addToBackStack((String) null);

		// Commit the transaction
		ft.commit();
	}

	@Override
	public void onBackClicked(View v) {
        // Closes the screen rather than following the base activity's back handling.
        finish();
	}

	@Override
	public void onBackPressed() {
        finish();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.user_profile_layout;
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
		if (savedInstanceState == null) {
			showDetailsFragment();
		}
	}
}
