package com.velbetec.speechtrainer.unit.media;

/**
 * What type of content is included in an activity
 */
public enum ContentType {
    /**
     * No content
     */
    NONE,
    /**
     * Text-only
     */
    TEXT,
    /**
     * Image
     */
    IMAGE,
    /**
     * Mixed content
     */
    MIXED
}
