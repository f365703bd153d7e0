/*
 * Represents one program reminder, with a name, display text and time, that can be scheduled as a
 * daily repeating wake-up alarm broadcast to a given receiver class. It converts to and from
 * "name~timeText~millis"; the string constructor only parses and does not schedule anything.
 * enable and disable derive the PendingIntent request code from the time in the same way, so
 * disable cancels the alarm that enable created for the same class and time.
 */
package com.renvolia.framework.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class ReminderEntry {

    public ReminderEntry(final Class aclass, final Context context, final String eventName, final String eventTimeText, final Date eventTime) {
        set(aclass, context, eventName, eventTimeText, eventTime);
    }

    public ReminderEntry(final String descriptionText) {
        // The text must have at least three "~" fields, with a numeric third field; fewer fields
        // throw ArrayIndexOutOfBoundsException and a non-numeric time throws
        // NumberFormatException. A "~" inside the name or text shifts the fields.
        final String _segments[] = descriptionText.split("~");
        name = _segments[0];
        timeText = _segments[1];
        time = new Date();
        time.setTime(Long.parseLong(_segments[2]));
    }

    public void set(final Class aclass, final Context context, final String eventName, final String eventTimeText, final Date eventTime) {
        name = eventName;
        timeText = eventTimeText;
        time = eventTime;
        enable(aclass, context);
    }

    public void enable(final Class aclass, final Context context) {
        final Date now = new Date();
        final long timeInMilliSeconds = time.getTime();

        // Times that are not in the future are not scheduled.
        if (timeInMilliSeconds > now.getTime()) {
            // The cast applies before the division, so the id is the low 32 bits of the
            // millisecond value divided by 60000; disable computes it the same way, which is what
            // makes the two match.
            final int id = (int) timeInMilliSeconds / 60000;
            final Intent intent = new Intent(context, aclass);
            intent.setAction("Start"); // any string
            // Extras play no part in PendingIntent matching, so the extra-less intent in disable
            // still matches this one.
            intent.putExtra("Id", name + time.getTime());
            intent.putExtra("Title", "Program Reminder");
            intent.putExtra("Message", name + " is starting now...");
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, 0);
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final long intervalMillis = 24 * 60 * 60 * 1000; // 24*60*60*1000 = 86400000 (24 hrs)
            // After the first trigger, the alarm repeats every 24 hours until disable cancels it.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeInMilliSeconds, intervalMillis, pendingIntent);
        }
    }

    public void disable(final Class aclass, final Context context) {
        final int id = (int) time.getTime() / 60000;
        final Intent disableintent = new Intent(context, aclass);
        disableintent.setAction("Start");
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, disableintent, 0);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public String name;
    public String timeText;
    public Date time;

    public String getDescriptionText() {
        return name + "~" + timeText + "~" + time.getTime();
    }
}
