/*
 * Checks that the K12 user-details form, on the plain profile screen and on its BU twin, posts the
 * edited first name to the stub server's k12Register path, shows the sent toast and stays open,
 * and then that system back closes one screen but not the other. Each test starts the stub server
 * on the progress client's port and a fresh started app, then saves credentials and a user login
 * so the profile opens signed in. The after step stops the server and drops the flow engine. The
 * helper sent does the part both screens share and returns the posted body as UTF-8 text.
 */
package com.velbetec.speechtrainer.testprep.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.testprep.K12TrainerApplication;
import com.velbetec.speechtrainer.testprep.LessonsSupport;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.ui.details.UserDetailsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** K12's user profile, and its twin on SP's profile: the user's details, changed and sent to k12Register. */
@RunWith(RobolectricTestRunner.class)
@Config(application = K12TrainerApplication.class)
public class K12ProfileTest {

	/**
	 * Made new in signedIn and stopped in stop; sent reads the posted bodies back from it by path.
	 */
	private StubServer server;

	@Before
	public void signedIn() throws Exception {
		// The server comes up before the app starts, on the port of the progress client's fixed
		// address, so the app's requests reach it.
		server = LessonsSupport.startServer();
		LessonsSupport.startedApp();
		TrainerApplication.getSession().saveCredentials("k12-session", "key", "signature");
		TrainerApplication.getAppState().setUserLogin("ann@example.com"); // the name a sign-in gives the account
	}

	@After
	public void stop() throws Exception {
		server.stop();
		// Clearing FlowEngine's static instance makes the next test's startedApp load the flows
		// into a new engine rather than reuse this test's.
		LessonsSupport.dropFlows();
	}

	/** Fills the form's required fields and sends it; the details the server got. */
	private String sent(Activity profile, String firstName) throws Exception {
		// Both profile classes must be FragmentActivity for this cast; the check makes sure the
		// details fragment is hosted, so the field ids found next belong to its form.
		assertTrue(((androidx.fragment.app.FragmentActivity) profile).getSupportFragmentManager()
				.findFragmentById(R.id.user_details_fragment) instanceof UserDetailsFragment);
		((EditText) profile.findViewById(R.id.k12_details_first_name)).setText(firstName);
		((EditText) profile.findViewById(R.id.k12_details_email)).setText("ann@example.com");
		((EditText) profile.findViewById(R.id.k12_details_phone)).setText("555 0100");
		// Only the three fields set above are filled, since the form is sent with just its
		// required fields.
		profile.findViewById(R.id.k12_details_send).performClick();
		String path = "/services/examplecorp_rest/k12Register";
		// The wait covers both the post and the toast, since either can arrive first; until keeps
		// running the main looper so the toast can be shown.
		LessonsSupport.until(() -> server.getPosted(path) != null && ShadowToast.getTextOfLatestToast() != null);
		assertEquals(profile.getString(R.string.k12_details_sent), ShadowToast.getTextOfLatestToast());
		assertFalse(profile.isFinishing()); // the form stays
		// The wait above makes sure getPosted is not null here; the body bytes are read as UTF-8.
		return new String(server.getPosted(path), StandardCharsets.UTF_8);
	}

	@Test
	public void profileSendsTheChangedDetailsAndBackLeavesIt() throws Exception {
		K12UserProfileUiActivity profile = Robolectric.buildActivity(K12UserProfileUiActivity.class).setup().get();
		// The body is checked as JSON text, so "Ann" must appear as "first_name":"Ann".
		assertTrue(sent(profile, "Ann").contains("\"first_name\":\"Ann\""));
		profile.onBackPressed();
		assertTrue(profile.isFinishing());
	}

	@Test
	public void profileOnSpsSendsTheDetailsAndOnlyItsBackButtonLeavesIt() throws Exception {
		K12UserProfileUiActivityBU profile = Robolectric.buildActivity(K12UserProfileUiActivityBU.class).setup().get();
		assertTrue(sent(profile, "Bob").contains("\"first_name\":\"Bob\""));
		profile.onBackPressed();
		// On the BU screen system back leaves the activity running; only the screen's own back
		// button finishes it.
		assertFalse(profile.isFinishing());
		profile.findViewById(R.id.profile_back_button).performClick();
		assertTrue(profile.isFinishing());
	}
}
