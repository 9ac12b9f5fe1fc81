/*
 * Lists the age brackets KID, TEEN and ADULT, plus NOT_SET.
 */
package com.velbetec.speechtrainer;

public enum AgeGroup {
    KID,
    TEEN,
    ADULT,
    NOT_SET
}
