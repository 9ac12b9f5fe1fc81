/*
 * Single-method interface for switching an object active or inactive.
 */
package com.velbetec.speechtrainer.media;

public interface Toggleable {
    void setActive(boolean active);
}
