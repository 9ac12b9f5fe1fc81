/*
 * Four permission states: not requested, granted, denied and none.
 */
package com.velbetec.speechtrainer.login;

public enum PermissionStatus {
    NOT_REQUESTED,
    GRANTED,
    DENIED,
    NONE
}
