/*
 * Registers, signs in and asks for the licence through the connector the application start makes,
 * checking the error codes and how the licence answer changes the session's flags and plan.
 */
package com.velbetec.speechtrainer.account;

import static org.junit.Assert.*;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.settings.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lib.common.lms.client.Connections;

/** The connector the start makes, against the LMS stand-in: accounts, sessions, and the licence it refuses. */
@RunWith(RobolectricTestRunner.class)
public class LmsConnectorTest {

	@Test
	public void registersSignsInAndIsRefusedALicence() throws Exception {
		SyncClient lms = TrainerApplication.getLmsConnection();
		assertTrue(lms.registerNewUser("ann@example.com", "secret").succeeded);
		// Registering an address already in use fails with error code 4; signing in with a wrong
		// password fails with code 2.
		assertEquals(4, lms.registerNewUser("ann@example.com", "other").errorCode);
		assertEquals(2, lms.openSession("ann@example.com", "wrong", null).errorCode);

		LmsConnectorImpl.LoginResult login = lms.openSession("ann@example.com", "secret", null);
		assertTrue(login.authenticated);
		Session session = lms.getSettings();
		// The session takes the new account's session id and credential pair before
		// getConnectionInfo, so the licence request runs for the signed-in account.
		session.saveCredentials(login.account.sessionId, login.account.credentialKey, login.account.credentialSecret);

		Connections.ConnectionInfo licence = lms.getConnectionInfo();
		assertEquals(3, licence.status);
		assertTrue(session.isSubscribed()); // the trial flag stays
		assertEquals(Session.Plan2.REGULAR, session.getPlan());
		assertTrue(session.isRegistered()); // the licence has expired
	}
}
