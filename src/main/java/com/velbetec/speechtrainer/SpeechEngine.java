package com.velbetec.speechtrainer;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * The process-wide speech engine. Initializing it makes ready the folder where the user's spoken
 * answers are recorded.
 */
public final class SpeechEngine {

    private static final SpeechEngine instance = new SpeechEngine();

    private File recordingsDirectory;

    private SpeechEngine() {
    }

    public static SpeechEngine getInstance() {
        return instance;
    }

    public synchronized void initialize(Context context) throws IOException {
        File directory = new File(context.getFilesDir(), "recordings");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        recordingsDirectory = directory;
    }
}
