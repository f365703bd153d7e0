package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.network.ApiUtils;

public class NotificationChannels {

    /**
     * Checks whether the notification channel declared in the AndroidManifest exists.
     * For O+ this looks the channel up in the NotificationManager; below O it is
     * always true.
     *
     * @param context the application context
     * @return true if the channel exists
     */
    public static boolean isChannelEnabled(Context context) {
        // API 26 is Android O, where notification channels were introduced; below it no channel
        // lookup is needed.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return false;
            }
            String channelId = getChannelId(context);
            // A blank or absent manifest channel id counts as disabled on O+.
            if (ApiUtils.isNotBlank(channelId)) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
                // getNotificationChannel returns null until the app has created a channel with
                // that id.
                if (notificationChannel == null) {
                    return false;
                } else {
                    notificationChannel.toString();
                }
            } else {
                return false;
            }

        }

        return true;
    }

    /**
     * Gets the notification channel id that is specified in the AndroidManifest
     *
     * @param context the application context
     * @return the channel id as specified in the AndroidManifest, or null if it is missing or blank
     */
    public static String getChannelId(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        Bundle bundle = ai.metaData;
        if (bundle == null) {
            return null;
        }
        // Blank values are treated the same as a missing key, so callers only ever see null or a
        // non-blank id.
        String prop = bundle.getString("com.norrilor.serendipity.notification_channel_id");
        if (ApiUtils.isNotBlank(prop)) {
            return prop;

        }
        return null;
    }

    /**
     * Gets the icon id that is specified in the AndroidManifest
     *
     * @param context the application context
     * @return the drawable icon id specified in the AndroidManifest, or -1 if it is missing
     */
    public static int getDefaultIconResId(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        Bundle bundle = ai.metaData;
        if (bundle == null) {
            return -1;
        }
        // -1 is the sentinel for "not configured"; callers compare against it directly.
        return bundle.getInt("com.norrilor.serendipity.default_notification_icon", -1);

    }
}
