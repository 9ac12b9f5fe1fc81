/*
 * Names the five connection error kinds, NONE among them.
 */
package com.velbetec.speechtrainer.login2;

public enum ConnectionError {
    NO_CONNECITIVITY, IS_EMULATOR, ACCOUNT_EXISTS, NO_DATA, NONE;
}
