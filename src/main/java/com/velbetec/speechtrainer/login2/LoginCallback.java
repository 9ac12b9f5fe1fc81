package com.velbetec.speechtrainer.login2;

/**
 * Receives the progress, result and error events of a login attempt.
 */
public interface LoginCallback {

    void onSignedIn();
    void onSignedOut();
    void onConnectionError(ConnectionError error);
    void onServerStatus(ServerStatus serverStatus);
    void onRegistrationRequired();
    void onLoginStarted();
    void onLoginFinished();

    /** The sign-in failed with the server's status (onServerStatus tells it). */
    default void onLoginFailed(ServerStatus serverStatus) {
        onServerStatus(serverStatus);
    }

    /** Signed in, with the shop's banners and plans at hand: the screen moves on (onRegistrationRequired). */
    default void onLoginSuccess() {
        onRegistrationRequired();
    }

    /** Signed in without the shop's banners: the screen asks for them (onLoginFinished). */
    default void onBannersMissing() {
        onLoginFinished();
    }

    /** Signed in without the purchase plans: the screen asks for them (onSignedOut). */
    default void onPurchasePlansMissing() {
        onSignedOut();
    }

    /** The user cancelled the sign-in: the screen takes its buttons back (onSignedIn). */
    default void onLoginCancelled() {
        onSignedIn();
    }

}
