/*
 * Holds one alarm (id, time of day, repeat flags, station, snooze, name) and schedules or cancels
 * it as a system alarm clock entry. It also converts itself to and from a dash-separated
 * description for storage. Each constructor that takes a class and context calls set, which calls
 * enable; enable computes the next trigger and registers a broadcast to the given class with
 * action Start and the id as extra and request code. disable must be given the same class so its
 * PendingIntent matches the one enable created.
 */
package com.renvolia.framework.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.AlarmManagerCompat;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AlarmEntry {

    /**
     * Extra key set to true on the app launch intent that the system shows with the alarm clock
     * entry.
     */
    public static final String ALARM_EDIT_REQUEST = "alarm_edit_request";
    public int id = 0;

    public int hour;
    public int minute;
    public boolean oneOff;
    public boolean[] repeatDays;

    public String stationId;
    /**
     * -1 when no snooze was given; the value is written into the description as is.
     */
    public int snoozeMins = -1;
    public String name = null;

    public boolean enabled;
    /**
     * Trigger time in epoch milliseconds from enable; -1 when no AlarmManager was available, and 0
     * if it was never computed or the parsed description did not include it.
     */
    public long alarmTime;

    public AlarmEntry(Class theClass, Context ctx, int theId, boolean[] theRepeatDays, boolean isOneOff, int theHour, int theMinute) {
        this.set(theClass, ctx, theId, theRepeatDays, isOneOff, theHour, theMinute);
    }

    public AlarmEntry(Class theClass, Context ctx, int theId, boolean[] theRepeatDays, boolean isOneOff, int theHour, int theMinute, String theStationId, int theSnoozeMins, String theName) {
        this.set(theClass, ctx, theId, theRepeatDays, isOneOff, theHour, theMinute, theStationId, theSnoozeMins, theName);
    }

    /**
     * Expects id, 7 repeat-day flags, oneOff, hour, minute and enabled (12 fields), then either
     * alarmTime (13) or station, snooze, name (15) plus alarmTime (16). A "-" in the station
     * breaks this split.
     */
    public AlarmEntry(String theDescription) {
        String[] parameters = theDescription.split("-");
        this.id = Integer.parseInt(parameters[0]);
        this.repeatDays = new boolean[7];
        for (int i=1;i<8;i++)
            this.repeatDays[i-1] = Boolean.parseBoolean(parameters[i]);
        this.oneOff = Boolean.parseBoolean(parameters[8]);
        this.hour = Integer.parseInt(parameters[9]);
        this.minute = Integer.parseInt(parameters[10]);
        this.enabled = Boolean.parseBoolean(parameters[11]);
        // Lengths of 15 and up carry station and snooze; above 15 the last field is alarmTime, and
        // the fields from index 14 up to it are rejoined with dashes as the name. A name of
        // Wake-up gives 17 fields: alarmTime comes from index 16 and the name from 14 and 15.
        // Lengths 12 and 14 match neither branch, so alarmTime stays 0.
        if (parameters.length >= 15) {
            this.stationId = parameters[12];
            this.snoozeMins = Integer.parseInt(parameters[13]);
            int nameEnd = parameters.length;
            if (nameEnd > 15) {
                nameEnd--;
                this.alarmTime = Long.parseLong(parameters[nameEnd]);
            }
            this.name = TextUtils.join("-", Arrays.copyOfRange(parameters, 14, nameEnd));
        }
        else if (parameters.length == 13) {
            this.alarmTime = Long.parseLong(parameters[12]);
        }
    }


    @Override
    public String toString() {
        return "AlarmEntry{" +
                "id=" + id +
                ", hour=" + hour +
                ", minute=" + minute +
                ", oneOff=" + oneOff +
                ", repeatDays=" + Arrays.toString(repeatDays) +
                ", stationId='" + stationId + '\'' +
                ", snoozeMins=" + snoozeMins +
                ", name='" + name + '\'' +
                ", enabled=" + enabled +
                ", alarmTime=" + alarmTime +
                '}';
    }

    /**
     * Stores the array by reference and schedules at once, so constructing or setting an entry
     * registers the system alarm.
     */
    public void set(Class theClass, Context ctx, int theId, boolean[] theRepeatDays, boolean isOneOff, int theHour, int theMinute) {
        this.id = theId;
        this.repeatDays = theRepeatDays;
        this.oneOff = isOneOff;
        this.hour = theHour;
        this.minute = theMinute;
        this.alarmTime = this.enable(theClass, ctx);
    }

    public void set(Class theClass, Context ctx, int theId, boolean[] theRepeatDays, boolean isOneOff, int theHour, int theMinute, String theStationId, int theSnoozeMins, String theName) {
        this.id = theId;
        this.repeatDays = theRepeatDays;
        this.oneOff = isOneOff;
        this.hour = theHour;
        this.minute = theMinute;
        this.stationId = theStationId;
        this.snoozeMins = theSnoozeMins;
        this.name = theName;
        this.alarmTime = this.enable(theClass, ctx);
    }

    /**
     * The trigger is the next hour:minute:00, whatever repeatDays or oneOff say: at 08:00 a 07:30
     * alarm lands tomorrow at 07:30, and an 08:30 one today. Milliseconds keep their current
     * value.
     */
    public long enable(Class theClass, Context ctx) {
        Date d = new Date();
        Calendar cal = new GregorianCalendar();
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);

        long alarmTime = cal.getTime().getTime();
        if (alarmTime < d.getTime()) {
            cal.add(Calendar.HOUR_OF_DAY, 24);
            alarmTime = cal.getTime().getTime();
        }

        // enabled is set before scheduling, so it stays true even when -1 is returned.
        enabled = true;

        Intent alarmIntent = new Intent(ctx, theClass);
        alarmIntent.setAction("Start");
        alarmIntent.putExtra("AlarmId", id);
        // This PendingIntent is identified by its class, the action Start and the request code id,
        // so each alarm id has its own and scheduling again replaces the earlier alarm.
        PendingIntent pending = PendingIntent.getBroadcast(ctx, id, alarmIntent, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            // A random action makes each launch intent distinct, so every call builds a new
            // PendingIntent instead of updating a shared one.
            i.setAction("" + Math.random());
            i.putExtra(ALARM_EDIT_REQUEST, true);
            PendingIntent mainPendingIntent = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            // The launch PendingIntent is what the system shows for the alarm clock; the broadcast
            // one fires at alarmTime.
            AlarmManagerCompat.setAlarmClock(am, alarmTime, mainPendingIntent, pending);
        } else return -1;

        return alarmTime;
    }

    public void disable(Class theClass, Context ctx) {
        //cancel the scheduled alarm
        enabled = false;
        // This intent must match the one built in enable (same class, action Start, request code
        // id; extras are not compared) for cancel to find the alarm.
        Intent downloader = new Intent(ctx, theClass);
        downloader.setAction("Start");
        downloader.putExtra("AlarmId", id);
        PendingIntent pending = PendingIntent.getBroadcast(ctx, id, downloader, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending);
    }

    public String getDescriptionText() {
        StringBuilder description = new StringBuilder();
        // Fields are written in the order the string constructor reads them. Id 2, all days false,
        // one-off, 07:30, enabled and no station give
        // 2-false-false-false-false-false-false-false-true-7-30-true followed by a dash and
        // alarmTime: 13 fields.
        description.append(id);
        description.append("-");
        if (repeatDays != null) {
            for (int i = 0; i < this.repeatDays.length; i++) {
                description.append(repeatDays[i]);
                description.append("-");
            }
        }
        description.append(oneOff);
        description.append("-");
        description.append(hour);
        description.append("-");
        description.append(minute);
        description.append("-");
        description.append(enabled);
        // Station, snooze and name (empty when not set) are written when a station is set;
        // otherwise the 13-field form is used.
        if (stationId != null) {
            description.append("-");
            description.append(stationId);
            description.append("-");
            description.append(snoozeMins);
            description.append("-");
            description.append(name != null ? name : "");
            description.append("-");
            description.append(alarmTime);
        }
        else {
            description.append("-");
            description.append(alarmTime);
        }

        return description.toString();
    }
}
