package com.velbetec.speechtrainer.download;

/**
 * Told of the progress of unit downloads, their end and their failure. The calls come from the
 * download thread.
 */
public interface DownloadEventListener {

    /** @param progress the percent downloaded so far */
    void onDownloadProgress(long unitId, int progress);

    void onDownloadFinished(long unitId);

    void onDownloadFailed(long unitId, Exception error);
}
