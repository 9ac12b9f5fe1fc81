package com.velbetec.speechtrainer.account;

import android.content.Context;

import com.velbetec.speechtrainer.account.LmsConnectorImpl.LoginResult;
import com.velbetec.speechtrainer.account.LmsConnectorImpl.RegisterResult;
import com.velbetec.speechtrainer.account.SyncTask.SyncListener;
import com.velbetec.speechtrainer.settings.Session;

import lib.common.lms.client.LmsException;
import lib.common.lms.client.LmsResponse;
import lib.common.lms.client.Accounts.AccountInfo;
import lib.common.lms.client.Connections;
import lib.common.lms.client.LmsResults.LmsResult;
import lib.common.lms.client.RegistrationService.RegistrationResponse;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * Client for account, session and file calls. Methods that declare LmsException, IOException and
 * SAXException can fail with I/O or XML parsing errors, and callers must handle those failures.
 */
public interface SyncClient {
    public void setCredentials(String username, String password);
    
    /**
     * isDefault is passed on as given. Its effect depends on the implementation.
     */
    public LoginResult startSession(AccountInfo account, String login, String password, String pushId, boolean isDefault);

    public LoginResult openSession(String login, String password, String pushId);

    /** Signs in with a Facebook access token (the first time, or an existing account). */
    LoginResult loginWithFacebook(String accessToken, String pushId);

    /** Turns the guest account into a Facebook one. */
    LoginResult registerGuestAsFacebookUser(String oriUsername, String pushId, String newUsername);
    
    public LoginResult fetchSession(String login, String password, String pushId);

    public void setPushId(String pushId);
    
    /**
     * Not a cached getter: it can throw the same I/O and parse errors as the network calls.
     */
    public String getCurrentLanguage();

    /** The languages the units can be translated into: a copy of the supported ones. */
    default ArrayList<String> getAvailableTranslations() {
        return new ArrayList<String>(getSupportedLanguages());
    }
    
    /** Registers a new user. */
    RegisterResult registerNewUser(String login, String password);

    public AccountInfo getProfile();

    /** Registers a user and stores the credentials the LMS answers with. */
    RegistrationResponse registerUser(String login, String password, String device, boolean isDefault) throws LmsException, IOException, SAXException;

    public LmsResult changeCredentials(String login, String password, boolean isDefault) throws LmsException, IOException, SAXException;

    public void resetLastSyncTime(Context context);
    
    public void storeCredentials(RegistrationResponse response, String login, String password, boolean isDefault);

    /**
     * Can throw, so a failed check is different from a false result.
     */
    public boolean isLoggedIn() throws LmsException, IOException, SAXException;

    public void addListener(SyncListener listener);

    public void removeListener(SyncListener listener);

    public void initialize(Context context);

    /** Syncs as initialize does, in the application's context. */
    public void sync();

    public void sendReports(Context context);

    public String fetchReportRange(long from, long to) throws LmsException, IOException, SAXException;

    public String getDeviceId();

    public default String getToken() { return getSettings().getSessionInfo(); }

    public Connections.ConnectionInfo getConnectionInfo() throws LmsException, IOException, SAXException;

    public ArrayList<String> getSupportedLanguages();
    
    /**
     * SyncTask and ReportTask read getSessionId() from this to identify the user to LmsClient.
     */
    Session getSettings();

    /** The user name of the speech server account of the session given. */
    String fetchSipUserName(String sessionId) throws LmsException, IOException, SAXException;

    /** The user name of the speech server account of the current session. */
    String fetchSipUserName() throws LmsException, IOException, SAXException;

    /**
     * Throws on failure rather than returning false, so callers must catch.
     */
    boolean isConnected() throws LmsException, IOException, SAXException;

    public LoginResult renewFacebookSession(String accessToken, String pushId);

    public RegisterResult registerGuest(String deviceId);

    public RegisterResult registerGuestAsUser(String login, String password, String sessionId);

    public void setFacebookToken(String accessToken);

    /** Turns the guest account, stored under the session's user name, into the Facebook one of the token. */
    default LoginResult createSessionWithId(String token, String gcmId, String sessionId) {
        return registerGuestAsFacebookUser(getSettings().getUsername(), gcmId, token);
    }

    /** Signs the session's (guest's) account in under the e-mail and password (changeCredentials). */
    default LmsResponse.LoginResult signIn(String login, String password, boolean isDefault) throws LmsException, IOException, SAXException {
        LmsResponse.LoginResult result = new LmsResponse.LoginResult();
        result.status = changeCredentials(login, password, isDefault).status;
        result.token = getToken();
        return result;
    }
}
