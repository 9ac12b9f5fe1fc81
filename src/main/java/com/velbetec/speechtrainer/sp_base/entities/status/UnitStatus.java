package com.velbetec.speechtrainer.sp_base.entities.status;

/**
 * Where a unit of a catalogue is: on the device, downloading, or to download; or, in K12's
 * catalogue, closed to the user (neither free nor bought).
 */
public enum UnitStatus {
    ACCESSIBLE,
    DOWNLOADABLE,
    IN_DOWNLOAD_PROGRESS,
    INACCESSIBLE
}
