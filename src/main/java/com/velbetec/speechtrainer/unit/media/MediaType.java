/*
 * Enumerates the four media kinds that content can take.
 */
package com.velbetec.speechtrainer.unit.media;

public enum MediaType {
    AUDIO,
    HTML,
    IMAGE,
    VIDEO
}
