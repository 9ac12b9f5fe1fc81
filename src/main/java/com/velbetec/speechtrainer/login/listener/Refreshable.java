/*
 * Declares one no-argument refresh method for implementers to provide.
 */
package com.velbetec.speechtrainer.login.listener;

public interface Refreshable {
    
    void refresh();
}
