package com.velbetec.speechtrainer.sp_base.entities.status;

/**
 * What a tap on a unit of a catalogue can do.
 */
public enum UnitStatus {
    /** On the device: it opens. */
    ACCESSIBLE,
    /** Open to the user but not on the device: it downloads. */
    DOWNLOADABLE,
    /** Downloading now. */
    IN_DOWNLOAD_PROGRESS,
    /** Not open yet: a level before it is not passed, or its category is not bought. */
    LOCKED
}
