package com.renvolia.framework.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyrolio.magicmyplayer.receiver.StreamingIntentReceiver;
import com.renvolia.framework.utils.AlarmEntry;
import com.renvolia.framework.utils.AlarmScheduler;
import com.renvolia.framework.utils.BaseReminderReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void alarmClockIsScheduledKeptAndCancelled() {
        Calendar in2h = Calendar.getInstance();
        in2h.add(Calendar.HOUR_OF_DAY, 2);
        AlarmScheduler scheduler = new AlarmScheduler(app);
        scheduler.addAlarm(StreamingIntentReceiver.class, app, new boolean[7], true,
                in2h.get(Calendar.HOUR_OF_DAY), in2h.get(Calendar.MINUTE), "testfm", 5, "Wake up");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(in2h.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Start", fired.getAction());
        assertEquals(0, fired.getIntExtra("AlarmId", -1));

        AlarmEntry kept = new AlarmScheduler(app).getAlarm(0);
        assertEquals("testfm", kept.stationId);
        assertEquals("Wake up", kept.name);
        assertEquals(in2h.get(Calendar.HOUR_OF_DAY), kept.hour);
        assertTrue(kept.enabled);

        scheduler.cancelAlarm(StreamingIntentReceiver.class, app, 0);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, new AlarmScheduler(app).getAlarms().length);
    }

    @Test
    public void alarmsKeptAfterACancelHaveTheirOwnIdsAndNames() {
        AlarmScheduler scheduler = new AlarmScheduler(app);
        for (int hour = 6; hour < 9; hour++)
            scheduler.addAlarm(StreamingIntentReceiver.class, app, new boolean[7], true, hour, 0, "testfm", 5, "Alarm " + hour);
        scheduler.cancelAlarm(StreamingIntentReceiver.class, app, 0);
        scheduler.addAlarm(StreamingIntentReceiver.class, app, new boolean[7], true, 9, 0, "testfm", 5, "Wake-up call");
        scheduler.addAlarm(StreamingIntentReceiver.class, app, new boolean[7], true, 10, 0, "otherfm", 10, null);

        AlarmEntry[] kept = new AlarmScheduler(app).getAlarms();
        assertEquals(4, kept.length);
        assertEquals("Alarm 8", kept[1].name);
        assertEquals("Wake-up call", kept[2].name);
        assertEquals(scheduler.getAlarm(2).alarmTime, kept[2].alarmTime);
        assertTrue(kept[2].id != kept[1].id);
        // an alarm with no name keeps its station and snooze
        assertEquals("otherfm", kept[3].stationId);
        assertEquals(10, kept[3].snoozeMins);
    }

    @Test
    public void programmeReminderNotifiesAtItsTimeAndIsThenForgotten() {
        Date start = new Date(System.currentTimeMillis() + 3600000);
        AlarmScheduler scheduler = new AlarmScheduler(app);
        scheduler.addReminder(BaseReminderReceiver.class, app, "Breakfast Show", "07:00", start);
        assertTrue(new AlarmScheduler(app).containsReminder("Breakfast Show", start));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(start.getTime(), alarm.getTriggerAtMs());
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(BaseReminderReceiver.NOTIFICATION_ID);
        assertEquals("Breakfast Show is starting now...", notification.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(new AlarmScheduler(app).containsReminder("Breakfast Show", start));
    }
}
