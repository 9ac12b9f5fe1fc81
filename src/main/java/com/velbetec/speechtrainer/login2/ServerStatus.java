/*
 * Lists eight server status values, from OK to LICENSE_EXPIRED.
 */
package com.velbetec.speechtrainer.login2;

public enum ServerStatus {
    OK,
    NO_DATA,
    SYSTEM_ERROR,
    ACCOUNT_EXISTS,
    TOO_MANY_DEVICES,
    OTHER,
    USERNAME_PASSWORD_MISMATCH,
    LICENSE_EXPIRED
}
