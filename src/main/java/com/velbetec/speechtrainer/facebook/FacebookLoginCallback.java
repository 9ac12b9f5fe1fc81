package com.velbetec.speechtrainer.facebook;

/**
 * On success the access token is passed in; onCancel is forwarded from the login result handler.
 */
public interface FacebookLoginCallback {
    void onAccessToken(String accessToken);

    void onCancel();
}
