package com.velbetec.speechtrainer;

/**
 * The user's gender as told after signing in; NOT_SET until then.
 */
public enum Gender {
    MALE,
    FEMALE,
    NOT_SET
}
