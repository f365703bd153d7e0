/*
 * Handles a reminder broadcast: it reads the Id, Title and Message extras and posts a notification
 * on the reminders channel. The notification opens introClass, or the launcher activity when it is
 * unset. The reminder's key is then deleted from the Reminders store.
 */
package com.renvolia.framework.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.renvolia.framework.model.Settings;

public class BaseReminderReceiver extends BroadcastReceiver {

    public static final int NOTIFICATION_ID = 1;
    public NotificationManager notificationManager;

    /**
     * Subclasses set this to the activity the notification opens; without it the app's launcher
     * activity opens.
     */
    protected Class introClass;

    @Override
    public void onReceive(Context context, Intent intent) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Settings settings = new Settings();
        settings.load(context, AlarmScheduler.REMINDER_SETTINGS_NAME);

        // The intent must carry extras, since the bundle is used without a null check.
        Bundle extras = intent.getExtras();
        String name = extras.getString("Id");
        String title = extras.getString("Title");
        String message = extras.getString("Message");

        Intent notificationIntent = introClass != null ? new Intent(context, introClass)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from API 26; creating one that already exists does not add a
            // second.
            notificationManager.createNotificationChannel(new NotificationChannel("reminders", "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "reminders")
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(notificationPendingIntent)
                .setContentText(message == null ? "Programme starting soon..." : message)
                .setContentTitle(title == null ? "Programme reminder" : title);

        // Because the id is fixed, a new reminder replaces one that is still shown.
        notificationManager.notify(NOTIFICATION_ID, builder.build());

        // Deletes the key given by the Id extra, so a reminder that has fired no longer appears in
        // the Reminders store.
        settings.delete(name);
        settings.save();
    }


}
