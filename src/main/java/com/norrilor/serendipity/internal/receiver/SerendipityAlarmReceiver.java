/*
 * Posts the notification for a stored action when a matching alarm broadcast arrives, doing all
 * work on a new background thread. Only intents with the action
 * "com.norrilor.serendipity.internal.NOTIFICATION" that carry EXTRA_SERENDIPITY_ACTION_ID go on.
 * The action is read from ActionDatabase while holding SyncLocks.actionLock, so the read never
 * overlaps other code that holds that lock. Image-type actions without a bitmap load their image
 * first, and the rest are dispatched directly.
 */
package com.norrilor.serendipity.internal.receiver;

import analytics.storage.ActionDatabase;
import analytics.storage.SyncLocks;
import app.common.AppConstants;
import app.network.ApiUtils;
import app.notification.NotificationPoster;
import app.storage.AppPreferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class SerendipityAlarmReceiver extends BroadcastReceiver {

    public static final String LOG_TAG = "SerendipityAlarmReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // onReceive returns at once, while the thread does the database read and any image
        // download off the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final String action = intent.getAction();
                // A null or blank action ends the work before the equals call below can run on it.
                if (!ApiUtils.isNotBlank(action)) {
                    return;
                }
                if (!action.equals("com.norrilor.serendipity.internal.NOTIFICATION") || !intent.hasExtra("EXTRA_SERENDIPITY_ACTION_ID")) {
                    return;
                }
                final String actionId = intent.getStringExtra("EXTRA_SERENDIPITY_ACTION_ID");


                AppPreferences prefs = new AppPreferences(context);

                ContainerAction containerAction;
                synchronized (SyncLocks.actionLock) {
                    containerAction = new ActionDatabase(context).getAction(actionId);
                }

                // An id with no stored action yields null, so nothing is posted and nothing is
                // reported.
                if (containerAction == null) {
                    return;
                }
                containerAction.toString();

                NotificationPoster notificationPoster = new NotificationPoster(context, prefs);

                containerAction.toString();
                long time;
                long dueInMs;
                time = containerAction.getAbsoluteTimestamp();
                long now = System.currentTimeMillis();
                dueInMs = time - now;
                long shortDelayMs = TimeUnit.MINUTES.toMillis(2);
                // Notification types with ordinals 2 and 3 show an image that may still have to be loaded
                int ordinal = containerAction.getNotificationType().ordinal();
                // For example, ordinal 1 dispatches at once, ordinal 2 with a bitmap already set
                // also dispatches, and ordinal 3 with a null bitmap goes to loadImageAndShow.
                if ((ordinal != 2 && ordinal != 3) || containerAction.getBitmap() != null) {
                    notificationPoster.dispatchAction(containerAction);
                } else {
                    try {
                        notificationPoster.loadImageAndShow(containerAction);
                    } catch (IOException e) {

                        int SHORT_DELAY_MS = AppConstants.SHORT_DELAY_MS;
                        // A failed image load is reported with status 499 only when the action is
                        // due soon; otherwise the failure passes silently and nothing is shown.
                        if (notificationPoster.isDueSoon(containerAction.getAbsoluteTimestamp()))
                            notificationPoster.statusReporter.report(notificationPoster.context, containerAction.getActionId(), 499);
                    }
                }
            }
        }).start();
    }

}
