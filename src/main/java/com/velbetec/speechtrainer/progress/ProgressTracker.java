package com.velbetec.speechtrainer.progress;

import com.velbetec.speechtrainer.reports.pojos.SyncResult;

/**
 * The user's progress kept on the device: scores of the units, the reports sent to the LMS and
 * the data a sync brings back from it.
 */
public interface ProgressTracker {

    /** The user's average score in the unit, 0 before any. */
    double averageScoreForUnit(long unitId);

    /** The report with the given id of what the user did since the given time; null for nothing. */
    String buildReport(String reportId, long sinceMillis);

    /** Stores the progress a sync brought; false when it could not. */
    boolean applySync(SyncResult result);

    /** Forgets the user's progress, as when the guest's data is reset. */
    void reset();
}
