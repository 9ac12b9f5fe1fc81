package com.velbetec.speechtrainer;

import android.content.Context;

import sdk.common.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The file attached to a problem report: the session's summary and the device's description,
 * written afresh into the cache folder's "reports" each time it is asked for.
 */
public final class AttachmentStorage {

    private AttachmentStorage() {
    }

    public static File getAttachmentFile(Context context) {
        File folder = new File(context.getCacheDir(), "reports");
        folder.mkdirs();
        File file = new File(folder, "report.txt");
        String text = (TrainerApplication.getSession() == null ? "" : TrainerApplication.getSession().getSessionInfo())
                + TrainerApplication.getDebugInfo();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.warn("SP_ST Report", "Could not write the report's attachment", e);
        }
        return file;
    }
}
