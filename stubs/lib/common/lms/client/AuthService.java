package lib.common.lms.client;

import org.xml.sax.SAXException;

import java.io.IOException;

/** Stand-in for the LMS client library (DESIGN.md): signing in, done by LmsServer in-process. */
public final class AuthService implements Accounts {

	private AuthService() {
	}

	/** Signs in with a login and password from the given device; codes 2 and 10001 refuse it. */
	public static AccountInfo login(String login, String password, String device) throws LmsException, IOException, SAXException {
		LmsServer.State state = LmsServer.load();
		LmsServer.Account account = state.find(login);
		if (account == null || account.password == null || !account.password.equals(password)) {
			throw new LmsException(LmsServer.WRONG_PASSWORD, "The user name and password do not match");
		}
		state.addDevice(account, device);
		AccountInfo info = state.signIn(account);
		LmsServer.save(state);
		return info;
	}

	/**
	 * Signs in with a Facebook identity, opening its account at the first time. With a guest's login
	 * and a new name, the guest's account takes the new name.
	 */
	public static AccountInfo loginWithFacebook(String login, String newLogin, String token) throws LmsException, IOException, SAXException {
		if (login == null || login.isEmpty()) {
			throw new LmsException(LmsServer.WRONG_PASSWORD, "No Facebook identity");
		}
		LmsServer.State state = LmsServer.load();
		LmsServer.Account account = state.find(login);
		if (account == null) {
			account = state.create(login, null);
		}
		if (newLogin != null && !newLogin.isEmpty() && state.find(newLogin) == null) {
			state.rename(account, newLogin, null);
		}
		AccountInfo info = state.signIn(account);
		LmsServer.save(state);
		return info;
	}

	/**
	 * Starts a password reset for the login: the account gets a new reset token, which the server
	 * mails to it. Code 2 when no account has the login.
	 */
	public static void resetPassword(String login) throws LmsException, IOException, SAXException {
		LmsServer.State state = LmsServer.load();
		LmsServer.Account account = state.find(login);
		if (account == null) {
			throw new LmsException(LmsServer.WRONG_PASSWORD, "No account has the login " + login);
		}
		account.resetToken = java.util.UUID.randomUUID().toString();
		LmsServer.save(state);
	}

	/** Status 0 when the login and password belong to an account, 2 otherwise. */
	public static LmsResults.LmsResult verifyLogin(String login, String password) throws LmsException, IOException, SAXException {
		LmsServer.Account account = LmsServer.load().find(login);
		LmsResults.LmsResult result = new LmsResults.LmsResult();
		result.status = account != null && account.password != null && account.password.equals(password) ? 0 : LmsServer.WRONG_PASSWORD;
		return result;
	}
}
