package com.velbetec.speechtrainer.sp_new_client.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import sdk.common.util.Logger;

/**
 * The screens' button, which can take a font from the app's assets.
 */
public class CustomButton extends Button {

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the font file at the assets path; a missing font keeps the current one. */
    public void setFont(Context context, String fontPath) {
        try {
            setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath));
        } catch (RuntimeException e) {
            Logger.warn("CustomButton", "No font at %s", fontPath);
        }
    }
}
