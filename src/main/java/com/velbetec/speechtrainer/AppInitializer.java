package com.velbetec.speechtrainer;

import android.content.Context;

import com.velbetec.speechtrainer.codecs.CodecLoader;

import sdk.common.util.Logger;

import java.io.IOException;

/**
 * Initializes app various parts
 *
 */
public class AppInitializer extends Thread implements Lifecycle {

    /**
     * Receives the initialization callbacks
     */
    private final InitCallback callback;

    /*
     * Current state in the initialization process
     */
    private int state = 0;

    /*
     * Should continue with the initialization?
     */
    private volatile boolean keepRunning = true;

    public AppInitializer(InitCallback callback) {
        this.callback = callback;
    }

    private void setState(int newState) {
        state = newState;
    }

    /**
     * If necessary, installs the units zip that is inside assets
     */
    private void extractUnitsZip() {
        // This flag lives in the app settings and is set once the units are installed, so they are
        // extracted once per install. The welcome videos are checked on every run.
        String ZIP_FILE_EXTRACTED = "zip_file_extracted";
        getContext().getSharedPreferences("units", Context.MODE_PRIVATE);

        getContext().getResources().getInteger(R.integer.units_zip_version);

        if(!TrainerApplication.getAppSettings().getBoolean(ZIP_FILE_EXTRACTED, false)
                && AssetsDataAccess.copyLocalUnits(getContext())) {
            TrainerApplication.getAppSettings().putBoolean(ZIP_FILE_EXTRACTED, true);
        }
        AssetsDataAccess.copyWelcomeVideos(getContext());
    }

    private Context getContext() {
       return callback.getApplicationContext();
    }

    private void initSpeechEngine() {
        try {
            SpeechEngine.getInstance ().initialize (getContext ());
        } catch (IOException e) {
            throw new RuntimeException (e);
        }
    }

    /**
     * When this method is called we immediately stop the initialization
     */
    public void stopInit() {
        keepRunning = false;
    }

    /**
     * State runs through 1, 3, 4, 5 and 6. stopInit takes effect only at the next check, so a step
     * already running completes. The final state is 6 on success and -1 otherwise. onInitFailed is
     * called only on an exception, not on a stop.
     */
    @Override
    public void run() {
        super.run();

        try {
            setState(1);
            extractUnitsZip();

            if (!keepRunning) return;

            setState(3);


            if (!keepRunning) return;

            setState(4);
            CodecLoader.load ();

            if (!keepRunning) return;

            setState(5);
            initSpeechEngine ();

            if (!keepRunning) return;

            setState(6);
        } catch (Exception e) {
            Logger.log("SP_ST AppInit", "Failed to initialize!!! ", e);
            state = -1;
            callback.onInitFailed();
        } finally {
            if (state != 6) {
                state = -1;
            }
        }
    }

    public interface InitCallback {
        Context getApplicationContext();

        /**
         * Called when app initialization failed for some reason
         */
        void onInitFailed();
    }
}
