package lib.common.lms.client;

import org.xml.sax.SAXException;

import java.io.IOException;

/** Stand-in for the LMS client library (DESIGN.md): registering and changing credentials. */
public final class RegistrationService implements LmsResults {

	/** The credentials the account has after the call. */
	public static class RegistrationResponse extends LmsResult {
		public String userName;
		public String password;
	}

	private RegistrationService() {
	}

	/**
	 * Opens an account for the login. Status 1 when it exists with this password already; code 4
	 * when it exists with another one.
	 */
	public static RegistrationResponse register(String login, String password, String device) throws LmsException, IOException, SAXException {
		LmsServer.State state = LmsServer.load();
		LmsServer.Account account = state.find(login);
		RegistrationResponse response = new RegistrationResponse();
		if (account == null) {
			account = state.create(login, password);
			response.status = 0;
		} else if (account.password != null && account.password.equals(password)) {
			response.status = 1;
		} else {
			throw new LmsException(LmsServer.USER_EXISTS, "The user " + login + " exists already");
		}
		state.addDevice(account, device);
		LmsServer.save(state);
		response.userName = account.login;
		response.password = account.password;
		return response;
	}

	/** Gives the session's account a new login and password; code 4 when another account has the login. */
	public static RegistrationResponse changeCredentials(String sessionId, String login, String password) throws LmsException, IOException, SAXException {
		LmsServer.State state = LmsServer.load();
		LmsServer.Account account = state.bySession(sessionId);
		LmsServer.Account other = state.find(login);
		if (other != null && other != account) {
			throw new LmsException(LmsServer.USER_EXISTS, "The user " + login + " exists already");
		}
		state.rename(account, login, password);
		LmsServer.save(state);
		RegistrationResponse response = new RegistrationResponse();
		response.status = 0;
		response.userName = account.login;
		response.password = account.password;
		return response;
	}
}
