package com.velbetec.speechtrainer.account;

import android.content.Context;

import com.velbetec.speechtrainer.account.LmsConnectorImpl.LoginResult;
import com.velbetec.speechtrainer.account.LmsConnectorImpl.RegisterResult;
import com.velbetec.speechtrainer.account.SyncTask.SyncListener;
import com.velbetec.speechtrainer.settings.Session;

import lib.common.lms.client.LmsException;
import lib.common.lms.client.Accounts.AccountInfo;
import lib.common.lms.client.Connections;
import lib.common.lms.client.LmsResults.LmsResult;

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
     * createAnonymous is passed on as given. Its effect depends on the implementation.
     */
    public LoginResult startSession(AccountInfo params, String code, String country, String lang, boolean createAnonymous);

    public LoginResult createSessionFor(String user, String pass, String lang);

    public LoginResult openSession(String user, String pass, String lang);

    public LoginResult createSession(String user, String pass);
    
    public LoginResult fetchSession(String name, String class_, String institution_id);

    public void setUserName(String name);
    
    /**
     * Not a cached getter: it can throw the same I/O and parse errors as the network calls.
     */
    public String getCurrentUserName() throws LmsException, IOException, SAXException;
    
    public RegisterResult fetchResource(String name, String whom);

    public AccountInfo getProfile();

    public LmsResult downloadFile(String name, String path, String whom, boolean replace) throws LmsException, IOException, SAXException;

    public LmsResult downloadResource(String path, String whom, boolean replace) throws LmsException, IOException, SAXException;

    public void attach(Context context);
    
    public void uploadFile(LmsResult response, String name, String path, boolean replace);

    /**
     * Can throw, so a failed check is different from a false result.
     */
    public boolean isLoggedIn() throws LmsException, IOException, SAXException;

    public void addSyncListener(SyncListener listener);

    public void initialize(Context context);

    public void reset(Context context);

    public String fetchReportRange(long from, long to) throws LmsException, IOException, SAXException;

    public String getDeviceId();

    public String getToken();

    public Connections.ConnectionInfo getConnectionInfo() throws LmsException, IOException, SAXException;

    public ArrayList<String> listReportKeys();
    
    /**
     * SyncTask and ReportTask read getEmail() from this to identify the user to LmsClient.
     */
    Session getSettings();

    String fetchText(String key) throws LmsException, IOException, SAXException;

    /**
     * Throws on failure rather than returning false, so callers must catch.
     */
    boolean isConnected() throws LmsException, IOException, SAXException;

    public LoginResult createRecord(String name, String login);

    public RegisterResult fetchFile(String name);

    public RegisterResult fetchFileFor(String filename, String user, String md5);

    public void deleteResource(String name);
}
