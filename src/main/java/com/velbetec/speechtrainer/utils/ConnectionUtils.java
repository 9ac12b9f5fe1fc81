package com.velbetec.speechtrainer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;

import lib.ui.widgets.dialog.alert.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers around connections: the state of the network, and exceptions told for the log.
 */
public final class ConnectionUtils {

    private ConnectionUtils() {
    }

    /** The exception's class and message, then its stack trace. */
    public static String describe(Throwable error) {
        return error + "\n" + getStackTrace(error);
    }

    public static String getStackTrace(Throwable error) {
        return Log.getStackTraceString(error);
    }

    /** Whether a network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getStackTraceString(Throwable error) {
        return getStackTrace(error);
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    /** Tells that there is no network; OK closes the message. */
    public static void showNoConnectivityDialog(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialogBuilder.create(activity)
                        .setTitle(activity.getString(R.string.error_connection_problem_title))
                        .setMessage(activity.getString(R.string.no_network_error_message))
                        .setPositiveButtonText(activity.getString(R.string.ok))
                        .show();
            }
        });
    }

    public static void showNoConnectionDialog(Activity activity) {
        showNoConnectivityDialog(activity);
    }

    /** Opens an e-mail to support, with the error's stack trace when there is one. */
    public static void contactSupport(Throwable error, Activity activity) {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_email)));
        mail.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.problem_subject));
        mail.putExtra(Intent.EXTRA_TEXT, TrainerApplication.getDebugInfo() + (error == null ? "" : "\n" + getStackTrace(error)));
        activity.startActivity(mail);
    }

    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Scrolls the scroll view smoothly to the top of the view, once laid out. */
    public static void scrollTo(final ScrollView scrollView, final View view) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, view.getTop());
            }
        });
    }

    /** The K12 quizzes' name for DimensionUtils.dpToPx. */
    public static float convertDpToPixel(Resources resources, int dp) {
        return DimensionUtils.dpToPx(resources, dp);
    }

    /** Sizes on the screen, and the views that show a text. */
    public static final class DimensionUtils {

        private DimensionUtils() {
        }

        /** Pixels of dp density-independent pixels on this screen. */
        public static float dpToPx(Resources resources, int dp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        }

        public static float toPixels(Resources resources, int dp) {
            return dpToPx(resources, dp);
        }

        /** The children of the group (and their children) that are text views showing the text. */
        public static List<View> findMatchingChildren(ViewGroup group, String text) {
            List<View> found = new ArrayList<>();
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                    found.add(child);
                } else if (child instanceof ViewGroup) {
                    found.addAll(findMatchingChildren((ViewGroup) child, text));
                }
            }
            return found;
        }
    }

    /** Whether the active network is Wi-Fi. */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void showConnectionError(Activity activity) {
        showNoConnectivityDialog(activity);
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
