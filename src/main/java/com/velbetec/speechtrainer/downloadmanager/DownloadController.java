package com.velbetec.speechtrainer.downloadmanager;

/**
 * What the application does with the download service once it is bound.
 */
public interface DownloadController {

    /** Stops the downloads under way and drops the queued ones. */
    void stop();

    /** Takes new downloads again after a stop. */
    void restart();

    void cancelDownloads();

    void clearDownloads();
}
