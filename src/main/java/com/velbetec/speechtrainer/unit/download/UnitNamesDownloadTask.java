package com.velbetec.speechtrainer.unit.download;

import android.os.AsyncTask;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.network.HttpStatusException;
import com.velbetec.speechtrainer.unit.builders.DownloadRequest;
import com.velbetec.speechtrainer.unit.builders.DownloadResult;
import com.velbetec.speechtrainer.unit.builders.ResourceLoader;

import sdk.common.util.Logger;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;

/**
 * A background task performing a complete and robust (retries and _intelligent_ error handling)
 * unit name download from the server.
 *
 */
public class UnitNamesDownloadTask extends AsyncTask<Void, Void, Void> {

    private Runnable callback;
    private String localeId;
    private int maxAttempts;
    private int attempt;
    private long retryDelayMs;

    /**
     *
     * @param localeId The Locale Id for which to download the units strings
     */
    public UnitNamesDownloadTask(String localeId, Runnable callback) {
        this.localeId = localeId;
        this.callback = callback;

        maxAttempts = 1;
        attempt = 0;
        retryDelayMs = 1000 * 5; // 5 seconds
    }

    //downloads the UnitNames
    private void downloadUnitNames() throws Exception {
        DownloadRequest request = new DownloadRequest(localeId);
        try {
            final String url = request.getUrl();
            final String output = ResourceLoader.load(URI.create(url));
            if ( output == null)
                Logger.warn("UnitNamesDownloadTask", "Parameter output is null");
            
            Logger.debug("UnitNamesDownloadTask", "Trying to fetch data from %s", url);
            request.parse(output);
            UnitStrings unitStrings = UnitStrings.forLanguage(localeId);
            List<DownloadResult.Entry> results = request.getEntries();
            if (results != null) {
                for (DownloadResult.Entry entry : results) {
                    if ((entry != null) && (entry.value != null && entry.value.trim().length() > 0)) {
                        unitStrings.putUnitName(entry.key, entry.value);
                    } else {
                        Logger.warn("UnitNamesDownloadTask", "Parameter res is null");
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("UnitNamesDownloadTask", "Couldn't download %s using Local-Id %s will retry later.", e, request.getUrl());
            throw e;
        }
    }

    /**
     * @param e The exception thrown during the download attempt
     * @return true if you should retry, or false if such attempt is pointless
     * from the point of view of the given exception.
     */
    private boolean shouldRetry(Exception e) {
        boolean shouldRetry = true;
        int statusCode;
        boolean retry = false;
        if (e instanceof IOException) {
            final IOException ioException = (IOException) e;
            final java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("\\d{3}");
            final Matcher matcher = pattern.matcher(String.valueOf(ioException.getMessage()));
            if (matcher.find()) {
                statusCode = Integer.valueOf(matcher.group());
                Logger.warn("UnitNamesDownloadTask", "Couldn't download using Local-Id %s. Got result code %d", localeId, statusCode);
                shouldRetry = statusCode < 400 || statusCode >= 500;
            } else {
                return retry;
            }
        } else if (e instanceof HttpStatusException) {
            statusCode = ((HttpStatusException) e).getStatusCode();
            Logger.warn("UnitNamesDownloadTask", "Couldn't download using Local-Id %s. Got result code %d", localeId, statusCode);
            //if the status is 4xx, do not try again
            shouldRetry = (statusCode < 400 || statusCode >= 500);
        } else {
            return retry;
        }

        return shouldRetry;
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (attempt = 0; attempt < maxAttempts; attempt++) {
            try {
                downloadUnitNames();
                break;
            } catch (final Exception e) {
                //decide if you should try again, due to the error in downloading,
                //if not needed, break the loop and avoid future retries...
                if (shouldRetry(e)) {
                    if (localeId == null) {
                        setMaxAttempts(TrainerApplication.getAppState().getRandom());
                    }
                    //retry, after a sleep of 5 seconds...
                    try {
                        Thread.sleep(retryDelayMs);
                    } catch (final InterruptedException sleepException) {
                    }
                } else {
                    break;  //no need to try again
                }
            }
        }

        return null;
    }

    /**
     * Set the maximum number of attempt to download.
     * @param maxAttempts The maximum number of attempts to download
     */
    public void setMaxAttempts(int maxAttempts) { this.maxAttempts = maxAttempts; }

    /**
     * Set the Local Id. This is useful in case you launched the task with a null value and then
     * updated the local id
     *
     * @param localeId
     */
    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        if (callback != null) {
            callback.run();
        }
    }
}
