package com.velbetec.speechtrainer.sp_new_client.ui.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The unit preview's picture while its unit downloads: a grey copy, coloured from the left as far
 * as the download has come.
 */
public class BitmapUtils {

    /** A grey copy of the picture, which revealProgress can paint on. */
    public static Bitmap toBlackAndWhite(Bitmap source) {
        Bitmap grey = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(grey).drawBitmap(source, 0, 0, paint);
        return grey;
    }

    /** Paints the coloured picture over the first percent (0 to 100) of the grey one's width. */
    public static void revealProgress(Bitmap colour, Bitmap target, int percent) {
        int width = target.getWidth() * Math.max(0, Math.min(100, percent)) / 100;
        Rect part = new Rect(0, 0, width, target.getHeight());
        new Canvas(target).drawBitmap(colour, part, part, null);
    }
}
