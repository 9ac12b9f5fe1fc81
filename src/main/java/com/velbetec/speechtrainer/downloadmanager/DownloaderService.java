/*
 * Downloads unit zip archives over HTTP on one background thread and extracts each into its unit's
 * folder. The queue, the listeners and the executor are static, so the service instance and the
 * static callers share them. download marks a unit in the progress map at 0 and submits a task.
 * downloadUnit streams the archive to a temporary file, updates the map and the listeners with the
 * percent done, extracts it, then drops the map entry and reports the end or the failure. stop
 * interrupts the running task, drops the queued ones and clears the map; restart then makes a
 * fresh executor.
 */
package com.velbetec.speechtrainer.downloadmanager;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.velbetec.speechtrainer.ZipExtractor;
import com.velbetec.speechtrainer.download.DownloadEventListener;
import com.velbetec.speechtrainer.network.HttpStatusException;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sdk.common.util.Logger;

/**
 * Downloads units that are not on the device from the server: each unit's zip at its url is
 * extracted into its folder, one unit at a time, and the listeners are told of the progress, the
 * end and failures.
 */
public class DownloaderService extends Service implements DownloadController {

    private static final String TAG = "SP_ST DownloaderService";

    /**
     * A copy-on-write list lets the download thread loop over a snapshot while listeners are added
     * or removed, even from inside a callback, as LockedUnitDialog's listener removes itself.
     */
    private static final List<DownloadEventListener> listeners = new CopyOnWriteArrayList<>();
    /** The percent done of each unit queued or under way. */
    private static final Map<Long, Integer> downloads = new ConcurrentHashMap<>();
    /** The thread the downloads run on; replaced by restart after stop. */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because these flags are read from other threads without a lock.
     */
    private static volatile boolean running;
    private static volatile boolean bound;

    private final ServiceBinder binder = new ServiceBinder();

    /** The binder handed to the clients that bind the service. */
    public class ServiceBinder extends Binder {
        /**
         * Clients get the service only through the controller interface.
         */
        public DownloadController getService() {
            return DownloaderService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The executor is static, so an earlier instance's onDestroy may have shut it down;
        // restart gives this instance a working one before it counts as running.
        restart();
        running = true;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download and clears the progress map before the service is marked
        // gone.
        stop();
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        return super.onUnbind(intent);
    }

    /** Whether the service exists in this process. */
    public static boolean isRunning() {
        return running;
    }

    public static boolean isBound() {
        return bound;
    }

    public static void addListener(DownloadEventListener listener) {
        // Adding the same listener twice registers it once, so it is not called twice per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(DownloadEventListener listener) {
        listeners.remove(listener);
    }

    /** True while the unit is queued or downloading. */
    public static boolean isDownloading(long unitId) {
        return downloads.containsKey(unitId);
    }

    /** The percent of the unit downloaded so far, 0 when it isn't downloading. */
    public static int getDownloadProgress(long unitId) {
        Integer progress = downloads.get(unitId);
        // An absent entry reads as 0, the same as a unit queued but not yet started.
        return progress == null ? 0 : progress;
    }

    /** Queues the download of the unit, unless it is queued already. */
    public static void download(final Unit unit) {
        // Locking on the class keeps the check and the submit from interleaving with stop and
        // restart, which swap or shut the executor under the same lock.
        synchronized (DownloaderService.class) {
            // putIfAbsent returns the earlier value, so a non-null result means the unit is
            // already queued or running. The 0 entry makes isDownloading true before the task
            // starts.
            if (downloads.putIfAbsent(unit.id, 0) != null) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    downloadUnit(unit);
                }
            });
        }
    }

    private static void downloadUnit(Unit unit) {
        // The archive is named by unit id in the units directory, for example unit 42 gives
        // 42.zip. It is deleted in the finally block whatever the outcome.
        File archive = new File(UnitManager.getUnitsDirectory(), unit.id + ".zip");
        try {
            Logger.info(TAG, "Downloading unit %d from %s", unit.id, unit.url);
            // Creates the units directory if needed, so opening the output file does not fail on a
            // missing folder.
            archive.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(unit.url).openConnection();
            try {
                int status = connection.getResponseCode();
                // A 4xx or 5xx status becomes an HttpStatusException, which the outer catch
                // reports as a failure.
                if (status >= 400) {
                    throw new HttpStatusException(status, unit.url);
                }
                // This is -1 when the server sends no length; progress is then never reported.
                long length = connection.getContentLengthLong();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(archive)) {
                    // The loop ends when read returns -1 at the end of the stream.
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        // Thread.interrupted reads and clears the interrupt that stop's
                        // shutdownNow sends. The resulting exception turns a cancel into a
                        // reported failure and deletes the partial archive.
                        if (Thread.interrupted()) {
                            throw new IOException("Download of unit " + unit.id + " canceled");
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        if (length > 0) {
                            // The long arithmetic avoids overflow on large files. For example,
                            // 4096 of 16384 bytes gives 4096 * 100 / 16384 = 25.
                            int percent = (int) (done * 100 / length);
                            downloads.put(unit.id, percent);
                            for (DownloadEventListener listener : listeners) {
                                listener.onDownloadProgress(unit.id, percent);
                            }
                        }
                    }
                }
            } finally {
                // The connection is released even when the status check or the copy throws.
                connection.disconnect();
            }
            // Extraction runs only after the streams are closed, so the archive on disk is
            // complete.
            new ZipExtractor().extract(archive.getPath(), unit.getBasePath(), 8192);
            // The entry is removed before the listeners hear of the end, so isDownloading is
            // already false inside onDownloadFinished.
            downloads.remove(unit.id);
            for (DownloadEventListener listener : listeners) {
                listener.onDownloadFinished(unit.id);
            }
        } catch (Exception e) {
            // This catches every exception, including extraction errors and cancellation. The unit
            // leaves the map so it can be queued again.
            Logger.error(TAG, "Download of unit %d failed", unit.id, e);
            downloads.remove(unit.id);
            for (DownloadEventListener listener : listeners) {
                listener.onDownloadFailed(unit.id, e);
            }
        } finally {
            archive.delete();
        }
    }

    @Override
    public void stop() {
        synchronized (DownloaderService.class) {
            // shutdownNow interrupts the running task and discards the queued ones. The executor
            // accepts no more tasks until restart.
            executor.shutdownNow();
        }
        // After the clear, isDownloading is false for every unit, even while an interrupted task
        // is still ending.
        clearDownloads();
    }

    @Override
    public void restart() {
        synchronized (DownloaderService.class) {
            // A live executor is kept, so restart on a running service leaves its queue untouched.
            if (executor.isShutdown()) {
                executor = Executors.newSingleThreadExecutor();
            }
        }
    }

    @Override
    public void cancelDownloads() {
        stop();
        restart();
    }

    /** Forgets the downloads queued or under way. */
    @Override
    public void clearDownloads() {
        // Only the map is cleared; tasks already on the executor still run.
        downloads.clear();
    }
}
