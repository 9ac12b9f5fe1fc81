package com.velbetec.speechtrainer;

/**
 * A part of the app that runs from the start of the process (AppInitializer) until it is stopped.
 */
public interface Lifecycle {
}
