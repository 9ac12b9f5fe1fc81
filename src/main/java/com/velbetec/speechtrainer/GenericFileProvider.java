package com.velbetec.speechtrainer;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Shares the app's own files (the problem report's attachment) with other apps, under the authority
 * "<package>.provider" and the paths of res/xml/provider_paths.
 */
public class GenericFileProvider extends FileProvider {

    public static Uri getUri(File file, Context context) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }
}
