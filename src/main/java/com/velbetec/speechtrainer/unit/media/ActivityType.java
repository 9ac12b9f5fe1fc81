package com.velbetec.speechtrainer.unit.media;

/**
 * The types of different activities in the unit indicating what should happen in each activity for
 * the learner.
 */
public enum ActivityType {
    speak,
    listen,
    write,
    read,
    sound
}
