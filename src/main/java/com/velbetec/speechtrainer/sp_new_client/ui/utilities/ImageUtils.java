package com.velbetec.speechtrainer.sp_new_client.ui.utilities;

import android.graphics.Bitmap;

/**
 * Prepares images for the screens.
 */
public class ImageUtils {

    /** The largest square in the middle of the photo, as the profile picture shows it. */
    public static Bitmap prepareProfileBitmap(Bitmap photo) {
        int side = Math.min(photo.getWidth(), photo.getHeight());
        return Bitmap.createBitmap(photo, (photo.getWidth() - side) / 2, (photo.getHeight() - side) / 2, side, side);
    }
}
