/*
 * Signs a user in to the learning server and reports the outcome to one LoginCallback. It covers a
 * guest signing in by device id, email and password, registration of a new user or of the current
 * guest, a Facebook access token, and the renewal of a stored session. Each flow runs as an
 * AsyncTask. onPreExecute announces the start, doInBackground calls the SyncClient and turns error
 * codes into a ServerStatus, and onPostExecute stores credentials and calls notifyListener, or
 * reports the failure. Each flow then sets loginCallback to null. The public entry points set the
 * session flags and the callback fields before they start a task, and the Facebook and refresh
 * tasks read them. A flow that reaches the server successfully first wipes the previous user's
 * local data through resetUserData.
 */
package com.velbetec.speechtrainer.login2;

import com.velbetec.speechtrainer.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.account.SyncClient;
import com.velbetec.speechtrainer.account.LmsConnectorImpl.LoginResult;
import com.velbetec.speechtrainer.account.LmsConnectorImpl.RegisterResult;
import com.velbetec.speechtrainer.database.keys.UserDataKey;
import com.velbetec.speechtrainer.facebook.FacebookLoginCallback;
import com.velbetec.speechtrainer.facebook.FacebookSession;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.sp_base.web.WebRequestManager;
import com.velbetec.speechtrainer.sp_new_client.push.PushRegistrar;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.utils.ConnectionUtils;

import sdk.common.util.FeatureLog;
import shared.core.util.intent.IntentUtils;
import lib.common.lms.client.LmsException;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ActivityResultHandler {
    /**
     * Connection to the account server, taken from the application in the constructor and again in
     * connect(); every background flow sends its requests through it.
     */
    private SyncClient syncClient;
    /**
     * Cached account type. The constructor fills it through getLoginType, which reads the stored
     * ACCOUNT_TYPE while the field is null, and the flows branch on it.
     */
    private LoginType loginType;
    /**
     * Set only by resumeGuest when the current type is GUEST. When initSession is false it makes
     * loginFacebook create a session with the stored sessionId instead of a plain Facebook login.
     */
    private boolean useSession;
    /**
     * Set by loginFacebookUser on every call, and by resumeGuest when the stored session id is
     * blank. On the useSession path it makes loginFacebook call isLoggedIn first, so that a fresh
     * session id is read before createSessionWithId.
     */
    private boolean emptySession;
    /**
     * Session id read in the constructor and in resumeGuest. loginFacebook updates it after a
     * renewal or an isLoggedIn call and passes it to createSessionWithId.
     */
    private String sessionId;
    /**
     * Set to true by login(callback). In loginFacebook it takes precedence over useSession and
     * selects the branch that renews or reuses the session.
     */
    private boolean initSession;
    /**
     * Computed by runChecksAndLogin from isSessionExpired. refreshSession decides on it whether to
     * contact the server, and loginFacebook decides on it whether to renew or to reuse the
     * session.
     */
    private boolean sessionExpired;
    private Activity activity;
    /**
     * Receiver of progress and results. Each public entry point replaces it, and each flow sets it
     * to null after its final report, so a result that arrives after disconnect() reaches no one.
     */
    private LoginCallback loginCallback;

    /**
     * Refreshes shop data when cleanRun is set or banners or purchase plans are missing. Example:
     * cleanRun false, banners stored and plans missing gives a fetch, but only when a non-blank
     * session id exists.
     */
    public ActivityResultHandler(Activity activity, boolean cleanRun) {
        this.syncClient = TrainerApplication.getLmsConnection();
        useSession = false;
        emptySession = false;
        initSession = false;
        this.activity = activity;
        // The field is still null at this point, so this reads ACCOUNT_TYPE (or the guest or NONE
        // default) and writes it back to storage.
        this.loginType = getLoginType();
        if (cleanRun || !hasBanners() || !hasPurchasePlans()) {
            FeatureLog.verbose(".sp_feature.Login", "Will try to refresh shop data");
            sessionId = TrainerApplication.getSession().getSessionId();
            // A null or whitespace-only id, such as "  ", skips the fetch and only logs a warning.
            if (sessionId != null && sessionId.trim().length() > 0) {
                // The manager is reset before the fetch, so the shop data is requested afresh.
                WebRequestManager.getInstance().reset();
                WebRequestManager.getInstance().fetchShopData(activity);
            } else {
                FeatureLog.warn(".sp_feature.Login", "Will NOT pull shop data due to missing session");
            }
        }
    }

    /**
     * Maps a server error code to a ServerStatus, and a null code gives NO_DATA. Code 1 depends on
     * oldAccount. refreshSession passes true for guests, so 1 becomes OK there, while the other
     * callers pass false and get ACCOUNT_EXISTS. Codes 3 and 20 both become LICENSE_EXPIRED. Any
     * unlisted code, for example 7, falls through to OTHER.
     */
    private ServerStatus toServerStatus(Integer errorCode, boolean oldAccount) {
        ServerStatus status = ServerStatus.NO_DATA;
        if (errorCode != null) {
            int e = errorCode;
            FeatureLog.debug(".sp_feature.Login", "getConnectionResultFromCode: " + errorCode.toString());
            switch (e) {
                case 0:
                    status = ServerStatus.OK;
                    break;
                case 1: {
                    status = oldAccount ? ServerStatus.OK : ServerStatus.ACCOUNT_EXISTS;
                    break;
                }
                case -1:
                    status = ServerStatus.SYSTEM_ERROR;
                    break;
                case 4:
                    status = ServerStatus.ACCOUNT_EXISTS;
                    break;
                case 3:
                case 20:
                    status = ServerStatus.LICENSE_EXPIRED;
                    break;
                case 2:
                    status = ServerStatus.USERNAME_PASSWORD_MISMATCH;
                    break;
                case 10001:
                    status = ServerStatus.TOO_MANY_DEVICES;
                    break;
                default:
                    status = ServerStatus.OTHER;
                    break;
            }
        }
        return status;
    }

    /**
     * Registers the device as a guest and then opens a session. The id serves as both user name
     * and password, both in the stored credentials and in the session request.
     */
    private void loginGuest(final String id) {
        FeatureLog.logEntry(".sp_feature.Login");
        // The task's fields carry the server responses from doInBackground on the worker thread to
        // onPostExecute on the main thread.
        AsyncTask<Void, Void, ServerStatus> asyncTask = new AsyncTask<Void, Void, ServerStatus>() {
            ServerStatus resultStatus = ServerStatus.NO_DATA;
            RegisterResult registrationResponse;
            LoginResult loginresponse;
            String gcmId;

            @Override
            protected void onPreExecute() {
                FeatureLog.debug(".sp_feature.Login", "onPreExecute");
                if (loginCallback != null) {
                    loginCallback.onLoginStarted();
                }
            }

            @Override
            protected ServerStatus doInBackground(Void... params) {
                // When the device is offline, onConnectionError is called from the worker thread.
                // resultStatus stays NO_DATA, so onPostExecute then also calls
                // onLoginFailed(NO_DATA).
                if (ConnectionUtils.isConnected(activity)) {
                    try {
                        registrationResponse = syncClient.registerGuest(id);
                        if (registrationResponse.succeeded) {//registered with username & pass successfully
                            // Local data is wiped only after the registration succeeds, so a
                            // rejected registration leaves the previous user's data in place.
                            resetUserData(LoginType.GUEST);
                            TrainerApplication.getAppSettings().putBoolean("zip_file_extracted", false);
                            gcmId = getGcmId();
                            // The last argument is true only in this guest flow. registerAndLogin
                            // and loginWithCredentials pass false.
                            syncClient.storeCredentials(registrationResponse.response, id, id, true);
                            loginresponse = syncClient.fetchSession(id, id, gcmId);
                            FeatureLog.debug(".sp_feature.Login", "doInBackground: loginresponse.loginPass = " + loginresponse.authenticated);
                            FeatureLog.debug(".sp_feature.Login", "doInBackground: loginresponse.account.ResultCode = " + loginresponse.account.status);
                            // There are three outcomes. Authenticated and completed gives OK.
                            // Authenticated but not completed retries the metadata pull with the
                            // account's URL and version, and an exception there gives
                            // SYSTEM_ERROR. Not authenticated maps the error code.
                            if (loginresponse.authenticated && loginresponse.completed) {
                                resultStatus = ServerStatus.OK;
                                syncClient.getConnectionInfo();

                            } else if (loginresponse.authenticated && !loginresponse.completed) {

                                FeatureLog.info(".sp_feature.Login", "Failed to pull metadata from server retrying");
                                try {
                                    UnitManager.getInstance().pullMetadata(loginresponse.account.metadataUrl, loginresponse.account.metadataVersion);
                                } catch (Exception e) {
                                    FeatureLog.info(".sp_feature.Login", "Failed to pull metadata from server");
                                    resultStatus = ServerStatus.SYSTEM_ERROR;
                                }
                            } else {
                                FeatureLog.debug(".sp_feature.Login", "doInBackground: Total fail notify user for cause");
                                resultStatus = toServerStatus(loginresponse.errorCode, false);
                            }
                        } else {
                            FeatureLog.debug(".sp_feature.Login", "doInBackground: registrationResponse.pass = false");
                            resultStatus = toServerStatus(registrationResponse.errorCode, false);
                        }

                    } catch (Exception e) {
                        FeatureLog.info(".sp_feature.Login",
                            String.format("Exception during guest registration %s",
                                ConnectionUtils.getStackTraceString(e)));
                    }
                } else {
                    if (loginCallback != null) {
                        loginCallback.onConnectionError(ConnectionError.NO_CONNECITIVITY);
                    }
                }
                FeatureLog.debug(".sp_feature.Login", "doInBackground: will return connectionResult = " + resultStatus.toString());
                return resultStatus;
            }



            @Override
            protected void onPostExecute(ServerStatus connectionResult) {
                // The check reads the field resultStatus, which holds the value doInBackground
                // returned. LICENSE_EXPIRED is not passed to onLoginFailed, so the callback gets
                // no failure report in that case.
                if (resultStatus == ServerStatus.OK) {
                    // The guest's device id is saved as both the stored user name and the
                    // password, and the alias comes from the guest_user string resource.
                    TrainerApplication.getAppSettings().putString(UserDataKey.USER_NAME, id);
                    TrainerApplication.getAppSettings().putString(UserDataKey.PASSWORD, id);
                    TrainerApplication.getAppState().setUserAlias(activity.getString(R.string.guest_user));
                    notifyListener();
                } else {
                    if (loginCallback != null && connectionResult != ServerStatus.LICENSE_EXPIRED) {
                        loginCallback.onLoginFailed(resultStatus);
                    }
                }
                // Cleared after the report, so this callback receives at most one final outcome
                // from the task.
                loginCallback = null;
            }
        };
        asyncTask.execute();
    }

    /**
     * Signs in with existing credentials in two steps. openSession checks them, and only after
     * authentication are the old data wiped and startSession called to finish the session. Unlike
     * the guest and registration flows, this one reports LICENSE_EXPIRED to onLoginFailed.
     */
    private void loginWithEmail(final String emailEncoded, final String passwordEncoded) {
        AsyncTask<Void, Void, ServerStatus> asyncTask = new AsyncTask<Void, Void, ServerStatus>() {
            ServerStatus resultStatus = ServerStatus.NO_DATA;
            LoginResult loginresponse;
            String gcmId;

            @Override
            protected void onPreExecute() {
                if (loginCallback != null) {
                    loginCallback.onLoginStarted();
                }
            }

            @Override
            protected ServerStatus doInBackground(Void... params) {
                if (ConnectionUtils.isConnected(activity)) {
                    try {
                        gcmId = getGcmId();
                        loginresponse = syncClient.openSession(emailEncoded, passwordEncoded, gcmId);
                        if (loginresponse.authenticated) {//login with username & pass successfully
                            resetUserData(LoginType.EMAIL);
                            // The final false is the guest flag. refreshSession passes true here
                            // for a guest account.
                            loginresponse = syncClient.startSession(loginresponse.account, emailEncoded, passwordEncoded, gcmId, false);
                            if (loginresponse.completed) {
                                resultStatus = ServerStatus.OK;
                                syncClient.getConnectionInfo();
                            } else {

                                FeatureLog.info(".sp_feature.Login", "Failed to pull metadata from server retrying");
                                try {
                                    UnitManager.getInstance().pullMetadata(loginresponse.account.metadataUrl, loginresponse.account.metadataVersion);
                                } catch (Exception e) {
                                    FeatureLog.info(".sp_feature.Login", "Failed to pull metadata from server");
                                    resultStatus = ServerStatus.SYSTEM_ERROR;
                                }
                            }
                        } else {
                            resultStatus = toServerStatus(loginresponse.errorCode, false);
                        }
                    } catch (Exception e) {
                        FeatureLog.info(".sp_feature.Login",
                            String.format("Exception during guest registration %s",
                                ConnectionUtils.getStackTraceString(e)));
                    }

                } else {
                    if (loginCallback != null) {
                        loginCallback.onConnectionError(ConnectionError.NO_CONNECITIVITY);
                    }
                }
                return resultStatus;
            }



            @Override
            protected void onPostExecute(ServerStatus connectionResult) {

                // On success the email value becomes the stored user name and also the displayed
                // alias.
                if (ServerStatus.OK.equals(resultStatus)) {
                    TrainerApplication.getAppSettings().putString(UserDataKey.USER_NAME, emailEncoded);
                    TrainerApplication.getAppSettings().putString(UserDataKey.PASSWORD, passwordEncoded);
                    TrainerApplication.getAppState().setUserAlias(emailEncoded);
                    notifyListener();
                } else {
                    if (loginCallback != null) {
                        loginCallback.onLoginFailed(resultStatus);
                    }
                }
                loginCallback = null;
            }
        };
        asyncTask.execute();
    }

    /**
     * Turns the current guest into a named user. The server gets the new credentials together with
     * the current session id, after which the flow runs the same session steps as a new
     * registration and stores the account type EMAIL.
     */
    private void registerAndLogin(final String sendAlias, final String username, final String password) {
        AsyncTask<Void, Void, ServerStatus> asyncTask = new AsyncTask<Void, Void, ServerStatus>() {
            ServerStatus resultStatus = ServerStatus.NO_DATA;
            RegisterResult registrationResponse;
            LoginResult loginresponse;
            String gcmId;
            String deviceId;

            @Override
            protected void onPreExecute() {
                if (loginCallback != null) {
                    loginCallback.onLoginStarted();
                }
            }

            @Override
            protected ServerStatus doInBackground(Void... params) {
                if (ConnectionUtils.isConnected(activity)) {
                    try {
                        // The session id of the guest is what is sent as the device id argument.
                        deviceId = TrainerApplication.getSession().getSessionId();
                        registrationResponse = syncClient.registerGuestAsUser(username, password, deviceId);
                        if (registrationResponse.succeeded) {//registered with username & pass successfully
                            resetUserData(LoginType.EMAIL);

                            gcmId = getGcmId();
                            // Credentials are stored before fetchSession, which then signs in with
                            // the same user name and password.
                            syncClient.storeCredentials(registrationResponse.response, username, password, false);
                            loginresponse = syncClient.fetchSession(username, password, gcmId);
                            if (loginresponse.authenticated && loginresponse.completed) {
                                resultStatus = ServerStatus.OK;
                                syncClient.getConnectionInfo();
                            } else if (loginresponse.authenticated && !loginresponse.completed) {
                                FeatureLog.info(".sp_feature.Login", "Failed to pull metadata from server retrying");
                                try {
                                    UnitManager.getInstance().pullMetadata(loginresponse.account.metadataUrl, loginresponse.account.metadataVersion);
                                } catch (Exception e) {
                                    FeatureLog.info(".sp_feature.Login", "Failed to pull metadata from server");
                                    resultStatus = ServerStatus.SYSTEM_ERROR;
                                }
                            } else {
                                resultStatus = toServerStatus(loginresponse.errorCode, false);
                            }
                        } else {
                            resultStatus = toServerStatus(registrationResponse.errorCode, false);
                        }
                    } catch (Exception e) {
                        FeatureLog.info(".sp_feature.Login",
                            String.format("Exception during guest registration %s",
                                ConnectionUtils.getStackTraceString(e)));
                    }
                } else {
                    if (loginCallback != null) {
                        loginCallback.onConnectionError(ConnectionError.NO_CONNECITIVITY);
                    }
                }
                return resultStatus;
            }
            @Override
            protected void onPostExecute(ServerStatus connectionResult) {

                // On success the given alias, not the user name, becomes the displayed name.
                // LICENSE_EXPIRED is again kept from onLoginFailed.
                if (ServerStatus.OK.equals(resultStatus)) {
                    TrainerApplication.getAppSettings().putString(UserDataKey.USER_NAME, username);
                    TrainerApplication.getAppSettings().putString(UserDataKey.PASSWORD, password);
                    FeatureLog.info(".sp_feature.Login", String.format("Will set the user alias to %s", sendAlias));
                    TrainerApplication.getAppState().setUserAlias(sendAlias);
                    notifyListener();
                } else {
                    if (loginCallback != null) {
                        if (resultStatus != ServerStatus.LICENSE_EXPIRED)
                            loginCallback.onLoginFailed(resultStatus);
                    }
                }
                loginCallback = null;
            }
        };
        asyncTask.execute();
    }


    /**
     * Wipes the previous user's local state before a new account takes over, and is called from
     * doInBackground in every flow. The order matters. getLoginType still returns the previous
     * type during the guest check below, and setLoginType runs last to store the new one. Example:
     * a guest registering through registerAndLogin takes the guest branch, keeps the app settings,
     * and only then writes EMAIL.
     */
    private void resetUserData(LoginType loginType) {
        FeatureLog.debug("SP_ST Login", "Resetting user older data, previous account type is " + getLoginType().name());
        //Reset download manager
        TrainerApplication.getAppSettings().putBoolean("zip_file_extracted", false);
        // Pending downloads are cancelled before the download list is cleared, so none finishes
        // for the old user after the reset.
        TrainerApplication.getDownloaderService().cancelDownloads();
        TrainerApplication.getDownloaderService().clearDownloads();
        //Delete old user picture
        String imagePath = TrainerApplication.getAppState().getUserPhotoPath();
        // A null or blank photo path skips deletion. A set path whose file is missing is only
        // logged.
        if (imagePath != null && imagePath.trim().length() > 0) {
            File file = new File(imagePath);
            String message;
            if (file.exists()) {
                message = "Erasing user photo ended with a result of - " + String.valueOf(file.delete());
            } else {
                message = "User path was " + String.valueOf(imagePath) + " (i. e. not empty) but the file does not exist.";
            }
            FeatureLog.debug(".sp_feature.Login", message);
        }
        //Reset local database
        TrainerApplication.clearDatabase();
        //Reset sync time and sentence counter
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // A last sync time of zero makes the next sync start from scratch for the new account.
        editor.putLong("LAST_SYNC_TIME_KEY", 0); //reset the last sync data we had from different user
        editor.putInt("sentence_counter", 0);
        // commit writes synchronously, which is acceptable because this method runs on a worker
        // thread.
        editor.commit();
        //Reset Facebook session unless logging in with Facebook
        if (loginType != LoginType.FACEBOOK)
            FacebookSession.clearSession();
        //Reset all counters for local database
        TrainerApplication.resetCounters();
        // The branch follows the previous account type. A guest has only its session credentials,
        // account id (set to -1), alias, progress and last sync time reset. Any other type loses
        // all app settings and every shared preferences file, which also removes ACCOUNT_TYPE
        // until the next line writes it again.
        if (getLoginType() == LoginType.GUEST) {
            //reset guest user
            FeatureLog.verbose(".sp_feature.Login", "User is guest. Erasing all the previous data");
            TrainerApplication.getSession().setCredentials(null, null, true);
            TrainerApplication.getSession().setAccountId(-1);
            TrainerApplication.getAppState().setUserAlias(null);
            TrainerApplication.getUserProgress().reset();
            TrainerApplication.getLmsConnection().resetLastSyncTime(activity);
        } else {
            FeatureLog.verbose(".sp_feature.Login", "User is not guest. Resetting related data");
            //Reset stored app settings
            TrainerApplication.getAppSettings().clear();
            //Reset shared preferences related to old user
            clearSharedPreferences();
        }
        // Stores the new type only after the previous type has been used above.
        setLoginType(loginType);
    }

    /**
     * Finishes a Facebook sign-in with the access token. Data are reset and push id, provider and
     * token set on the client. The flags then pick the session. With initSession, an expired
     * session is renewed, otherwise a successful result is built without any server call. With
     * useSession, a session is created with the stored id. Otherwise a new Facebook login is made.
     * Example: login(callback) on a Facebook account whose session has not expired ends here with
     * OK and no server request.
     */
    private void loginFacebook(final String accessToken) {
        AsyncTask<Void, Void, ServerStatus> asyncTask = new AsyncTask<Void, Void, ServerStatus>() {
            ServerStatus resultStatus = ServerStatus.NO_DATA;
            // Created up front so that the reuse branch can fill in its flags and code without a
            // server response.
            LoginResult loginResult = new LoginResult();
            String errorDetails;

            @Override
            protected ServerStatus doInBackground(Void... params) {
                try {
                    FeatureLog.info(".sp_feature.Login",
                        String.format("Started connecting with LMS using facebook credentials, parameters values is -\nmInitSession : %s, mSessionExpired: %s, mUseSession: %s, mEmptySession:%s", String.valueOf(initSession), String.valueOf(sessionExpired), String.valueOf(useSession), String.valueOf(emptySession)));
                    // Unlike the other flows, the reset happens before any server response, so it
                    // also runs when the sign-in later fails.
                    resetUserData(LoginType.FACEBOOK);
                    String gcmId = getGcmId();
                    syncClient.setPushId(gcmId);
                    // Leaves guest mode before any session request is made with the Facebook
                    // token.
                    TrainerApplication.getSession().setGuestMode(false);
                    FeatureLog.verbose(".sp_feature.Login", String.format("Facebook connected succesfully with token %s", "***"));
                    syncClient.getSettings().setLoginProvider(Session.LoginProvider.FACEBOOK);
                    syncClient.setFacebookToken(accessToken);
                    if (initSession) {
                        FeatureLog.info(".sp_feature.Login", String.format("Initializing session"));
                        try {
                            String logMessage = " ";
                            // Only an expired session is renewed, and sessionId is then reread
                            // because the renewal changes the stored session.
                            if (sessionExpired) {
                                loginResult = syncClient.renewFacebookSession(accessToken, gcmId);
                                sessionId = TrainerApplication.getSession().getSessionId();
                                logMessage = "Session expired new session string is - " + sessionId;
                            } else {
                                // These values send the status check below straight to OK.
                                loginResult.authenticated = true;
                                loginResult.completed = true;
                                loginResult.errorCode = 0;
                                logMessage = "Using old session";
                            }
                            FeatureLog.debug(".sp_feature.Login", logMessage);
                        } catch (Exception e) {
                            FeatureLog.info(".sp_feature.Login", "Exception while trying to renew session data");
                            errorDetails = ConnectionUtils.getStackTraceString(e);
                            FeatureLog.info(".sp_feature.Login", String.format("details %s", errorDetails));
                        }
                    } else {
                        if (useSession) {
                            FeatureLog.info(".sp_feature.Login", String.format("Facebook connection using existing session (app session)"));
                            if (emptySession) {
                                try {
                                    // isLoggedIn is called for its effect on the stored session,
                                    // and the new id is read right after it.
                                    syncClient.isLoggedIn();
                                    sessionId = TrainerApplication.getSession().getSessionId();
                                    FeatureLog.info(".sp_feature.Login", "old session was empty or null trying again with new session " + sessionId);
                                } catch (Exception e) {
                                    FeatureLog.info(".sp_feature.Login", "Exception exception while trying to change credentials with new session");
                                    errorDetails = ConnectionUtils.getStackTraceString(e);
                                    FeatureLog.info(".sp_feature.Login", String.format("details %s", errorDetails));
                                }
                            }
                            loginResult = syncClient.createSessionWithId(accessToken, gcmId, sessionId);
                        } else {
                            FeatureLog.info(".sp_feature.Login", "Connecting to facebook, no session will acquire one during registration");
                            loginResult = syncClient.loginWithFacebook(accessToken, gcmId);
                        }
                    }
                    FeatureLog.info(".sp_feature.Login",
                        String.format("Login with facebook pass %s loginresponse error code %d loginresponse pull metadata %s", String.valueOf(loginResult.authenticated), loginResult.errorCode, String.valueOf(loginResult.completed)));
                    // Copies the server's user name into settings and the session, and drops any
                    // stored password, because a Facebook account signs in with a token.
                    if (loginResult != null && loginResult.account != null && loginResult.account.userName != null) {
                        FeatureLog.info(".sp_feature.Login",
                            String.format("********************* user data %s ************************", String.valueOf(loginResult.account.userName)));
                        TrainerApplication.getAppSettings().putString(UserDataKey.USER_NAME, loginResult.account.userName);
                        TrainerApplication.getAppSettings().remove(UserDataKey.PASSWORD);
                        TrainerApplication.getSession().setCredentials(loginResult.account.userName,null,false);
                    }
                    // Same three outcomes as the other flows: full success, a metadata retry that
                    // yields SYSTEM_ERROR if it throws, or a mapped error code.
                    if (loginResult.authenticated && loginResult.completed) {
                        resultStatus = ServerStatus.OK;
                        syncClient.getConnectionInfo();

                    } else if (loginResult.authenticated && !loginResult.completed) {

                        FeatureLog.info(".sp_feature.Login", "Failed to pull metadata from server retrying");
                        try {
                            UnitManager.getInstance().pullMetadata(loginResult.account.metadataUrl, loginResult.account.metadataVersion);
                        } catch (Exception e) {
                            FeatureLog.info(".sp_feature.Login", "Failed to pull metadata from server");
                            resultStatus = ServerStatus.SYSTEM_ERROR;
                        }
                    } else {
                        resultStatus = toServerStatus(loginResult.errorCode, false);
                    }
                } catch (Exception e) {
                    FeatureLog.info(".sp_feature.Login",
                        String.format("An exception occured after FB connection details are %s",
                            ConnectionUtils.getStackTraceString(e)));
                }
                return resultStatus;
            }

            @Override
            protected void onPostExecute(ServerStatus connectionResult) {
                FeatureLog.info(".sp_feature.Login",
                    String.format("Authenticated with LMS. LMS session id is %s", syncClient.getSettings().getSessionId()));
                // On success the stored user name and password are removed from app settings
                // again, including the name written above, while the session keeps its
                // credentials. Every failure, LICENSE_EXPIRED included, goes to onLoginFailed.
                if (ServerStatus.OK.equals(resultStatus)) {
                    FeatureLog.info(".sp_feature.Login", "User email removed - " + TrainerApplication.getAppSettings().remove(UserDataKey.USER_NAME) + " Password removed - " + TrainerApplication.getAppSettings().remove(UserDataKey.PASSWORD));
                    notifyListener();
                } else {
                    if (loginCallback != null) {
                        loginCallback.onLoginFailed(resultStatus);
                    }
                }
                loginCallback = null;
            }
        };
        asyncTask.execute();

    }

    /**
     * Registers a brand-new user and then opens a session with the same credentials. It matches
     * registerAndLogin except that the registration call carries no device or session id.
     */
    private void loginWithCredentials(String sendAlias, final String username, final String password) {
        AsyncTask<Void, Void, ServerStatus> asyncTask = new AsyncTask<Void, Void, ServerStatus>() {
            ServerStatus resultStatus = ServerStatus.NO_DATA;
            LoginResult loginresponse;
            RegisterResult registrationResponse;
            String gcmId;

            @Override
            protected void onPreExecute() {
                if (loginCallback != null) {
                    loginCallback.onLoginStarted();
                }
            }

            @Override
            protected ServerStatus doInBackground(Void... params) {
                if (ConnectionUtils.isConnected(activity)) {
                    try {
                        // Registration comes first, and a failure there is mapped from the
                        // registration's own error code without any sign-in attempt.
                        registrationResponse = syncClient.registerNewUser(username, password);
                        if (registrationResponse.succeeded) {//registered with username & pass successfully
                            resetUserData(LoginType.EMAIL);
                            gcmId = getGcmId();
                            syncClient.storeCredentials(registrationResponse.response, username, password, false);
                            loginresponse = syncClient.fetchSession(username, password, gcmId);
                            if (loginresponse.authenticated && loginresponse.completed) {
                                resultStatus = ServerStatus.OK;
                                syncClient.getConnectionInfo();
                            } else if (loginresponse.authenticated && !loginresponse.completed) {

                                FeatureLog.info(".sp_feature.Login", "Failed to pull metadata from server retrying");
                                try {
                                    UnitManager.getInstance().pullMetadata(loginresponse.account.metadataUrl, loginresponse.account.metadataVersion);
                                } catch (Exception e) {
                                    FeatureLog.info(".sp_feature.Login", "Failed to pull metadata from server");
                                    resultStatus = ServerStatus.SYSTEM_ERROR;
                                }
                            } else {
                                resultStatus = toServerStatus(loginresponse.errorCode, false);
                            }
                        } else {
                            resultStatus = toServerStatus(registrationResponse.errorCode, false);
                        }
                    } catch (Exception e) {
                        FeatureLog.info(".sp_feature.Login",
                            String.format("Exception during guest registration %s",
                                ConnectionUtils.getStackTraceString(e)));
                    }
                } else {
                    if (loginCallback != null) {
                        loginCallback.onConnectionError(ConnectionError.NO_CONNECITIVITY);
                    }
                }
                return resultStatus;
            }



            @Override
            protected void onPostExecute(ServerStatus connectionResult) {

                // Stores the credentials and the given alias on success, and LICENSE_EXPIRED is
                // not passed to onLoginFailed.
                if (ServerStatus.OK.equals(resultStatus)) {
                    TrainerApplication.getAppSettings().putString(UserDataKey.USER_NAME, username);
                    TrainerApplication.getAppSettings().putString(UserDataKey.PASSWORD, password);
                    TrainerApplication.getAppState().setUserAlias(sendAlias);
                    notifyListener();
                } else {
                    if (loginCallback != null) {
                        if (resultStatus != ServerStatus.LICENSE_EXPIRED)
                            loginCallback.onLoginFailed(resultStatus);
                    }
                }
                loginCallback = null;
            }
        };
        asyncTask.execute();
    }

    /**
     * Announces the start, checks connectivity, then starts the Facebook login from the worker
     * thread. The token arrives later through FacebookLoginCallback, which starts loginFacebook as
     * a separate task, so this task finishes before any sign-in result exists.
     */
    private void facebookLogin() {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                if (loginCallback != null) {
                    loginCallback.onLoginStarted();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // When offline, the callback is told and no Facebook login starts, but
                // loginCallback is not cleared here.
                if (!ConnectionUtils.isConnected(activity)) {
                    if (loginCallback != null) {
                        loginCallback.onConnectionError(ConnectionError.NO_CONNECITIVITY);
                    }
                    return null;
                }

                FacebookSession.login(activity, new FacebookLoginCallback() {
                    @Override
                    public void onAccessToken(String token) {
                        loginFacebook(token);
                    }

                    // A cancelled Facebook dialog reports onLoginCancelled once and then drops the
                    // callback.
                    @Override
                    public void onCancel() {
                        if (loginCallback != null) {
                            loginCallback.onLoginCancelled();
                            loginCallback = null;
                        }
                    }
                });

                return null;
            }

        };
        asyncTask.execute();
    }

    /**
     * Removes all preferences of the app. It empties each file in the shared_prefs folder next to
     * the files directory through its editor, using the file name without ".xml" as the preference
     * name. After a one-second pause it deletes the files, then clears the default preferences and
     * two named sets through their editors once more.
     */
    private void clearSharedPreferences() {
        FeatureLog.verbose(".sp_feature.Login", "Clearing shared prefernces directory");

        final File prefsDir = new File(activity.getFilesDir().getParent() + "/shared_prefs/");
        final String[] prefsFiles = prefsDir.list();
        for (int i = 0; i < prefsFiles.length; i++) {
            activity.getSharedPreferences(prefsFiles[i].replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ignored) {
        }
        // Deletes the files listed before the pause, so files created since the listing are left
        // in place.
        for (int i = 0; i < prefsFiles.length; i++) {
            new File(prefsDir, prefsFiles[i]).delete();
        }
        // Exceptions while clearing these sets are logged and not passed on.
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
            editor = activity.getSharedPreferences("AlarmReceiver_SharedPreferences", Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
            editor = activity.getSharedPreferences("SP_APP_CONFIG", Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
        } catch (Exception e) {
            FeatureLog.logException(".sp_feature.Login");
        }

    }

    /**
     * Runs after a successful sign-in on the main thread. It initialises the server connection,
     * then reports success only when banners and purchase plans are both available. Missing
     * banners are reported ahead of missing plans. Example: banners disabled and plans enabled
     * with no PURCHASE_PLANS stored gives onPurchasePlansMissing. The callback is not cleared
     * here, and the callers clear it.
     */
    private void notifyListener() {

        //Seeing that we have successfully logged in lets check if we have banners
        TrainerApplication.getLmsConnection().initialize(activity.getApplicationContext());
        boolean hasPlans = hasPurchasePlans();
        boolean hasBanners = hasBanners();

        if (hasBanners && hasPlans) {
            FeatureLog.verbose(".sp_feature.Login", "Has both banners and purchase plans notifing the listener on success");
            if (loginCallback != null) {
                loginCallback.onLoginSuccess();
            }
        } else {
            if (!hasBanners) {
                FeatureLog.info(".sp_feature.Login", "Missing banners");
                if (loginCallback != null) {
                    loginCallback.onBannersMissing();
                }
            } else {
                FeatureLog.info(".sp_feature.Login", "Missing purchase plans");
                if (loginCallback != null) {
                    loginCallback.onPurchasePlansMissing();
                }
            }
        }
    }

    /**
     * Returns the push registration id, or null when Google Play services are unavailable. A
     * stored id is reused, and a new registration is requested only when the stored one is null or
     * empty. The callers run it on the worker thread.
     */
    private String getGcmId() {
        String gcmId = null;

        if(TrainerApplication.isGooglePlayServicesAvailable()) {
            final PushRegistrar pushRegistrar = new PushRegistrar(activity);
            gcmId = pushRegistrar.getRegistrationId();
            if (gcmId == null || gcmId.isEmpty()) {
                FeatureLog.debug(".sp_feature.Login", "Acquiring new GCM registration id.");
                gcmId = pushRegistrar.register(activity);
            }
        }
        else {
            FeatureLog.info(".sp_feature.Login", "*************** Google services is not available in this device!! ***************");
        }
        FeatureLog.debug(".sp_feature.Login", "The gcm id is set to - " + gcmId);
        return gcmId;
    }

    /**
     * True when the banner feature is disabled, or when banner metadata is stored.
     */
    private boolean hasBanners (){
        return !TrainerApplication.getApplicationHelper (). isBannersEnabled () ||
                TrainerApplication.getAppSettings ()
                        .getString (UserDataKey.BANNER_LIST_METADATA)!= null;
    }

    /**
     * True when purchase plans are disabled, or when plan data is stored.
     */
    private boolean hasPurchasePlans(){
        return !TrainerApplication.getApplicationHelper (). isPurchasePlansEnabled () ||
                TrainerApplication.getAppSettings(). getString(UserDataKey.PURCHASE_PLANS)!= null;
    }

    /**
     * Renews the session for the stored account. Email and guest accounts take the credentials
     * from the session, falling back to app settings, and contact the server only when
     * sessionExpired is set. A Facebook account hands over to loginFacebookUser. Example:
     * openSession failing with code 3 leaves the status OK and leads to notifyListener.
     */
    private void refreshSession() {

        AsyncTask <Void, Void , ServerStatus > asyncTask = new AsyncTask <Void, Void, ServerStatus > () {
            // Starts as OK, so a NONE account, an unexpired session or a code-3 rejection all end
            // in notifyListener.
            ServerStatus resultStatus = ServerStatus.OK;
            LoginResult loginResult = new LoginResult();

            @Override
            protected ServerStatus doInBackground (Void ... params){
                try {
                    if (getLoginType() == LoginType.EMAIL || getLoginType() == LoginType.GUEST) {
                        String userName =TrainerApplication.getSession().getUsername();
                        if (userName==null || TextUtils.isEmpty(userName))
                            userName =TrainerApplication.getAppSettings().getString(UserDataKey.USER_NAME);
                        String password =TrainerApplication.getSession().getPassword();
                        if (password==null || TextUtils.isEmpty(password))
                            password =TrainerApplication.getAppSettings().getString(UserDataKey.PASSWORD);
                        FeatureLog.info(".sp_feature.Login", "Account used is " + getLoginType().name());
                        FeatureLog.info(".sp_feature.Login", "User name used is " + userName);
                        FeatureLog.info(".sp_feature.Login", "User password used is " + "***");
                        String gcmId = getGcmId();
                        if (sessionExpired) {
                            loginResult = syncClient.openSession(userName, password, gcmId);
                            if (loginResult.authenticated) {//login with username & pass successfully
                                // The guest flag lets a guest account finish the session through
                                // the same two-step open and start as an email account.
                                loginResult= syncClient.startSession(loginResult.account, userName, password, gcmId, loginType.equals(LoginType.GUEST));
                                if (loginResult.completed) {
                                    syncClient.getConnectionInfo();
                                } else {
                                    resultStatus = toServerStatus(loginResult.errorCode, getLoginType() == LoginType.GUEST);
                                }
                            } else if (loginResult.errorCode != 3) {
                                resultStatus = toServerStatus(loginResult.errorCode, getLoginType() == LoginType.GUEST);
                            }
                        }
                    } else if (getLoginType() == LoginType.FACEBOOK) {
                        // The Facebook flow starts its own tasks and reports its own outcome to
                        // the same callback.
                        loginFacebookUser(loginCallback);
                    }
                } catch (LmsException e) {
                    int errorCode = e.getErrorCode();
                    loginResult.errorCode = errorCode;
                    if (errorCode == 2) {
                        resultStatus = ServerStatus.USERNAME_PASSWORD_MISMATCH;
                    } else if (errorCode == -1) {
                        resultStatus = ServerStatus.SYSTEM_ERROR;
                    } else if (errorCode == 3 || errorCode == 20) {
                        resultStatus = ServerStatus.LICENSE_EXPIRED;
                    } else {
                        resultStatus = toServerStatus(loginResult.errorCode, loginType.equals(LoginType.GUEST));
                    }
                } catch (Exception e) {
                    resultStatus = ServerStatus.NO_DATA;
                    FeatureLog.info(".sp_feature.Login",
                            String.format("An error with the following details has occured while authenticating for LMS session with facebook user stack trace%n%s",
                                    ConnectionUtils.getStackTraceString(e)));
                }
                return resultStatus;
            }

            @Override
            protected void onPostExecute (ServerStatus connectionResult){
                // The Facebook login reports its own result
                if (getLoginType() == LoginType.FACEBOOK) {
                    // Returning here leaves loginCallback set, so the Facebook flow can still
                    // report to it.
                    return;
                }
                if (connectionResult.equals(ServerStatus.OK)) {
                    notifyListener();
                } else {
                    if (loginCallback != null) {
                        loginCallback.onLoginFailed(connectionResult);
                    }
                }
                loginCallback = null;
            }
        };
        asyncTask.execute();
    }



    /**
     * Takes the expiry time from the session, or from app settings when the session holds -1 and
     * the stored value is positive. The session counts as valid only when at least three whole
     * hours remain and a session id exists. Example: 2 h 59 min left gives toHours 2, so it is
     * expired. A missing expiry also means expired.
     */
    public static boolean isSessionExpired() {
        long expireTimeSetting = TrainerApplication.getSession().getSessionExpiration();
        Long expireTimeDb=   TrainerApplication.getAppSettings().getLong(UserDataKey.SESSION_EXPIRATION_MILLIS);
        long expireTimeFinal = -1L;
        String sessionStr = TrainerApplication.getSession().getSessionId();
        if (expireTimeSetting != -1) {
            expireTimeFinal = expireTimeSetting;
            FeatureLog.verbose(".sp_feature.Login", "session expiration time is set from prefs");
        } else if (expireTimeDb!=null && expireTimeDb > 0) {
            expireTimeFinal = expireTimeDb;
            FeatureLog.verbose(".sp_feature.Login", "session expiration time is set from DB");
        }
        boolean isExpired = true;

        //if it's -1 we set isExpired true
        if (expireTimeFinal > -1) {
            long timeDiffMillis = expireTimeFinal - System.currentTimeMillis();
            if (TimeUnit.MILLISECONDS.toHours(timeDiffMillis) >= 3 && sessionStr!=null) {
                isExpired = false;
            }
        } else {
            FeatureLog.info(".sp_feature.Login", "No server session expiration time!!");
        }

        FeatureLog.warn(".sp_feature.Login", "?: Is session isExpired: " + isExpired);
        return isExpired;
    }

    /**
     * An empty stored value falls back to defaultLoginType. A stored name that is not a LoginType
     * constant makes valueOf throw IllegalArgumentException.
     */
    private LoginType readLoginType() {
        String account = TrainerApplication.getAppSettings().getString(UserDataKey.ACCOUNT_TYPE );
        if (TextUtils.isEmpty(account)) {
            return defaultLoginType();
        } else {
            return LoginType.valueOf(account);
        }
    }

    /**
     * Only GUEST or NONE can result: GUEST when the session is in guest mode, NONE otherwise or
     * when there is no session.
     */
    private LoginType defaultLoginType() {
        Session session = TrainerApplication.getSession();
        if (session == null) {
            return LoginType.NONE;
        }
        if (session.isGuestMode()) {
            return LoginType.GUEST;
        }
        return LoginType.NONE;
    }

    /**
     * Checks connectivity and session expiry off the main thread, then picks the next step.
     * Offline reports the error and stops. A pending REAUTHENTICATE flag triggers a full sign-in
     * for the stored account type. An expired session triggers refreshSession. Otherwise the
     * stored session is kept and notifyListener runs.
     */
    private void runChecksAndLogin() {
        AsyncTask <Void, Void, ConnectionError > asyncTask = new AsyncTask <Void, Void, ConnectionError > () {
            ConnectionError error = ConnectionError.NONE;

            @Override
            protected void onPreExecute () {
                if (loginCallback != null) {
                    loginCallback.onLoginStarted();
                }
            }

            @Override
            protected ConnectionError doInBackground (Void...params) {
                boolean isConnected = ConnectionUtils.isConnected(activity);
                // Expiry is computed even when offline, and the result stays in the field for
                // later Facebook and refresh flows.
                sessionExpired = isSessionExpired();
                if (!isConnected) {
                    error = ConnectionError.NO_CONNECITIVITY;
                }
                return error;
            }



            @Override
            protected void onPostExecute (ConnectionError result){
                if (!result.equals(ConnectionError.NONE)) {
                    if (loginCallback != null) {
                        loginCallback.onConnectionError(result);
                        loginCallback = null;
                    }
                    return;
                }
                // The flag is removed before the new sign-in, so it triggers one full sign-in
                // only. Plans and banners are removed too, so notifyListener reports them missing
                // unless they are stored again.
                if (TrainerApplication.getAppSettings().getBoolean(UserDataKey.REAUTHENTICATE, false)) {
                    TrainerApplication.getAppSettings().remove(UserDataKey.REAUTHENTICATE);
                    FeatureLog.debug(".sp_feature.Login", "runChecksAndLogin: reset plans & banners");
                    TrainerApplication.getAppSettings().remove(UserDataKey.PURCHASE_PLANS);
                    TrainerApplication.getAppSettings().remove(UserDataKey.BANNER_LIST_METADATA);
                    if (getLoginType() == LoginType.FACEBOOK) {
                        loginFacebookUser(loginCallback);
                    } else if (LoginType.GUEST.equals(loginType)) {
                        loginWithDeviceId(loginCallback);
                    } else {
                        // An email account signs in again with the user name and password stored
                        // at its last successful login.
                        login (TrainerApplication.getAppSettings().getString(UserDataKey.USER_NAME),
                                TrainerApplication.getAppSettings().getString (UserDataKey.PASSWORD),
                                loginCallback);
                    }
                } else if (sessionExpired) {
                    refreshSession();
                } else {
                    notifyListener();
                }
            }


        };
        asyncTask.execute();
    }

    /**
     * Passes every activity result on to the Facebook session, whatever its request code.
     */
    public void onActivityResult (int requestCode, int resultCode, Intent data){
        FeatureLog.info(".sp_feature.Login", "onActivityResult called");
        FacebookSession.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Sets initSession, so a later Facebook sign-in in this handler renews or reuses the existing
     * session instead of creating a new one.
     */
    public void login(final LoginCallback callback) {
        loginCallback = callback;
        initSession = true;
        runChecksAndLogin();
    }

    /**
     * Writes the type's name under ACCOUNT_TYPE and also passes it to IntentUtils. The cached
     * field is not assigned here.
     */
    public void setLoginType(LoginType loginType){
        IntentUtils.storeLoginType(loginType);
        TrainerApplication.getAppSettings().putString(UserDataKey.ACCOUNT_TYPE , loginType.name());
    }

    /**
     * Replaces the callback and starts the email sign-in with the values exactly as given.
     */
    public void login(final String username, final String password, final LoginCallback callback) {
        loginCallback = callback;
        loginWithEmail (username, password);
    }


    /**
     * The current type picks the route: a guest is converted in place, and any other type
     * registers as a new user.
     */
    public void register(final String alias, final String username, final String password, final LoginCallback callback) {
        loginCallback = callback;
        if (getLoginType() == LoginType.GUEST) {
            registerAndLogin(alias, username, password);
        } else {
            loginWithCredentials(alias, username, password);
        }
    }

    /**
     * Based on the cached type, so any account type other than NONE counts as signed in.
     */
    public boolean isLoggedIn() {
        return getLoginType() != LoginType.NONE;
    }

    /**
     * Reads the stored type only while the field is null, and writes the result back, so
     * ACCOUNT_TYPE holds a value after the first call even when it was defaulted.
     */
    public LoginType getLoginType() {
        if (loginType == null) {
            FeatureLog.warn(".sp_feature.Login", "requested `_loggedInAccountType` while it's `null`. Trying to reinitialize `_loggedInAccountType`");
            loginType = readLoginType();
            setLoginType(loginType);
        }
        return loginType;
    }

    /**
     * Sets emptySession before starting, so on the useSession path the session is refreshed before
     * createSessionWithId.
     */
    public void loginFacebookUser(LoginCallback callback) {
        FeatureLog.info(".sp_feature.Login", "ENTER: loginFbUser");
        emptySession = true;
        loginCallback= callback;
        facebookLogin();
    }

    public void logoutFacebook(){
        FeatureLog.logEntry(".sp_feature.Facebook");
        FacebookSession.logout();
    }

    /**
     * For a guest, this prepares loginFacebook to create a session with the stored session id, and
     * marks the session empty when that id is blank. Any account type then goes through the
     * Facebook login dialog.
     */
    public void resumeGuest(LoginCallback callback) {
        loginCallback = callback;
        if (getLoginType() == LoginType.GUEST) {
            useSession = true;
            sessionId = TrainerApplication.getSession().getSessionId();
            if (sessionId == null || sessionId.trim().length() < 1)
                emptySession = true;
        }
        facebookLogin();
    }

    /**
     * Uses the device id as the guest's identity, both user name and password.
     */
    public void loginWithDeviceId(LoginCallback callback) {
        loginCallback = callback;
        loginGuest(TrainerApplication.getDeviceInfo().getDeviceId());
    }
    // The names the screens call these members by

    public boolean isUserConnected() {
        return isLoggedIn();
    }

    /**
     * Same as login(callback): sets initSession and runs the connectivity and expiry checks.
     */
    public void initializeSession(LoginCallback callback) {
        login(callback);
    }

    /**
     * Same as loginWithDeviceId: registers the device as a guest.
     */
    public void registerAsGuest(LoginCallback callback) {
        loginWithDeviceId(callback);
    }

    /**
     * Same as loginFacebookUser: marks the session empty and opens the Facebook login.
     */
    public void loginWithFacebook(LoginCallback callback) {
        loginFacebookUser(callback);
    }

    /**
     * Same as login(username, password, callback): starts the email sign-in.
     */
    public void loginWithEmail(String username, String password, LoginCallback callback) {
        login(username, password, callback);
    }

    /** Takes the account connector of the application, as a screen that signs in starts. */
    public void connect() {
        syncClient = TrainerApplication.getLmsConnection();
    }

    /** Tells the screen no more: a sign-in still under way ends without calling it back. */
    public void disconnect() {
        loginCallback = null;
    }
}
