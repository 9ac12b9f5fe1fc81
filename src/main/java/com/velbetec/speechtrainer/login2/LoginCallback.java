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

}
