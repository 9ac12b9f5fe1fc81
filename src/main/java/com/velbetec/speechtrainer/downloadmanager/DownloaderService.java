package com.velbetec.speechtrainer.downloadmanager;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The bound service that downloads units, one at a time, on a thread of its own. The application
 * binds it at start and controls it through the DownloadController its binder gives.
 */
public class DownloaderService extends Service implements DownloadController {

    private static volatile boolean running;

    private final ServiceBinder binder = new ServiceBinder();

    /** The thread the downloads run on; replaced by restart after stop. */
    protected ExecutorService downloads;

    /** The binder handed to the clients that bind the service. */
    public class ServiceBinder extends Binder {
        public DownloadController getService() {
            return DownloaderService.this;
        }
    }

    /** Whether the service exists in this process. */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloads = Executors.newSingleThreadExecutor();
        running = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stop();
        running = false;
        super.onDestroy();
    }

    @Override
    public synchronized void stop() {
        downloads.shutdownNow();
    }

    @Override
    public synchronized void restart() {
        if (downloads.isShutdown()) {
            downloads = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    public synchronized void cancelDownloads() {
        stop();
        restart();
    }

    /** No record of past downloads is kept, so there is none to clear. */
    @Override
    public void clearDownloads() {
    }
}
