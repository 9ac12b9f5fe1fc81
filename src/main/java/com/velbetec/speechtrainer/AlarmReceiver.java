/*
 * schedule stores the reminder's due time under "reminder_time" and arms a one-shot alarm whose
 * broadcast comes back to onReceive, which posts the notification. Nothing re-arms the alarm after
 * it fires, so a further reminder needs another call to schedule. The alarm's PendingIntent is the
 * same on every call, so each schedule replaces the alarm set before it rather than adding a
 * second one.
 */
package com.velbetec.speechtrainer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import sdk.common.util.Logger;

/**
 * The practice reminder: every screen that comes to the front moves it to REMINDER_DELAY_MILLIS
 * from then, so it fires only after that long away from the app, with a notification that opens
 * the app. The time is kept in "AlarmReceiver_SharedPreferences".
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Three days: 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
     */
    static final long REMINDER_DELAY_MILLIS = 3L * 24 * 60 * 60 * 1000;
    private static final String PREFERENCES = "AlarmReceiver_SharedPreferences";
    private static final String CHANNEL = "reminders";

    /**
     * Sets the reminder REMINDER_DELAY_MILLIS from now; without reset, a reminder still to come
     * keeps its time.
     */
    public static void schedule(Context context, boolean reset) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long time = preferences.getLong("reminder_time", 0);
        // A stored 0 (never set) or a time already past starts a fresh delay. With reset false a
        // future time stays: a call one day into a three-day wait leaves the reminder due two days
        // later.
        if (reset || time <= now) {
            time = now + REMINDER_DELAY_MILLIS;
            preferences.edit().putLong("reminder_time", time).commit();
        }
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            // RTC does not wake a sleeping device; the broadcast comes when the device next wakes.
            alarms.set(AlarmManager.RTC, time, intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("SP_ST Reminder", "Showing the practice reminder");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifications == null) {
            return;
        }
        Notification.Builder builder;
        // Channels exist from API 26 on; creating the same id again does not make a second
        // channel.
        if (Build.VERSION.SDK_INT >= 26) {
            notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // This can be null, and then tapping the notification opens nothing.
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reminder_text))
                .setAutoCancel(true);
        if (start != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, start, PendingIntent.FLAG_IMMUTABLE));
        }
        // The fixed id 1 makes a new reminder replace one still shown.
        notifications.notify(1, builder.build());
    }
}
