package com.velbetec.speechtrainer.facebook;

/**
 * On success the access token is passed in; onCancel is forwarded from the login result handler,
 * also when the login fails.
 */
public interface FacebookLoginCallback {
    void onAccessToken(String accessToken);

    void onCancel();
}
