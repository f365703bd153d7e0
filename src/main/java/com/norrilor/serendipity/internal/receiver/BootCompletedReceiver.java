/*
 * On each broadcast it receives, reloads the displayable actions from ActionDatabase on a
 * background thread and registers one exact RTC_WAKEUP alarm per action. Each alarm targets
 * SerendipityAlarmReceiver with the action id as an extra. Each alarm fires at the action's
 * absolute timestamp.
 */
package com.norrilor.serendipity.internal.receiver;

import app.storage.AppPreferences;
import analytics.storage.ActionDatabase;
import analytics.storage.SyncLocks;
import app.network.ApiUtils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;

import java.util.List;
import java.util.UUID;

public class BootCompletedReceiver extends BroadcastReceiver {

  public static final String logTag = "BootCompletedReceiver";

  @Override
  public void onReceive(final Context context, Intent intent) {

    new Thread(new Runnable() {
      @Override
      public void run() {

        new AppPreferences(context);
        List<ContainerAction> actions;

        // The read happens under the shared action lock so it does not interleave with other
        // ActionDatabase access.
        synchronized (SyncLocks.actionLock) {
          actions = new ActionDatabase(context).getDisplayableActions();
        }

        if (ApiUtils.isNotEmpty(actions)) {

          AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

          // Alarms do not survive a reboot, so schedule them again
          for (ContainerAction action : actions) {

            PendingIntent alarmPendingIntent = prepareAlarmIntent(context, action);
            // The timestamp is wall-clock milliseconds; AlarmManager fires an alarm at once when
            // its time is already past.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, action.getAbsoluteTimestamp(), alarmPendingIntent);
          }
        }
      }
    }).start();
  }

  private PendingIntent prepareAlarmIntent(Context context, ContainerAction action) {

    Intent alarmIntent = new Intent(context, SerendipityAlarmReceiver.class);

    alarmIntent.putExtra("EXTRA_SERENDIPITY_ACTION_ID", action.getActionId());
    alarmIntent.setAction("com.norrilor.serendipity.internal.NOTIFICATION");
    alarmIntent.setPackage(context.getPackageName());

    // The intents differ only in their extras, so without a distinct request code each
    // PendingIntent would match the previous one. FLAG_UPDATE_CURRENT would then overwrite its
    // action id, leaving a single alarm.
    UUID key = UUID.randomUUID();
    int RequestCode = key.hashCode();

    return PendingIntent.getBroadcast(context, RequestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
