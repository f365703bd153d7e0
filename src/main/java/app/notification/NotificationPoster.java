/*
 * Turns a ContainerAction into either an immediate notification or an exact alarm. dispatchAction
 * first requires the manifest-declared channel to exist, its id to be non-blank and a default icon
 * to be set; if any is missing it reports status 422 for the action through statusReporter.
 * Actions due within two minutes go to showNotification, and later ones go to scheduleAlarm, which
 * arms a broadcast to SerendipityAlarmReceiver carrying the action id. loadImageAndShow downloads
 * the action's image first, stores it on the action and in ActionDatabase, then makes the same
 * due-soon choice. Writes to ActionDatabase are made under SyncLocks.DATABASE_LOCK.
 */
package app.notification;

import app.storage.AppPreferences;
import analytics.storage.ActionDatabase;
import analytics.storage.SyncLocks;
import app.network.ApiUtils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.norrilor.serendipity.api.notification.SerendipityNotificationButton;
import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.receiver.SerendipityAlarmReceiver;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NotificationPoster {
    public final Context context;
    public final AppPreferences statusReporter;

    public NotificationPoster(Context context, AppPreferences statusReporter) {
        this.context = context;
        this.statusReporter = statusReporter;
    }

    public final void dispatchAction(ContainerAction action) {

        // All three manifest settings must be present; if any is missing the action is neither
        // posted nor scheduled, only reported.
        if (!NotificationChannels.isChannelEnabled(context)
                || !ApiUtils.isNotBlank(NotificationChannels.getChannelId(context))
                || NotificationChannels.getDefaultIconResId(context) == -1) {
            statusReporter.loadContainerValue(context, action.getActionId(), 422);
        } else {
            if (isDueSoon(action.getAbsoluteTimestamp())) {
                showNotification(action);
            } else {
                scheduleAlarm(action);
            }
        }
    }

    /**
     * Timestamps in the past also count as due. Example: now = 1,000,000 ms gives a limit of
     * 1,120,000, so 1,100,000 or 900,000 returns true and 1,200,000 returns false.
     */
    public final boolean isDueSoon(long absoluteTimestamp) {
        return absoluteTimestamp <= (System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2L));
    }

    /**
     * Repeats the manifest checks because loadImageAndShow calls it directly, without going
     * through dispatchAction. Any exception while building, posting or recording the notification
     * is reported as status 422 for the action.
     */
    public final void showNotification(ContainerAction action) {
        if (!NotificationChannels.isChannelEnabled(context)) {
            statusReporter.loadContainerValue(context, action.getActionId(), 422);
            return;
        }
        String channelId = NotificationChannels.getChannelId(context);
        if (!ApiUtils.isNotBlank(channelId)) {
            statusReporter.loadContainerValue(context, action.getActionId(), 422);

        } else {

            int resId = NotificationChannels.getDefaultIconResId(context);
            if (resId == -1) {
                statusReporter.loadContainerValue(context, action.getActionId(), 422);
            } else {
                try {
                    int defaultColor = getDefaultIconColor(context);
                    // A fresh random int per post, so separate notifications do not replace one
                    // another; the same value goes into the body and button intents as
                    // EXTRA_NOTIFICATION_ID.
                    int notificationId = UUID.randomUUID().hashCode();

                    Intent intent = new Intent("com.norrilor.serendipity.INTENT_CLICK_NOTIFICATION_ACTION");
                    intent.setPackage(context.getPackageName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("click_action", 234);
                    intent.putExtra("EXTRA_NOTIFICATION_ID", notificationId);
                    // The data URI holds the action id and the current time, which makes this
                    // intent differ under Intent.filterEquals from earlier posts; with a fixed
                    // request code and FLAG_UPDATE_CURRENT, equal intents would share one
                    // PendingIntent and the newer extras would overwrite the older.
                    intent.setData(new Uri.Builder()
                            .scheme("data")
                            .appendQueryParameter("EXTRA_SERENDIPITY_ACTION_ID", action.getActionId())
                            .appendQueryParameter("EXTRA_TIME", String.valueOf(System.currentTimeMillis()))
                            .build());

                    // Body taps carry click code 234 with request code 76, while the buttons use
                    // 235 and 236 as both click code and request code, so the three PendingIntents
                    // stay separate.
                    PendingIntent pendingIntent = PendingIntent.getService(context, 76, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
                    notificationBuilder.setContentIntent(pendingIntent)
                            .setSmallIcon(resId)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(action.getTitle())
                            .setContentText(action.getText())
                            .setAutoCancel(true);

                    // From API 26 the channel's importance governs priority, so priority is only
                    // set on older versions; the color is applied only when the manifest provides
                    // one.
                    if (Build.VERSION.SDK_INT >= 26) {
                        // -1 is the "unset" sentinel from getDefaultIconColor, so a configured
                        // opaque white (0xFFFFFFFF, which equals -1 as an int) is treated as no
                        // color.
                        if (defaultColor != -1) {
                            notificationBuilder.setColorized(false);
                            notificationBuilder.setColor(defaultColor);
                        }
                    } else {
                        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    }

                    List<SerendipityNotificationButton> buttons = action.getButtons();


                    // Dispatches on the enum's ordinal, so reordering the enum's constants changes
                    // which layout is chosen; ordinal 0 and any other value fall through with a
                    // plain title-and-text notification.
                    switch (action.getNotificationType().ordinal()) {
                        case 1:
                            // buttons without an image
                            if (!buttons.isEmpty()) {
                                int size = buttons.size();
                                // Only the first two buttons become actions: index 0 gets click
                                // code 235 and index 1 gets 236. Any later buttons are skipped,
                                // and a single button yields a single action.
                                for (int i = 0; i < size; i++) {
                                    SerendipityNotificationButton serendipityNotificationButton = buttons.get(i);
                                    switch (i) {
                                        case 0:
                                            notificationBuilder.addAction(0, serendipityNotificationButton.getButtonText()
                                                    , createActionIntent(action, 235, notificationId));

                                            break;
                                        case 1:
                                            notificationBuilder.addAction(0, serendipityNotificationButton.getButtonText()
                                                    , createActionIntent(action, 236, notificationId));

                                            break;
                                    }
                                }
                            }
                            break;

                        // The bitmap comes from the action, as set by loadImageAndShow; passing
                        // null to bigLargeIcon hides the large icon when the notification is
                        // expanded, so the picture is not shown twice.
                        case 2:
                            // image without buttons
                            notificationBuilder.setLargeIcon(action.getBitmap())
                                    .setStyle(new NotificationCompat.BigPictureStyle()
                                            .bigPicture(action.getBitmap())
                                            .bigLargeIcon((Bitmap) null));
                            break;

                        case 3:
                            // buttons and an image
                            if (!buttons.isEmpty()) {
                                int size = buttons.size();
                                for (int i = 0; i < size; i++) {
                                    SerendipityNotificationButton serendipityNotificationButton = buttons.get(i);
                                    switch (i) {
                                        case 0:
                                            notificationBuilder.addAction(0, serendipityNotificationButton.getButtonText()
                                                    , createActionIntent(action, 235, notificationId));

                                            break;
                                        case 1:
                                            notificationBuilder.addAction(0, serendipityNotificationButton.getButtonText()
                                                    , createActionIntent(action, 236, notificationId));

                                            break;
                                    }
                                }
                            }
                            // Same image layout as type 2, applied after the button actions.
                            notificationBuilder.setLargeIcon(action.getBitmap())
                                    .setStyle(new NotificationCompat.BigPictureStyle()
                                            .bigPicture(action.getBitmap())
                                            .bigLargeIcon((Bitmap) null));
                            break;
                    }

                    Notification notification = notificationBuilder.build();
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(notificationId, notification);

                    // Records the action as handled only after notify has returned; the return
                    // inside the block releases the lock on exit.
                    synchronized (SyncLocks.DATABASE_LOCK) {
                        new ActionDatabase(context).markActioned(action.getActionId(), true, false);
                        return;
                    }

                } catch (Exception e) {
                    // Also reached if marking the database fails after the notification was
                    // already posted, so a shown notification can still be reported as 422.
                    statusReporter.loadContainerValue(context, action.getActionId(), 422);
                }
            }
        }

    }

    /**
     * Reads the color from application meta-data and returns -1 when the package info or meta-data
     * is missing, or when the key is absent.
     */
    private static int getDefaultIconColor(Context context) {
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
        return bundle.getInt("com.norrilor.serendipity.default_notification_color", -1);
    }

    /**
     * Builds the same click intent as the notification body; only the click code and the request
     * code differ.
     */
    public final PendingIntent createActionIntent(ContainerAction action, int actionId, int notificationId) {
        Intent intent = new Intent("com.norrilor.serendipity.INTENT_CLICK_NOTIFICATION_ACTION");
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("click_action", actionId);
        intent.putExtra("EXTRA_NOTIFICATION_ID", notificationId);
        intent.setData(new Uri.Builder()
                .scheme("data")
                .appendQueryParameter("EXTRA_SERENDIPITY_ACTION_ID", action.getActionId())
                .appendQueryParameter("EXTRA_TIME", String.valueOf(System.currentTimeMillis()))
                .build());

        // Uses the click code as the request code, so each button's PendingIntent stays distinct
        // from the body intent's and from the other button's.
        return PendingIntent.getService(context, actionId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Fires at the action's absolute wall-clock time and wakes the device if needed. The random
     * request code gives every scheduled action its own PendingIntent; the extras are ignored when
     * intents are matched, so a shared request code would make FLAG_UPDATE_CURRENT reuse one alarm
     * intent and overwrite the action id.
     */
    public final void scheduleAlarm(ContainerAction action) {

        Intent intent = new Intent(context, SerendipityAlarmReceiver.class);
        intent.putExtra("EXTRA_SERENDIPITY_ACTION_ID", action.getActionId());
        intent.setAction("com.norrilor.serendipity.internal.NOTIFICATION");
        intent.setPackage(context.getPackageName());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, action.getAbsoluteTimestamp(), pendingIntent);


    }

    /**
     * Picasso's get() loads synchronously on the calling thread, and I/O failures propagate to the
     * caller as IOException. A null bitmap is reported as status 499 when the action is due soon;
     * otherwise the alarm is scheduled anyway, without an image.
     */
    public final void loadImageAndShow(ContainerAction action) throws IOException {

        Bitmap bitmap = Picasso.get().load(action.getImageUri()).get();
        if (bitmap == null) {
            if (isDueSoon(action.getAbsoluteTimestamp())) {
                statusReporter.loadContainerValue(context, action.getActionId(), 499);
            } else {
                scheduleAlarm(action);
            }

        } else {
            // The bitmap is kept on the in-memory action for an immediate post and is also
            // persisted under the action id.
            action.setBitmap(bitmap);
            synchronized (SyncLocks.DATABASE_LOCK) {
                new ActionDatabase(context).updateBitmap(action.getActionId(), bitmap);
            }
            if (isDueSoon(action.getAbsoluteTimestamp())) {
                showNotification(action);
            } else {
                scheduleAlarm(action);
            }
        }
    }


}
