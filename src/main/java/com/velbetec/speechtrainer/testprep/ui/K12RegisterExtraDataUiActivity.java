/*
 * Registration screen that, on first creation only, adds the fragment returned by
 * createDetailsFragment into the user_details_fragment container of the register_extra_details
 * layout. When the activity is recreated with saved state, the fragment manager restores the
 * fragment it already held, so adding it again would stack a second copy.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.credentials.BeforeLoggedInActivity;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.ui.details.DetailsFragmentFactory;

public class K12RegisterExtraDataUiActivity extends BeforeLoggedInActivity {

	private static final String TAG = K12RegisterExtraDataUiActivity.class.getSimpleName();

    /**
     * Taken from the shared allocator once, when the class loads; getRequestCode returns it.
     */
    public static final int ACTIVITY_ID = SpUiActivityBase.allocateRequestCode();

	private void showDetailsFragment() {
		// Create new fragment and transaction
		final Fragment userDetailsFragment = createDetailsFragment();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// Place the fragment in its container
		ft.add(R.id.user_details_fragment, userDetailsFragment);

		// Commit the transaction
		ft.commit();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.register_extra_details;
	}

	@Override
	protected String getLogTag() {
		return TAG;
	}

	/**
	 * Protected, so a subclass can supply another fragment; the false argument is the only
	 * difference from the profile screens, which pass true.
	 */
	protected Fragment createDetailsFragment() {
		return DetailsFragmentFactory.create(this, false);
	}

    @Override
    protected int getRequestCode() {
        return ACTIVITY_ID;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			showDetailsFragment();
		}
	}
}
