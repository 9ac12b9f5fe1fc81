/*
 * Names the sign-in kinds: none, guest, email and Facebook.
 */
package com.velbetec.speechtrainer.login2;

public enum LoginType {
    NONE,
    GUEST,
    EMAIL,
    FACEBOOK
}
