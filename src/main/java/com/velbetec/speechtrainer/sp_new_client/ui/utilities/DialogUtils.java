/*
 * Every message variant ends in the six-argument show, which builds a non-cancelable AlertDialog,
 * wires one click listener to both buttons and shows it. The variants without an icon pass -1, so
 * no icon is set, and the labelled variant renames the buttons after they exist. Progress dialogs
 * are built in createProgressDialog. Each dialog, message or progress, passes through register
 * before it returns, so a DialogCallback screen hears of it. dismiss closes a dialog and logs,
 * rather than throws, when the dialog's window is already gone.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.media.DialogCallback;

import sdk.common.util.Logger;

/**
 * The screens' message dialogs. The int before the listener tells the buttons:
 * DialogInterface.BUTTON_POSITIVE (-1) for OK alone, BUTTON_NEGATIVE (-2) for OK and Cancel. The
 * listener hears 1 for OK and 2 for Cancel. A screen that is a DialogCallback is handed each dialog,
 * to dismiss it when it goes.
 */
public final class DialogUtils {

    /** Told which button closed a dialog; implement either name. */
    public interface DialogButtonListener {
        /**
         * The default forwards to onButtonClicked, so a listener may override either name; one
         * that overrides neither ignores the click.
         */
        default void onButtonClick(int which) {
            onButtonClicked(which);
        }

        default void onButtonClicked(int which) {
        }
    }

    private DialogUtils() {
    }

    public static AlertDialog show(Activity activity, int iconId, CharSequence title, CharSequence message,
                                   int buttons, final DialogButtonListener listener) {
        // One listener serves both buttons: the platform's BUTTON_POSITIVE (-1) becomes 1, and any
        // other value, here only the negative button, becomes 2.
        DialogInterface.OnClickListener clicks = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener the buttons simply close the dialog.
                if (listener != null) {
                    listener.onButtonClick(which == DialogInterface.BUTTON_POSITIVE ? 1 : 2);
                }
            }
        };
        // Not cancelable: back and outside touches do not close it, so it goes by its buttons or
        // by dismiss.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, clicks);
        // A zero or negative id, such as the -1 the shorter overloads pass, leaves the dialog
        // without an icon.
        if (iconId > 0) {
            builder.setIcon(iconId);
        }
        // Any buttons value but BUTTON_NEGATIVE, for example -1 or 0, gives the OK button alone.
        if (buttons == DialogInterface.BUTTON_NEGATIVE) {
            builder.setNegativeButton(R.string.cancel, clicks);
        }
        // builder.show() creates and shows the dialog first, so register hands the callback a
        // dialog already on screen.
        return register(activity, builder.show());
    }

    public static AlertDialog show(Activity activity, CharSequence title, CharSequence message, int buttons,
                                   DialogButtonListener listener) {
        return show(activity, -1, title, message, buttons, listener);
    }

    public static AlertDialog showDialog(Activity activity, CharSequence title, CharSequence message, int buttons,
                                         DialogButtonListener listener) {
        return show(activity, title, message, buttons, listener);
    }

    public static AlertDialog showMessageDialog(Activity activity, CharSequence title, CharSequence message,
                                                int buttons, DialogButtonListener listener) {
        return show(activity, title, message, buttons, listener);
    }

    public static AlertDialog showMessageDialog(Activity activity, CharSequence title, CharSequence message, int buttons) {
        return show(activity, title, message, buttons, null);
    }

    /** As show, with the buttons' own texts: the first for OK, the second for Cancel. */
    public static AlertDialog show(Activity activity, int iconId, CharSequence title, CharSequence message,
                                   int buttons, DialogButtonListener listener, CharSequence... labels) {
        AlertDialog dialog = show(activity, iconId, title, message, buttons, listener);
        // Button ids run -1 (positive), -2 (negative), so label i goes to button -1 - i; the loop
        // stops at the first button the dialog lacks, so with OK alone a second label is dropped.
        for (int i = 0; i < labels.length && dialog.getButton(-1 - i) != null; i++) {
            dialog.getButton(-1 - i).setText(labels[i]);
        }
        return dialog;
    }

    public static AlertDialog showConfirmDialog(Activity activity, CharSequence title, CharSequence message,
                                                int buttons, DialogButtonListener listener) {
        return show(activity, title, message, buttons, listener);
    }

    public static AlertDialog showMessage(Activity activity, CharSequence title, CharSequence message, int buttons) {
        return show(activity, title, message, buttons, null);
    }

    public static AlertDialog showErrorDialog(Activity activity, CharSequence title, CharSequence message, int buttons) {
        // Uses the platform's alert drawable as the icon; the dialog takes no listener.
        return show(activity, android.R.drawable.ic_dialog_alert, title, message, buttons, null);
    }

    /** A spinning progress dialog, not shown yet. */
    public static ProgressDialog createProgressDialog(Activity activity, CharSequence title, CharSequence message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Indeterminate shows a spinner with no percentage.
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        // Registered before it is shown, unlike the message dialogs; showProgressDialog shows it,
        // other callers must.
        return register(activity, dialog);
    }

    public static ProgressDialog showProgressDialog(Activity activity, CharSequence title, CharSequence message) {
        ProgressDialog dialog = createProgressDialog(activity, title, message);
        dialog.show();
        return dialog;
    }

    /** Dismisses a dialog whose window may be gone, when its screen was recreated meanwhile. */
    public static void dismiss(Dialog dialog, String tag) {
        try {
            // The dialog must not be null; dismissing one whose screen was destroyed throws
            // IllegalArgumentException, which is logged here instead of ending the app.
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            Logger.error(tag, "Progress dialog already detached:", e, new Object[0]);
        }
    }

    private static <T extends Dialog> T register(Activity activity, T dialog) {
        // A screen that is not a DialogCallback gets nothing; the dialog is returned either way.
        if (activity instanceof DialogCallback) {
            ((DialogCallback) activity).onDialogReady(dialog);
        }
        return dialog;
    }
}
