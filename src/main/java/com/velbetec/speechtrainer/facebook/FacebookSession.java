/*
 * Wraps the Facebook SDK in static state shared by the whole process. login creates the
 * CallbackManager, registers a login callback and starts a ProfileTracker, and the host activity
 * must forward its results through onActivityResult for that callback to fire. Tracker changes and
 * lazy lookups in getCurrentUser both rebuild the cached FacebookUser through updateCurrentUser.
 * logout and clearSession unregister the callback, drop the cached user and stop tracking, so a
 * later login starts from new objects.
 */
package com.velbetec.speechtrainer.facebook;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velbetec.speechtrainer.login.image.ProfilePictureTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import sdk.common.util.FeatureLog;

import java.util.Collections;

public class FacebookSession {

    private static final String                          loggerTag = ".sp_feature.Facebook";

    /**
     * Null until login runs and again after logout; while it is null, onActivityResult drops every
     * result.
     */
    private static CallbackManager                       callbackManager;
    private static FacebookUser                          currentUser;
    private static LoginManager                          loginManager;
    /**
     * Only one tracker is kept: login stops the previous one before replacing it.
     */
    private static ProfileTracker                        profileTracker;

    /**
     * Maps the SDK's three outcomes onto the two-method FacebookLoginCallback; cancel and error
     * both end in callback.onCancel, and only the error is logged as such.
     */
    private static FacebookCallback<LoginResult> createLoginCallback(final FacebookLoginCallback callback) {
        return new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                FeatureLog.trace(loggerTag);
                callback.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                FeatureLog.error(loggerTag, "onError called in LoginResult handler");
                callback.onCancel();
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                FeatureLog.trace(loggerTag);
                // The token is read from the SDK's current access token, not from loginResult.
                String accessToken = AccessToken.getCurrentAccessToken().getToken();
                callback.onAccessToken(accessToken);
            }
        };
    }

    /**
     * Immutable snapshot of a Profile's id and name; a null profile gives empty strings, so
     * hasUserId is false.
     */
    public static class FacebookUser {

        private final String userId;
        private final String userName;

        private FacebookUser(Profile profile) {
            if(profile == null){
                FeatureLog.warning(loggerTag, "FacebookUser is instantiated while Profile is null");
            }
            this.userId = profile != null ? profile.getId() : "";
            this.userName = profile != null ? profile.getName() : "";
        }

        public String getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        /**
         * TextUtils.isEmpty treats both null and an empty string as no id.
         */
        public boolean hasUserId() {
            return !TextUtils.isEmpty(userId);
        }

        /** Signed in with Facebook: the profile has an id. */
        public boolean isLoggedIn() {
            return hasUserId();
        }

        /** The name the user is known by on Facebook. */
        public String getLogin() {
            return getUserName();
        }
    }

    /**
     * Never returns null, since each branch keeps a non-null cached user or builds a new one.
     * Without an initialized SDK it resets to an empty user. Otherwise it reads
     * Profile.getCurrentProfile only when no user with an id is cached, so such a user stays until
     * the tracker or logout replaces it. Example: a first call without a profile caches an empty
     * id, and the next call tries the profile again.
     */
    public static FacebookUser getCurrentUser() {

        FeatureLog.trace(loggerTag);
        if (!isSdkInitialized()) {
            updateCurrentUser(null);
        } else {
            if (currentUser == null || !currentUser.hasUserId()) {
                updateCurrentUser(Profile.getCurrentProfile());
            }
        }

        FeatureLog.info(loggerTag, "Returning FBUser to caller, FBUser id: " + currentUser.userId);
        return currentUser;
    }

    /**
     * The registered FacebookCallback only fires when the host activity forwards its results here
     * after login.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void login(Activity activity, FacebookLoginCallback callback) {

        FeatureLog.trace(loggerTag);
        callbackManager = CallbackManager.Factory.create();

        // Stops the previous tracker first so two trackers never both overwrite currentUser.
        stopProfileTracking();
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                FeatureLog.trace(loggerTag);
                updateCurrentUser(newProfile);
            }
        };

        FacebookCallback<LoginResult> loginCallback = createLoginCallback(callback);
        loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, loginCallback);
        // Asks only for the email read permission; the outcome arrives through onActivityResult
        // and loginCallback.
        loginManager.logInWithReadPermissions(activity, Collections.singletonList("email"));
    }

    public static void loadProfilePicture(ImageView imageView) {

        if (FacebookSession.getCurrentUser() == null) {
            return;
        }

        String userId = FacebookSession.getCurrentUser().getUserId();
        String pictureUrl = "https://graph.facebook.com/" + userId + "/picture?type=large";

        RequestCreator requestCreator = Picasso.get().load(pictureUrl);
        // Picasso applies the transformation to the loaded image before placing it into imageView.
        requestCreator.transform(new ProfilePictureTransformation());
        requestCreator.into(imageView);
    }

    /**
     * The only place currentUser gets a new user; a null profile yields an empty one.
     */
    private static void updateCurrentUser(Profile profile){

        currentUser = new FacebookUser(profile);
        FeatureLog.info(loggerTag, "FBUser is updated, id: " + currentUser.userId);
    }

    private static boolean isSdkInitialized(){

        if( !FacebookSdk.isInitialized() ){
            FeatureLog.warning(loggerTag, "getFbUser is called while Facebook SDK isn't initialized");
            return false;
        }

        return true;
    }

    public static void logout() {

        FeatureLog.trace(loggerTag);
        // Without an initialized SDK it returns before touching any state, so callback and tracker
        // stay as they were.
        if( !isSdkInitialized() ){
            return;
        }
        
        currentUser = null;
        // Uses the SDK singleton directly, so it runs even when loginManager is null.
        LoginManager.getInstance().logOut();

        // Both objects exist only after login, and unregistering needs both.
        if (loginManager != null && callbackManager != null) {
            loginManager.unregisterCallback(callbackManager);
        }

        callbackManager = null;
        loginManager = null;
        // Tracking stops before the reference is dropped, so the old tracker can no longer update
        // currentUser.
        stopProfileTracking();
        profileTracker = null;
    }

    /** Ends the Facebook session, as logout does. */
    public static void clearSession() {
        logout();
    }

    public static void stopProfileTracking() {

        FeatureLog.trace(loggerTag);
        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
    }
}
