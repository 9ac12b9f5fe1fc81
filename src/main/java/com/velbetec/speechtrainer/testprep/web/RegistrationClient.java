/*
 * Talks to the backend for account setup. register sends a user's JSON and a session ID to the
 * active server's base URL and parses the XML reply into a RegistrationResponse. authenticate
 * first obtains a push registration ID when Play Services are present. It then sets the
 * credentials and push ID on the shared LMS connection and probes the connection, reporting
 * success only if none of these steps throw.
 */
package com.velbetec.speechtrainer.testprep.web;

import android.content.Context;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.account.SyncClient;
import com.velbetec.speechtrainer.sp_new_client.push.PushRegistrar;
import com.velbetec.speechtrainer.testprep.entities.User;

import lib.core.analytics.events.ActionValue;
import lib.core.analytics.events.AnalyticsEvent;
import sdk.core.server.config.ServerConfig;
import sdk.common.util.Logger;
import sdk.core.util.http.HttpRequest;

import java.io.IOException;

public class RegistrationClient {

    public static final String TAG = "a";

    /**
     * The URL comes from the active configuration but the client key comes from the default one,
     * so the two may differ. An IOException from execute propagates, but an unreadable body gives
     * null because RegistrationResponse.parse swallows errors.
     */
    public static RegistrationResponse register(User user, String sessionId) throws IOException {
        String url = ServerConfig.getActive().getBaseUrl() +
                "/services/examplecorp_rest/k12Register";

        HttpRequest request = new HttpRequest(url, HttpRequest.Method.GET);
        request.setTag(TAG);
        request.setClientKey(ServerConfig.getDefault().getClientKey());
        request.addParam("session_id", sessionId);
        request.addParam("data", user.getAsJSON());
        return RegistrationResponse.parse(request.execute().getBody());
    }

    /**
     * Synchronized, so only one caller at a time changes the shared LMS connection's credentials.
     * Returns false if any step throws. The push registration ID stays null when Play Services are
     * not available.
     */
    public static synchronized boolean authenticate(String userName, String password,
                                                    Context context){
        SyncClient userDataClient = TrainerApplication.getLmsConnection();
        String regId = null;
        if (TrainerApplication.isPlayServicesAvailable()) {
            final PushRegistrar pushRegistrar = new PushRegistrar(context);
            regId = pushRegistrar.getRegistrationId();
            // A stored ID is reused; a new one is requested only when it is null or empty.
            if (regId == null || regId.isEmpty()) {
                regId = pushRegistrar.requestRegistrationId(context);
            }
        }

        Logger.debug(TAG, "\n*****************  Authenticating  *****************\n");
        // The registration ID itself is not written to the log
        Logger.debug(TAG, "\n*****************  RegId  *****************\n  %s  \n", regId == null ? "null" : "****");
        boolean success = false;

        try {
            // The attempt is tracked before any credential is set, so it is counted even when the
            // login then fails.
            TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.MiscSplashScreenLoaded,
                ActionValue.LoginAttemptEmail.toString(),1L);
            userDataClient.setCredentials(userName, password);
            userDataClient.setPushId(regId);

            // The return values of these two calls are ignored; only whether they throw decides
            // success.
            userDataClient.isConnected();
            userDataClient.getConnectionInfo();
            success = true;
        } catch (Exception e) {
            success = false;
        }
        return success;
    }
}
