/*
 * Reads the form's text fields and role buttons into a User, and sends it only once User.isOk
 * passes, posting it with the current session id through RegistrationClient on an AsyncTask. The
 * edit-mode flag travels in the fragment arguments from newInstance, and sent reads it back to
 * choose between a toast and TrainerApplication.runRestartAction. onCreateView stores the inflated
 * root, which text and readUser then search.
 */
package com.velbetec.speechtrainer.testprep.ui.details;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.DialogUtils;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.entities.User;
import com.velbetec.speechtrainer.testprep.entities.enums.Role;
import com.velbetec.speechtrainer.testprep.web.RegistrationClient;
import com.velbetec.speechtrainer.testprep.web.RegistrationResponse;

import sdk.common.util.Logger;

import java.io.IOException;

/**
 * K12's user details form. Send builds a {@link User} of the fields; first name, e-mail and phone
 * must be given. The details go with the LMS session to k12Register (RegistrationClient). After the
 * first sign-in the program then starts again, into its Main flow; in the profile the form stays.
 */
public class UserDetailsFragment extends Fragment {

	private static final String TAG = UserDetailsFragment.class.getSimpleName();
	/**
	 * Arguments key for edit mode; the arguments bundle survives the fragment being recreated,
	 * where a plain field would not.
	 */
	private static final String EDIT_MODE = "edit_mode";

	/**
	 * Set in onCreateView; every field lookup goes through it.
	 */
	private View view;

	public static UserDetailsFragment newInstance(boolean editMode) {
		UserDetailsFragment fragment = new UserDetailsFragment();
		Bundle args = new Bundle();
		args.putBoolean(EDIT_MODE, editMode);
		fragment.setArguments(args);
		return fragment;
	}

	private String text(int id) {
		// Trimmed, so a field holding only spaces reads as an empty string.
		return ((EditText) view.findViewById(id)).getText().toString().trim();
	}

	private User readUser() {
		User user = new User(text(R.id.k12_details_first_name), text(R.id.k12_details_email), text(R.id.k12_details_phone));
		user.setLastName(text(R.id.k12_details_last_name));
		int role = ((RadioGroup) view.findViewById(R.id.k12_details_role)).getCheckedRadioButtonId();
		// getCheckedRadioButtonId gives -1 when no button is checked, and that, like any other id,
		// maps to Role.EMPTY.
		user.seRole(role == R.id.k12_details_student ? Role.STUDENT : role == R.id.k12_details_teacher ? Role.TEACHER : Role.EMPTY);
		String age = text(R.id.k12_details_age);
		// An empty age becomes -1; text that is not a whole number makes Integer.parseInt throw
		// NumberFormatException.
		user.setAge(TextUtils.isEmpty(age) ? -1 : Integer.parseInt(age));
		user.setCountry(text(R.id.k12_details_country));
		user.setCityProvince(text(R.id.k12_details_city));
		user.setPrimarySchoolName(text(R.id.k12_details_primary_school));
		user.setLowerSecondarySchoolName(text(R.id.k12_details_lower_secondary_school));
		user.setUpperSecondarySchoolName(text(R.id.k12_details_upper_secondary_school));
		user.setColleage(text(R.id.k12_details_college));
		user.setUniversityName(text(R.id.k12_details_university));
		user.setVocationalSchoolName(text(R.id.k12_details_vocational_school));
		return user;
	}

	private void send() {
		final User user = readUser();
		// The notice is shown or hidden on each tap, so it disappears once the required fields are
		// filled.
		view.findViewById(R.id.k12_details_missing).setVisibility(user.isOk() ? View.GONE : View.VISIBLE);
		if (!user.isOk()) {
			return;
		}
		// Read on the UI thread before the task starts, so the background thread gets only the
		// string.
		final String sessionId = TrainerApplication.getSession().getSessionId();
		new AsyncTask<Void, Void, RegistrationResponse>() {
			private IOException error;

			@Override
			protected RegistrationResponse doInBackground(Void... params) {
				try {
					return RegistrationClient.register(user, sessionId);
				} catch (IOException e) {
					Logger.error(TAG, "Details not sent", e);
					// Lets onPostExecute tell a connection failure apart from a null response.
					error = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(RegistrationResponse response) {
				// Success runs even after the fragment is detached; sent checks isAdded before it
				// uses the activity.
				if (response != null && response.isSuccess()) {
					sent();
					return;
				}
				if (!isAdded()) {
					return; // the user left the form
				}
				// IOException gives the connect message; a null response without an error gives
				// the unreadable-response message; otherwise the server's mCause is shown.
				String message = error != null ? getString(R.string.error_unable_to_connect)
						: response == null ? getString(R.string.error_can_not_understand_server_response) : response.mCause;
				DialogUtils.showMessageDialog(getActivity(), getString(R.string.k12_details_not_sent_title), message, -1, null);
			}
		}.execute();
	}

	private void sent() {
		if (getArguments().getBoolean(EDIT_MODE)) {
			if (isAdded()) {
				Toast.makeText(getActivity(), R.string.k12_details_sent, Toast.LENGTH_SHORT).show();
			}
		} else {
			// Only after the first sign-in.
			TrainerApplication.runRestartAction();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.k12_user_details, container, false);
		// The e-mail the user signed in with; a guest's name is its device's id.
		String login = TrainerApplication.getSession().getUsername();
		// Only a login containing "@" fills the e-mail field.
		if (login != null && login.contains("@")) {
			((EditText) view.findViewById(R.id.k12_details_email)).setText(login);
		}
		view.findViewById(R.id.k12_details_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		return view;
	}
}
