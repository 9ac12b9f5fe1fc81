package shared.core.lms.api;

import lib.common.lms.client.AuthService;
import lib.common.lms.client.LmsException;

import org.xml.sax.SAXException;

import java.io.IOException;

/**
 * Stand-in for the LMS client library (DESIGN.md) under the name the password screen uses; the work
 * is done by lib.common.lms.client.
 */
public final class LmsApi {

	private LmsApi() {
	}

	/** Asks the LMS to mail a password reset to the e-mail; LmsException when no account has it. */
	public static void resetPassword(String email) throws LmsException, IOException, SAXException {
		AuthService.resetPassword(email);
	}
}
