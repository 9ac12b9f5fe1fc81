/*
 * Connects the app to the learning management server. It logs users in by password, Facebook token
 * or guest device id, registers and upgrades accounts, and fetches licenses, reports and SIP
 * account data, copying the results into the application's Session settings. Each successful login
 * ends in applySession, which records the supported languages, user id, credentials and a clock
 * offset derived from the server and client times. Calls that use the stored session id retry once
 * when the server reports error 12 or 18: they log the Session out, call isLoggedIn so
 * ensureSessionId can authenticate again, then repeat the request. Background sync and reporting
 * run in a new SyncTask or ReportTask created on each call.
 */
package com.velbetec.speechtrainer.account;

import android.content.Context;
import android.text.TextUtils;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.database.keys.UserDataKey;
import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.utils.ConnectionUtils;

import sdk.common.util.FeatureLog;
import sdk.common.util.Logger;
import lib.common.lms.client.AuthService;
import lib.common.lms.client.LicenseService;
import lib.common.lms.client.LmsException;
import lib.common.lms.client.RegistrationService;
import lib.common.lms.client.SipService;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.SAXException;

public class LmsConnectorImpl implements SyncClient {
	/**
	 * authenticated is set once an account has been accepted from the server, and completed only
	 * after its units were also loaded. errorCode starts at -4, so a result that no branch
	 * overwrites still reads as a general failure.
	 */
	public static class LoginResult {
		public boolean authenticated = false;
		public boolean completed = false;
		public int errorCode = -4;
		public AuthService.AccountInfo account = null;
	}

	/**
	 * succeeded is set only when the server response carries an accepted status. errorCode keeps
	 * its -4 default unless an exception or a rejected status replaces it.
	 */
	public static class RegisterResult {
		public int errorCode = -4;
		public boolean succeeded = false;
		public RegistrationService.RegistrationResponse response = null;
	}

	/**
	 * Set only by the login branch of ensureSessionId and returned by getProfile; the Facebook
	 * methods that return a LoginResult leave it untouched.
	 */
	private AuthService.AccountInfo authResult = null;
	/**
	 * Filled through setCredentials; getUsername and getPassword prefer these in-memory values
	 * over the ones stored in the Session.
	 */
	private String username = null;
	private String password = null;
	/**
	 * Read by ensureSessionId when the Session's login provider is FACEBOOK; set through
	 * setFacebookToken.
	 */
	private String facebookToken = null;
	private String pushId = null;
	/**
	 * Shared by applySession, ensureSessionId and getSupportedLanguages; language holds the entry
	 * picked from it.
	 */
	private ArrayList<String> languages;
	private String language = null;

	/**
	 * Replaced on every initialize call, so addListener, removeListener and resetLastSyncTime only
	 * reach the task created most recently.
	 */
	private SyncTask syncTask;
	/**
	 * Last SIP account fetched by either fetchSipUserName overload; getDeviceId reads its
	 * deviceId.
	 */
	private SipService.SipAccount sipResult;

	/**
	 * Copies an accepted account into the Session: language list, user id, session credentials,
	 * clock offset and license state. Every successful login path in this class calls it after the
	 * units have loaded.
	 */
	private void applySession(AuthService.AccountInfo account, String pushId, boolean isDefault) {
		setPushId(pushId);
		// On SDK versions below 15, the server list is replaced by a single empty-string entry. In
		// both branches the list is never empty, so languages.get(0) below always has an element.
		if (TrainerApplication.getDeviceInfo().getSdkVersion() >= 15) {
			languages = account.languages;
			if (languages.size() == 0) {
				languages.add("");
			}
		} else {
			languages = new ArrayList<String>();
			languages.add("");
		}
		getSettings().setSupportedLanguages(languages);
		language = languages.get(0);
		getSettings().setUserId(account.userId);
		getSettings().saveCredentials(account.sessionId, account.credentialKey, account.credentialSecret);
		
		// The offset is server time minus client time. For example, server 10,000 ms and client
		// 4,000 ms give now + 6,000 ms. It is stored only when the server is ahead; equal or
		// lagging server time stores nothing.
		long server_millis = LicenseService.toMillis(account.serverTime);
		long client_millis = LicenseService.toMillis(account.clientTime);
		long session_expiry_epoch = System.currentTimeMillis() + (server_millis - client_millis);
		if (server_millis > client_millis) {
			getSettings().setUserId(session_expiry_epoch);
			TrainerApplication.getAppSettings().putLong(UserDataKey.SESSION_EXPIRATION_MILLIS, session_expiry_epoch);
		}

		FeatureLog.info("SP_ST LmsCnct", "Got session id");
		
		// Statuses 3 and 20 are the ones getConnectionInfo logs as expired licenses, and here they
		// only trigger a save of the Session.
		if (account.status == 3
				|| account.status == 20) {
			getSettings().save();
		}
		
		// Saves again only when both the new license signature and the stored session key are
		// non-empty and differ; an empty value on either side skips the save.
		String lastSessionKey = getSettings().getSessionKey();
		if ((!TextUtils.isEmpty(account.licenseSignature) && !TextUtils.isEmpty(lastSessionKey)) &&
				!account.licenseSignature.equals(lastSessionKey)) {
			getSettings().save();
		}
	}

	/**
	 * Compares the application's elapsed-millis clock with the given value. The comparison is
	 * strict, so a value exactly equal to the clock still counts as not expired.
	 */
	public static boolean isExpired(long epoch_millis) {
		return TrainerApplication.getElapsedMillis() > epoch_millis;
	}

	// reuses the stored session unless re-authentication is forced or no session is stored
	private boolean ensureSessionId(boolean authenticateAnyhow)
			throws LmsException, IOException, SAXException {
		Logger.debug(".sp_feature.Login", "ENTER: ensureLmsSessionIdExists, doAuthenticateAnyhow=="
				+ authenticateAnyhow);
		// i stays 0 unless the language search below moves it, so both branches of the reuse path
		// end up reading languages.get(i).
		int i = 0;

		String userName = getUsername();
		String passowrd = getPassword();
		Session data = getSettings();
		// Reuse path, taken when re-authentication is not forced and a session id is stored. No
		// server call is made; only the language list is reloaded from the Session.
		if (!authenticateAnyhow && !TextUtils.isEmpty(data.getSessionId())) {
			if (TrainerApplication.getDeviceInfo().getSdkVersion() >= 15) {
				languages = data.getSupportedLanguages();
				if (languages.size() == 0) {
					languages.add("");
				} else {
					// prefer English, otherwise the last supported language
					for (i = 0; i < languages.size()
							&& !languages.get(i).equals("en"); ++i)
						;
					// The loop stops at the first "en" or runs off the end. For ["de","en","fr"]
					// it stops at i=1 and picks "en". For ["de","fr"] it reaches i=2, which equals
					// the size, so i is pulled back to 1 and "fr" is picked.
					if (i == languages.size())
						i = languages.size() - 1;
				}
			} else {
				languages.add("");
			}
			language = languages.get(i);
			// Only the reuse path reloads the unit strings here; the login path below sets units
			// through UnitManager instead.
			UnitStrings.loadLanguages();
		} else {
			// Login path. A FACEBOOK provider sends the facebookToken field along with the
			// currently stored session id; any other provider sends the username and password
			// chosen by getUsername and getPassword.
			Session.LoginProvider loginType = data.getLoginProvider();
			if (Session.LoginProvider.FACEBOOK == loginType) {
				authResult = AuthService.loginWithFacebook(facebookToken, data.getSessionId(), pushId);
			} else if (!TextUtils.isEmpty(userName)) {
				FeatureLog.info(".sp_feature.Login",
						"Authenticating with user '" + userName + "' and password ...");
				authResult = AuthService.login(userName, passowrd, pushId);
			} else {
				FeatureLog.warn(".sp_feature.Login", "No username found in locally! "
						+ "Can't sign-into LMS.");
				// With neither an in-memory nor a stored username, it returns false without
				// contacting the server, and the Session is left unchanged.
				return false;
			}
			FeatureLog.info(".sp_feature.Login", "ensureAuthenticatedForLmsSessionId: got session id");
			// This repeats the language and clock-offset steps of applySession, but for the login
			// made here. The first language is used, not the "en"-preferring choice of the reuse
			// path.
			if (TrainerApplication.getDeviceInfo().getSdkVersion() >= 15) {
				languages = authResult.languages;
				if (languages.size() == 0) {
					languages.add("");
				}
			} else {
				languages = new ArrayList<String>();
				languages.add("");
			}
			data.setSupportedLanguages(languages);
			language = languages.get(0);
			
			data.setUserId(authResult.userId);
			data.saveCredentials(authResult.sessionId, authResult.credentialKey, authResult.credentialSecret);
			
			long server_millis = LicenseService.toMillis(authResult.serverTime);
			long client_millis = LicenseService.toMillis(authResult.clientTime);
			if (server_millis > client_millis) {
				data.setUserId(System.currentTimeMillis() + (server_millis - client_millis));
			}

			// When the server returns a different non-empty user name, it is stored together with
			// the password that was just used. isDefault is set to false.
			if (!TextUtils.isEmpty(authResult.userName)
					&& !authResult.userName.equals(data.getUsername())) {
				data.setCredentials(authResult.userName, passowrd, false);
			}

			UnitManager.getInstance().setUnits(authResult.units);
			if (authResult.status == 3
					|| authResult.status == 20) {
				FeatureLog.info(".sp_feature.Login",
						"ensureLmsSessionIdExists: license expired");
				data.save();
			}
			// A changed, non-empty license signature saves the Session and then forces a license
			// fetch through getConnectionInfo. That call itself goes through isLoggedIn before it
			// contacts the server.
			if (!TextUtils.isEmpty(authResult.licenseSignature)
					&& !authResult.licenseSignature.equals(data.getSessionKey())) {

				FeatureLog
						.info(".sp_feature.Login",
								"ensureLmsSessionIdExists: license signature changed: mine="
										+ data.getSessionKey()
										+ " remote=" + authResult.licenseSignature);
				data.save();
				try {
					Logger.debug(".sp_feature.Login", "ensureLmsSessionIdExists: got an updated license, trial=%b"
							+ getConnectionInfo().trial);
				} catch (LmsException e) {
					// Codes 12 and 18 are handled as an invalid session. The Session is logged
					// out, isLoggedIn logs in again, and the license fetch is repeated once. Any
					// other code is rethrown to the caller.
					if (e.getErrorCode() == 12
							|| e.getErrorCode() == 18) {

						Logger.warn(".sp_feature.Login", "My session ID is invalid! I'll try to aquire a new one...");
						data.logout();
						isLoggedIn();
						Logger.debug(".sp_feature.Login", "ensureLmsSessionIdExists: got an updated license, trial=%b"
								+ getConnectionInfo().trial);
					} else {
						throw e;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns true only when verifyLogin answers with status 0. Any exception, including a network
	 * failure, yields false.
	 */
	private boolean validateCredentials(String username, String password) {
		boolean isValid = false;
		try {
			isValid = (AuthService.verifyLogin(username, password).status == 0);
		} catch (Exception ex) {
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Returns null and logs which step was missing when either the application's connector or its
	 * Session is absent. Callers therefore only need one null check.
	 */
	private static Session getUserDataOrNull() {
		SyncClient myLmsConnector = TrainerApplication.getLmsConnection();
		if (null != myLmsConnector) {
			Session myUserData = myLmsConnector.getSettings();
			if (null != myUserData) {
				return myUserData;
			} else {
				Logger.debug("SP_ST LmsCnct", "No LMS user-data instance!");
			}
		} else {
			Logger.debug("SP_ST LmsCnct", "No LMS connector instance!");
		}
		return null;
	}

	/**
	 * True only when a Session exists and both its remote resource signature and its session id
	 * are non-empty. Each missing piece logs its own warning before false is returned.
	 */
	public static boolean isSipAvailable() {
		Session userData = getUserDataOrNull();
		if (null != userData) {
			if (!TextUtils.isEmpty(userData.getRemoteResourceSignature())) {
				if (!TextUtils.isEmpty(userData.getSessionId())) {
					return true;
				} else {
					Logger.warn("SP_ST LmsCnct",
							"User's session has expired! " + "Will not be albe to use SIP.");
				}
			} else {
				Logger.warn("SP_ST LmsCnct",
						"User does not have a SIP authentication token! "
								+ "Will not be able to use SIP!");
			}
		}
		return false;
	}

	/**
	 * Prefers the in-memory password, falls back to the Session's cached one, and returns "" when
	 * both are empty. For example, password null and cached "abc" gives "abc".
	 */
	private String getPassword() {
		String pass = password;
		String cached_pass = getSettings().getPassword();

		if (TextUtils.isEmpty(pass) && TextUtils.isEmpty(cached_pass)) {
			FeatureLog.warn(".sp_feature.Login", "Both `current` and `cached` password are empty");
			return "";
		}

		if (TextUtils.isEmpty(pass)) {
			return cached_pass;
		}

		return pass;
	}

	/**
	 * Same precedence as getPassword. An empty result makes ensureSessionId refuse a password
	 * login.
	 */
	private String getUsername() {
		String user = username;
		String cached_user = getSettings().getUsername();

		if (TextUtils.isEmpty(user) && TextUtils.isEmpty(cached_user)) {
			FeatureLog.warn(".sp_feature.Login", "Both `current` and `cached` username are empty");
			return "";
		}

		if (TextUtils.isEmpty(user)) {
			return cached_user;
		}

		return user;
	}

	/**
	 * Finishes a login for an account the caller already holds. Statuses 0, 1 and 3 are accepted.
	 * Units are loaded first, and the credentials are persisted only if that succeeds. A null
	 * account or any other status returns the untouched default result.
	 */
	@Override
	public LoginResult startSession(AuthService.AccountInfo account, String login, String password,
			String pushId, boolean isDefault) {
		LoginResult result = new LoginResult();
		result.account = account;
		if (null != result.account
				&& (account.status == 0 || account.status == 1
				|| account.status == 3)) {
			try {
				UnitManager.getInstance().loadUnits(account.units, account.sessionId);
				result.completed = true;
				// The credentials are written to the app settings and to the Session only after
				// loadUnits returned, so a failed unit load leaves the stored credentials as they
				// were.
				TrainerApplication.getAppSettings().putString(UserDataKey.USER_NAME, login);
				TrainerApplication.getAppSettings().putString(UserDataKey.PASSWORD, password);
				getSettings().setCredentials(login, password, isDefault);
			} catch (LmsException ex) {
				result.errorCode = ex.getErrorCode();
				Logger.error("SP_ST LmsCnct",
						"FailedLmsServiceCallException exception while trying "
								+ "to pull new metadata after login");
				Logger.error("SP_ST LmsCnct", String.format("details %s",
						ConnectionUtils.describe(ex)));
			} catch (SAXException ex) {
				result.errorCode = -2;
				Logger.error("SP_ST LmsCnct", "SAXException while trying to set "
						+ "authenticated user data");
				Logger.error("SP_ST LmsCnct", String.format("details %s",
						ConnectionUtils.describe(ex)));
			} catch (IOException ex) {
				result.errorCode = -3;
				Logger.error("SP_ST LmsCnct", "IOException while trying to set "
						+ "authenticated user data");
				Logger.error("SP_ST LmsCnct", String.format("details %s",
						ConnectionUtils.describe(ex)));
			} catch (Exception ex) {
				result.errorCode = -4;
				Logger.error("SP_ST LmsCnct", "General exception while trying to "
						+ "set authenticated user data");
				Logger.error("SP_ST LmsCnct", String.format("details %s",
						ConnectionUtils.describe(ex)));
			}
			// completed stays false after any caught exception, so applySession runs only when the
			// unit load succeeded.
			if (result.completed) {
				applySession(result.account, pushId, isDefault);
			}
		}
		return result;
	}

	// for existing users
	@Override
	public LoginResult fetchSession(String login, String password, String pushId) {
		FeatureLog.info("SP_ST LmsCnct", "Started logging in with email " + login + "and password");
		// openSession fills authenticated, account and errorCode. The unit load below runs only
		// when that login returned an account with status 0, 1 or 3.
		LoginResult result = openSession(login, password, pushId);

		if (result.authenticated
				&& null != result.account
				&& (result.account.status == 0
				|| result.account.status == 1 || result.account.status == 3)) {
			try {
				UnitManager.getInstance().loadUnits(result.account.units, result.account.sessionId);
				result.completed = true;
			} catch (LmsException ex) {
				result.errorCode = ex.getErrorCode();
				Logger.error("SP_ST LmsCnct",
						"FailedLmsServiceCallException exception while trying "
								+ "to pull new metadata after login.\n Details: "
								+ ConnectionUtils.describe(ex));
			} catch (SAXException ex) {
				result.errorCode = -2;
				Logger.error("SP_ST LmsCnct", "Parsing exception while trying to "
						+ "parse new metadata from LMS.\n Details: "
						+ ConnectionUtils.describe(ex));
			} catch (IOException ex) {
				result.errorCode = -3;
				Logger.error("SP_ST LmsCnct", "IOException while trying to parse "
						+ "new metadata from LMS.\nDetails: "
						+ ConnectionUtils.describe(ex));
			} catch (Exception ex) {
				result.errorCode = -4;
				Logger.error("SP_ST LmsCnct", "General exception while trying to "
						+ "parse new metadata from LMS.\n Details: "
						+ ConnectionUtils.describe(ex));
			}
			if (result.completed) {
				// Unlike startSession, this path stores no credentials and always passes isDefault
				// as false to applySession.
				applySession(result.account, pushId, false);
			}
		}
		return result;
	}

	// for new users
	@Override
	public RegisterResult registerNewUser(String login, String password) {
		RegisterResult result = new RegisterResult();
		Logger.debug("SP_ST LmsCnct",
				"IMEI number set to " + TrainerApplication.getDeviceInfo().getImei());
		try {
			// The login is also passed as the third argument, where registerUser passes a device
			// string.
			result.response = RegistrationService.register(login, password, login);
		} catch (LmsException ex) {
			result.errorCode = ex.getErrorCode();
			Logger.error("SP_ST LmsCnct", "FailedLmsServiceCallException "
					+ "exception while trying to parse the xml response for register");
		} catch (SAXException ex) {
			result.errorCode = -2;
			Logger.error("SP_ST LmsCnct", "SAX exception while trying to parse "
					+ "the xml response for registration");
		} catch (IOException ex) {
			result.errorCode = -3;
			Logger.error("SP_ST LmsCnct", "IOException while trying to rgister "
					+ "new user");
		} catch (Exception ex) {
			result.errorCode = -4;
			Logger.error("SP_ST LmsCnct", "General exception while trying to "
					+ "register");
		}

		// Status 0 marks success. Any other returned status becomes the errorCode. When the call
		// threw, response stays null and the errorCode set by the catch block is kept.
		if (null != result.response && result.response.status == 0) {
			result.succeeded = true;
		} else if (null != result.response) {
			result.errorCode = result.response.status;
		}
		return result;
	}

	// registers a new user and stores the returned credentials
	@Override
	public RegistrationService.RegistrationResponse registerUser(String login, String password,
			String device, boolean isDefault) throws LmsException, IOException, SAXException {
		FeatureLog.info("SP_ST LmsCnct", "I'll try to register with IMEI "
				+ TrainerApplication.getDeviceInfo().getImei()
				+ " and username " + login + "...");
		// Exceptions from the server call propagate. On success the Session stores the user name
		// and password returned by the server, not the ones that were passed in.
		RegistrationService.RegistrationResponse ret = RegistrationService.register(login, password, device);

		String new_username = ret.userName;
		String new_password = ret.password;
		getSettings().setCredentials(new_username,
				new_password, isDefault);

		return ret;
	}

	/**
	 * Changes the credentials for the stored session, retrying once after a re-login on error 12
	 * or 18. Other server errors, and any failure of the retry, propagate to the caller.
	 */
	@Override
	public RegistrationService.RegistrationResponse changeCredentials(String login, String password, boolean isDefault)
			throws LmsException, IOException, SAXException {
		RegistrationService.RegistrationResponse resp;
		try {
			resp = RegistrationService.changeCredentials(getSettings().getSessionId(), login, password);
		} catch (LmsException lmsEx) {
			if (lmsEx.getErrorCode() == 12
					|| lmsEx.getErrorCode() == 18) {
				Logger.warn("SP_ST LmsCnct", "My session ID is invalid! I'll try to aquire a new one...");
				getSettings().logout();
				isLoggedIn();// this will force re-login
				resp = RegistrationService.changeCredentials(getSettings().getSessionId(), login, password);
			} else {
				throw lmsEx;
			}
		}

		// Empty server values fall back to the requested login and password, so the Session always
		// receives a usable pair.
		String user = (!TextUtils.isEmpty(resp.userName) ? resp.userName : login);
		String passw = (!TextUtils.isEmpty(resp.password) ? resp.password : password);
		getSettings().setCredentials(user, passw, isDefault);
		return resp;
	}

	/**
	 * Fetches report content for the given start and end values, retrying once after a re-login on
	 * error 12 or 18. Exceptions other than LmsException are logged here rather than rethrown.
	 */
	@Override
	public String fetchReportRange(long start, long end) throws LmsException,
			IOException, SAXException {
		SipService.Report resp = null;
		try {
			resp = SipService.fetchReport(getSettings().getSessionId(), start, end);
		} catch (LmsException lmsEx) {
			if (lmsEx.getErrorCode() == 12
					|| lmsEx.getErrorCode() == 18) {
				Logger.warn("SP_ST LmsCnct", "My session ID is invalid! I'll try to aquire a new one...");
				getSettings().logout();
				isLoggedIn();// this will force re-login
				resp = SipService.fetchReport(getSettings().getSessionId(), start, end);
			} else {
				throw lmsEx;
			}
		} catch (Exception e) {
			Logger.error("SP_ST LmsCnct", ConnectionUtils.describe(e));
		}
		return resp.content;
	}

	/**
	 * Uses the given session id as is, with no re-login retry, and keeps the account in sipResult
	 * for getDeviceId.
	 */
	@Override
	public String fetchSipUserName(String sessionId) throws LmsException, IOException,
			SAXException {
		sipResult = SipService.fetchSipAccount(sessionId);
		return sipResult.userName;
	}

	/**
	 * Lazily loads the list from the application's Session when no login or reuse path has set it
	 * yet.
	 */
	@Override
	public ArrayList<String> getSupportedLanguages() {
		if (null == languages) {
			languages = TrainerApplication.getSession().getSupportedLanguages();
		}
		return languages;
	}

	/**
	 * Starts a fresh SyncTask with this connector and the application's progress tracker.
	 * Listeners registered on the previous task are not carried over.
	 */
	@Override
	public void initialize(Context context) {
		syncTask = new SyncTask();
		SyncTask.SyncParams syncParams = new SyncTask.SyncParams(context, this, TrainerApplication.getProgressTracker());
		syncTask.execute(syncParams);
	}

	/**
	 * Runs the same sync as initialize, using the application instance as the Context.
	 */
	@Override
	public void sync() {
		initialize(TrainerApplication.getInstance());
	}

	/**
	 * Does nothing before initialize or sync has created a task.
	 */
	@Override
	public void addListener(SyncTask.SyncListener listener) {
		if (syncTask != null) {
			syncTask.addListener(listener);
		}
	}

	@Override
	public void removeListener(SyncTask.SyncListener listener) {
		if (syncTask != null) {
			syncTask.removeListener(listener);
		}
	}

	// persists the original credentials
	@Override
	public void storeCredentials(RegistrationService.RegistrationResponse result, String origUsername,
			String origPass, boolean isDefault) {
		String first = (null != result && null != result.userName
				&& !TextUtils.isEmpty(result.userName) ? result.userName : origUsername);
		if (first.equals(origUsername)) {
			origUsername = first;
		}
		String last = (null != result && null != result.password
				&& !TextUtils.isEmpty(result.password) ? result.password : origPass);
		if (!last.equals(origPass)) {
			last = origPass;
		}

		// The same pair goes to the app settings, the in-memory fields and the Session, so
		// getUsername, getPassword and later logins all read matching values.
		TrainerApplication.getAppSettings().putString(UserDataKey.USER_NAME, origUsername);
		TrainerApplication.getAppSettings().putString(UserDataKey.PASSWORD, last);

		// Updates (persisted) user-data.
		setCredentials(origUsername, last);
		getSettings().setCredentials(origUsername, last, isDefault);
	}

	// first access from Facebook
	@Override
	public LoginResult loginWithFacebook(String accessToken, String pushId) {
		FeatureLog.info("SP_ST LmsCnct", "Authenticating for a new facebook account");
		LoginResult ret = new LoginResult();
		getSettings();
		try {
			// Sends null where ensureSessionId sends the stored session id, so the request carries
			// only the token and the push id.
			ret.account = AuthService.loginWithFacebook(accessToken, null, pushId);
		} catch (LmsException ex) {
			ret.errorCode = ex.getErrorCode();
			Logger.error("SP_ST LmsCnct",
					"FailedLmsServiceCallException exception while trying "
							+ "to register new facebook user");
		} catch (SAXException ex) {
			ret.errorCode = -2;
			Logger.error("SP_ST LmsCnct",
					"SAX exception while trying to register new facebook user");
		} catch (IOException ex) {
			ret.errorCode = -3;
			Logger.error("SP_ST LmsCnct",
					"IOException while trying to register new facebook user");
		} catch (Exception ex) {
			ret.errorCode = -4;
			Logger.error("SP_ST LmsCnct",
					"General exception while trying to "
							+ "register new facebook user");
		}

		// Facebook logins accept only statuses 0 and 3; status 1, which the password flows accept,
		// falls to the else branch below.
		if (null != ret.account
				&& (ret.account.status == 0
				|| ret.account.status == 3)) {
			try {
				ret.authenticated = true;
				setPushId(pushId);
				// On success errorCode holds the account status, so a completed result reports 0
				// or 3 rather than the -4 default.
				ret.errorCode = ret.account.status;
				UnitManager.getInstance().setUnits(ret.account.units);
				ret.completed = true;
			} catch (LmsException ex) {
				ret.errorCode = ex.getErrorCode();
				Logger.error("SP_ST LmsCnct", "FailedLmsServiceCallException "
						+ "exception while trying to register new "
						+ "facebook user");
				Logger.error("SP_ST LmsCnct",
						String.format("details %s", ConnectionUtils.describe(ex)));
			} catch (SAXException ex) {
				ret.errorCode = -2;
				Logger.error("SP_ST LmsCnct", "IOException while trying "
						+ "to register new facebook user");
				Logger.error("SP_ST LmsCnct",
						String.format("details %s", ConnectionUtils.describe(ex)));
			} catch (IOException ex) {
				ret.errorCode = -3;
				Logger.error("SP_ST LmsCnct", "IOException while trying "
						+ "to register new facebook user");
				Logger.error("SP_ST LmsCnct",
						String.format("details %s", ConnectionUtils.describe(ex)));
			} catch (Exception ex) {
				ret.errorCode = -4;
				Logger.error("SP_ST LmsCnct", "General exception while trying "
						+ "to register new facebook user");
				Logger.error("SP_ST LmsCnct",
						String.format("details %s", ConnectionUtils.describe(ex)));
			}
			if (ret.completed) {
				applySession(ret.account, pushId, false);
			}
		} else if (null != ret.account) {
			// A returned but rejected account passes its status on as errorCode; a failed call
			// keeps the code from its catch block.
			ret.errorCode = ret.account.status;
		}

		return ret;
	}

	@Override
	public LoginResult registerGuestAsFacebookUser(String oriUsername, String pushId, String newUsername) {
		FeatureLog.info("SP_ST LmsCnct", "Authenticating for a new facebook account");
		LoginResult ret = new LoginResult();
		getSettings();
		try {
			// oriUsername and newUsername go in the positions where the other Facebook calls pass
			// the access token and the stored session id.
			ret.account = AuthService.loginWithFacebook(oriUsername, newUsername, pushId);
		} catch (LmsException ex) {
			ret.errorCode = ex.getErrorCode();
			Logger.error("SP_ST LmsCnct",
					"FailedLmsServiceCallException exception while "
							+ "trying to register guest as facebook user");
		} catch (SAXException ex) {
			ret.errorCode = -2;
			Logger.error("SP_ST LmsCnct",
					"SAX exception while trying to register guest "
							+ "as facebook user");
		} catch (IOException ex) {
			ret.errorCode = -3;
			Logger.error("SP_ST LmsCnct",
					"IOException while trying to register guest as "
							+ "facebook user");
		} catch (Exception ex) {
			ret.errorCode = -4;
			Logger.error("SP_ST LmsCnct",
					"General exception while trying to register guest "
							+ "as facebook user");
		}

		if (null != ret.account
				&& (ret.account.status == 0
				|| ret.account.status == 3)) {
			try {
				ret.authenticated = true;
				setPushId(pushId);
				ret.errorCode = ret.account.status;
				UnitManager.getInstance().setUnits(ret.account.units);
				ret.completed = true;
			} catch (LmsException ex) {
				ret.errorCode = ex.getErrorCode();
				Logger.error("SP_ST LmsCnct", "FailedLmsServiceCallException "
						+ "exception while trying to register guest "
						+ "as facebook user");
				Logger.error("SP_ST LmsCnct",
						String.format("details %s", ConnectionUtils.describe(ex)));
			} catch (SAXException ex) {
				ret.errorCode = -2;
				Logger.error("SP_ST LmsCnct", "IOException while trying "
						+ "to register guest as facebook user");
				Logger.error("SP_ST LmsCnct",
						String.format("details %s", ConnectionUtils.describe(ex)));
			} catch (IOException ex) {
				ret.errorCode = -3;
				Logger.error("SP_ST LmsCnct", "IOException while trying "
						+ "to register guest as facebook user");
				Logger.error("SP_ST LmsCnct",
						String.format("details %s", ConnectionUtils.describe(ex)));
			} catch (Exception ex) {
				ret.errorCode = -4;
				Logger.error("SP_ST LmsCnct", "General exception while trying "
						+ "to register guest as facebook user");
				Logger.error("SP_ST LmsCnct",
						String.format("details %s", ConnectionUtils.describe(ex)));
			}
			if (ret.completed) {
				applySession(ret.account, pushId, false);
			}
		} else if (null != ret.account) {
			ret.errorCode = ret.account.status;
		}
		return ret;
	}

	@Override
	public String getCurrentLanguage() {
		// Falls back to "en" when no language has been chosen yet, and keeps that value in the
		// field for later calls.
		if (null == language)
			language = "en";
		return language;
	}

	@Override
	public void sendReports(Context context) {
		// Each call creates and starts a new ReportTask, which takes its parameters the same way
		// SyncTask does.
		ReportTask reportTask = new ReportTask();
		ReportTask.ReportParams reportParams = new ReportTask.ReportParams(context, this, TrainerApplication.getProgressTracker());
		reportTask.execute(reportParams);
	}

	@Override
	public void setFacebookToken(String accessToken) {
		facebookToken = accessToken;
	}

	// existing Facebook account
	@Override
	public LoginResult renewFacebookSession(String accessToken, String pushId) {
		FeatureLog.info("SP_ST LmsCnct", "Authenticating for existing facebook account");
		LoginResult ret = new LoginResult();
		getSettings();

		try {
			// Makes the same server request as loginWithFacebook and applies the same status rules
			// to the result.
			ret.account = AuthService.loginWithFacebook(accessToken, null, pushId);
		} catch (LmsException ex) {
			ret.errorCode = ex.getErrorCode();
			Logger.error("SP_ST LmsCnct",
					"FailedLmsServiceCallException exception while trying "
							+ "to renew session for facebook user");
		} catch (SAXException ex) {
			ret.errorCode = -2;
			Logger.error("SP_ST LmsCnct",
					"SAX exception while trying to renew session for "
							+ "facebook user");
		} catch (IOException ex) {
			ret.errorCode = -3;
			Logger.error("SP_ST LmsCnct",
					"IOException while trying to renew session for "
							+ "facebook user");
		} catch (Exception ex) {
			ret.errorCode = -4;
			Logger.error("SP_ST LmsCnct",
					"General exception while trying to renew session "
							+ "for facebook user");
		}

		if (null != ret.account
				&& (ret.account.status == 0
				|| ret.account.status == 3)) {
			try {
				ret.authenticated = true;
				UnitManager.getInstance().setUnits(ret.account.units);
				setPushId(pushId);
				ret.errorCode = ret.account.status;
				ret.completed = true;
			} catch (LmsException ex) {
				ret.errorCode = ex.getErrorCode();
				Logger.error("SP_ST LmsCnct", "FailedLmsServiceCallException "
						+ "exception while trying to renew session for "
						+ "facebook user");
				Logger.error("SP_ST LmsCnct",
						String.format("details %s", ConnectionUtils.describe(ex)));
			} catch (SAXException ex) {
				ret.errorCode = -2;
				Logger.error("SP_ST LmsCnct", "IOException while trying "
						+ "to renew session for facebook user");
				Logger.error("SP_ST LmsCnct",
						String.format("details %s", ConnectionUtils.describe(ex)));
			} catch (IOException ex) {
				ret.errorCode = -3;
				Logger.error("SP_ST LmsCnct", "IOException while trying "
						+ "to renew session for facebook user");
				Logger.error("SP_ST LmsCnct",
						String.format("details %s", ConnectionUtils.describe(ex)));
			} catch (Exception ex) {
				ret.errorCode = -4;
				Logger.error("SP_ST LmsCnct", "General exception while trying "
						+ "to renew session for facebook user");
				Logger.error("SP_ST LmsCnct",
						String.format("details %s", ConnectionUtils.describe(ex)));
			}
			if (ret.completed) {
				applySession(ret.account, pushId, false);
			}
		} else if (null != ret.account) {
			ret.errorCode = ret.account.status;
		}
		return ret;
	}

	// first access; guest mode
	@Override
	public RegisterResult registerGuest(String deviceId) {
		RegisterResult result = new RegisterResult();
		Logger.debug("SP_ST LmsCnct",
				"IMEI number set to " + TrainerApplication.getDeviceInfo().getImei());
		try {
			// The device id is used as login, password and device alike, so a repeated call for
			// the same device sends the same request.
			result.response = RegistrationService.register(deviceId, deviceId,
					deviceId);
		} catch (LmsException ex) {
			result.errorCode = ex.getErrorCode();
			Logger.error("SP_ST LmsCnct", "FailedLmsServiceCallException "
					+ "exception while trying to parse the xml response for register");
		} catch (SAXException ex) {
			result.errorCode = -2;
			Logger.error("SP_ST LmsCnct",
					"SAXException while trying to register or login guest user");
		} catch (IOException ex) {
			result.errorCode = -3;
			Logger.error("SP_ST LmsCnct",
					"IOException while trying to register or login guest user");
		} catch (Exception ex) {
			result.errorCode = -4;
			Logger.error("SP_ST LmsCnct", "General exception while trying "
					+ "to register or login guest user");
		}

		// Guest registration accepts statuses 0, 1 and 3. A response with any other status copies
		// that status into errorCode.
		if (null != result.response && (result.response.status == 0
				|| result.response.status == 1
				|| result.response.status == 3)) {
			result.succeeded = true;
		} else if (null != result.response) {
			result.errorCode = result.response.status;
		}
		return result;
	}

	// update credentials; guest mode
	@Override
	public RegisterResult registerGuestAsUser(String login_id, String password, String session_id) {
		RegisterResult result = new RegisterResult();

		try {
			// When the credentials already pass verifyLogin, errorCode is set to 1 and no change
			// is requested. Otherwise the given session id is used to attach the credentials to
			// the guest account.
			boolean valid_email = validateCredentials(login_id, password);
			if (!valid_email) {
				result.response = RegistrationService.changeCredentials(session_id, login_id, password);
				if (result.response.status == 0) {
					result.succeeded = true;
				}
			} else {
				result.errorCode = 1;
			}
		} catch (LmsException lmsEx) {
			result.errorCode = lmsEx.getErrorCode();
			// On error 12 or 18 the Session is logged out, a new login is made through isLoggedIn,
			// and the change is retried with the new session id. Failures of that retry are only
			// logged.
			if (result.errorCode == 12
					|| result.errorCode == 18) {
				Logger.error("SP_ST LmsCnct", String.format("Session is invalid, " +
							"re-authenticating error code is %s", String.valueOf(result.errorCode)));
				try {
					getSettings().logout();
					isLoggedIn();// this will force re-login
					String new_session_id = getSettings().getSessionId();
					Logger.error("SP_ST LmsCnct", "Trying again to register with new session");
					result.response = RegistrationService.changeCredentials(new_session_id, login_id, password);
				} catch (Exception e) {
					Logger.error("SP_ST LmsCnct", "Exception exception while trying to change credentials with new session");
					Logger.error("SP_ST LmsCnct", String.format("details %s", ConnectionUtils.describe(e)));
				}
			} else {
				Logger.error("SP_ST LmsCnct", "FailedLmsServiceCallException " +
						"exception while trying to register guest as user");
				Logger.error("SP_ST LmsCnct", String.format("details %s", ConnectionUtils.describe(lmsEx)));
			}
		} catch (SAXException ex) {
			result.errorCode = -2;
			Logger.error("SP_ST LmsCnct",
					"SAXException while trying to register guest as user");
			Logger.error("SP_ST LmsCnct",
					String.format("details %s", ConnectionUtils.describe(ex)));
		} catch (IOException ex) {
			result.errorCode = -3;
			Logger.error("SP_ST LmsCnct",
					"IOException while trying to register guest as user");
			Logger.error("SP_ST LmsCnct",
					String.format("details %s", ConnectionUtils.describe(ex)));
		} catch (Exception ex) {
			result.errorCode = -4;
			Logger.error("SP_ST LmsCnct",
					"General exception while trying to register guest as user");
			Logger.error("SP_ST LmsCnct",
					String.format("details %s", ConnectionUtils.describe(ex)));
		}
		return result;
	}

	/**
	 * Returns null without any network call while the Session's last sync time has not passed, and
	 * also when no session can be obtained. Otherwise it fetches the license for the Session's
	 * device id.
	 */
	@Override
	public LicenseService.LicenseInfo getConnectionInfo()
			throws LmsException, IOException, SAXException {
		LicenseService.LicenseInfo license = null;
		long expiryDate = getSettings().getLastSync();
		boolean isExpired = isExpired(expiryDate);
		if (!isExpired) {
			return null;
		}
		FeatureLog.info(".sp_feature.License",
				"License is invalid (expiration time: " + expiryDate
						+ ", while now it is " + System.currentTimeMillis()
						+ "). Retreiving new license...");

		if (!isLoggedIn())
			return null;

		FeatureLog.info(".sp_feature.License", "Requesting license data....");
		license = LicenseService.fetchLicense(getSettings().getDeviceId());
		// Status 0 saves the license key, expiration, units, trial flag, features and scores.
		// Status 20 switches the Session to the SUBSCRIPTION plan, status 3 to REGULAR. Any other
		// status only updates the scores.
		if (license.status == 0) {
			FeatureLog.info(".sp_feature.License",
					"License Data Acquired with: \nExpiration Time: "
							+ license.expirationTime + "\nNumber Of Units: "
							+ license.units.length + "\nIs Trial License: "
							+ license.trial);
			getSettings().saveProgress(license.licenseKey,
					license.expirationTime, license.units,
					license.trial, license.features, license.scores);
		} else {
			if (license.status == 20) {
				FeatureLog.info(".sp_feature.License",
						"License For Subscription Expired");
				getSettings().setPlan(Session.Plan2.SUBSCRIPTION);
			} else if (license.status == 3) {
				FeatureLog.info(".sp_feature.License", "License Expired");
				getSettings().setPlan(Session.Plan2.REGULAR);
			}
			getSettings().setScores(license.scores);
		}

		return license;
	}

	@Override
	public void resetLastSyncTime(Context context) {
		if (null != syncTask) {
			syncTask.resetLastSyncTime(context);
		}
	}

	// existing account
	@Override
	public LoginResult openSession(String login_id, String password, String pushId) {
		LoginResult result = new LoginResult();
		FeatureLog.info("SP_ST LmsCnct", "Started authenticating with email " + login_id
				+ " and password");
		// authenticated is set only if AuthService.login returned without throwing. The account
		// may still carry any status, which callers such as fetchSession must check.
		try {
			result.account = AuthService.login(login_id, password, pushId);
			result.authenticated = true;
		} catch (LmsException ex) {
			result.errorCode = ex.getErrorCode();
			Logger.error("SP_ST LmsCnct",
					"FailedLmsServiceCallException exception while trying to parse the xml response for login");
		} catch (SAXException ex) {
			result.errorCode = -2;
			Logger.error("SP_ST LmsCnct",
					"SAXException while trying to parse the xml response for login");
		} catch (IOException ex) {
			result.errorCode = -3;
			Logger.error("SP_ST LmsCnct", "IOException while trying to login user");
		} catch (Exception ex) {
			result.errorCode = -4;
			Logger.error("SP_ST LmsCnct", "General exception while trying to login");
		}

		return result;
	}

	/**
	 * Fetches the SIP account for the stored session, retrying once after a re-login on error 12
	 * or 18, and keeps it in sipResult.
	 */
	@Override
	public String fetchSipUserName() throws LmsException,
			IOException, SAXException {

		try {
			sipResult = SipService.fetchSipAccount(getSettings().getSessionId());
		} catch (LmsException lmsEx) {
			if (lmsEx.getErrorCode() == 12
					|| lmsEx.getErrorCode() == 18) {
				Logger.warn("SP_ST LmsCnct", "My session ID is invalid! I'll try to aquire a new one...");
				getSettings().logout();
				isLoggedIn();
				sipResult = SipService.fetchSipAccount(getSettings().getSessionId());
			} else {
				throw lmsEx;
			}
		}

		return sipResult.userName;
	}

	@Override
	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	@Override
	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Only valid after one of the fetchSipUserName overloads has set sipResult.
	 */
	@Override
	public String getDeviceId() {
		return sipResult.deviceId;
	}

	/**
	 * Guests are always re-authenticated. Other users reuse a stored session id when one exists.
	 */
	@Override
	public boolean isConnected() throws LmsException, IOException,
			SAXException {
		boolean ret = ensureSessionId(getSettings().isGuest());
		return ret;
	}

	/**
	 * Returns the account from the last password or stored-token login made by ensureSessionId, or
	 * null if none has happened.
	 */
	@Override
	public AuthService.AccountInfo getProfile() {
		return authResult;
	}

	/**
	 * Reuses the stored session when present and logs in otherwise. This is the call the retry
	 * paths depend on after logout.
	 */
	@Override
	public boolean isLoggedIn() throws LmsException, IOException, SAXException {
		boolean ret = ensureSessionId(false);
		return ret;
	}

	/**
	 * Every Session read and write in this class goes through the application's shared Session
	 * instance returned here.
	 */
	@Override
	public Session getSettings() {
		return TrainerApplication.getSession();
	}

}
