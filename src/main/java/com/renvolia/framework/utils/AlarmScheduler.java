/*
 * Keeps the app's alarms and reminders in memory and mirrors them into two Settings stores, one
 * per kind. Alarms are stored under their list position as key ("0", "1", …) but found by id, so
 * removing one rewrites the rest under new positions. Reminders are keyed by name plus trigger
 * time in milliseconds. Each change schedules or cancels the system alarm through the entry, then
 * saves the store. The constructor loads both stores and parses each description back into an
 * entry.
 */
package com.renvolia.framework.utils;

import android.content.Context;

import com.renvolia.framework.model.Settings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class AlarmScheduler {

    public static final String REMINDER_SETTINGS_NAME = "Reminders";
    public static final String ALARM_SETTINGS_NAME = "Alarms";

    private Settings alarmSettings = new Settings();
    private Settings reminderSettings;

    private ArrayList<AlarmEntry> alarms;
    private ArrayList<ReminderEntry> reminders;

    public AlarmScheduler(Context ctx) {
        this.alarmSettings.load(ctx, ALARM_SETTINGS_NAME);
        Map<String, ?> alarmSettingMap = this.alarmSettings.getAll();

        alarms = new ArrayList<>();
        // Reads keys "0" to size-1, so it relies on alarms sitting at contiguous position keys,
        // which cancelAlarm keeps by rewriting; a key missing from that range is skipped.
        for (int i = 0; i < alarmSettingMap.size(); i++) {
            if (this.alarmSettings.getString(String.valueOf(i)) != null)
                alarms.add(new AlarmEntry(this.alarmSettings.getString(String.valueOf(i))));
        }

        this.reminderSettings = new Settings();
        this.reminderSettings.load(ctx, REMINDER_SETTINGS_NAME);
        Map<String, ?> reminderSettingMap = this.reminderSettings.getAll();

        reminders = new ArrayList<>();
        // Reminder keys are not positions, so every entry is read whatever its key; list order
        // follows the map's iteration order.
        Iterator it = reminderSettingMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            reminders.add(new ReminderEntry((String) pair.getValue()));
            it.remove();
        }

    }

    public void addAlarm(Class theClass, Context ctx, boolean[] theRepeatDays, boolean isOneOff, int theHour, int theMinute) {
        // New ids are one above the highest id in use, so they never clash with existing entries.
        AlarmEntry entry = new AlarmEntry(theClass, ctx, nextAlarmId(), theRepeatDays, isOneOff, theHour, theMinute);
        // The key is the list position the entry is about to take: with three alarms it is stored
        // under "3" and added at index 3.
        this.alarmSettings.set(String.valueOf(alarms.size()), entry.getDescriptionText());
        this.alarmSettings.save();

        alarms.add(entry);
    }

    /**
     * Changes the entry with this id in place and reschedules it, which also marks it enabled;
     * nothing happens when no entry has the id.
     */
    public void updateAlarm(Class theClass, Context ctx, int id,  boolean[] theRepeatDays, boolean isOneOff, int theHour, int theMinute) {
        for (AlarmEntry alarm : alarms) {
            if (alarm.id == id) {
                alarm.repeatDays = theRepeatDays;
                alarm.oneOff = isOneOff;
                alarm.hour = theHour;
                alarm.minute = theMinute;
                alarm.alarmTime = alarm.enable(theClass, ctx);
                this.alarmSettings.set(String.valueOf(alarms.indexOf(alarm)), alarm.getDescriptionText());
                this.alarmSettings.save();
                break;
            }
        }
    }

    public void addAlarm(Class theClass, Context ctx, boolean[] theRepeatDays, boolean isOneOff, int theHour, int theMinute, String stationId, int snoozeMins, String name) {
        AlarmEntry entry = new AlarmEntry(theClass, ctx, nextAlarmId(), theRepeatDays, isOneOff, theHour, theMinute, stationId, snoozeMins, name);
        this.alarmSettings.set(String.valueOf(alarms.size()), entry.getDescriptionText());
        this.alarmSettings.save();

        alarms.add(entry);
    }

    public void updateAlarm(Class theClass, Context ctx, int id,  boolean[] theRepeatDays, boolean isOneOff, int theHour, int theMinute, String stationId, int snoozeMins, String name) {
        for (AlarmEntry alarm : alarms) {
            if (alarm.id == id) {
                alarm.repeatDays = theRepeatDays;
                alarm.oneOff = isOneOff;
                alarm.hour = theHour;
                alarm.minute = theMinute;
                alarm.stationId = stationId;
                alarm.snoozeMins = snoozeMins;
                alarm.name = name;
                alarm.alarmTime = alarm.enable(theClass, ctx);
                this.alarmSettings.set(String.valueOf(alarms.indexOf(alarm)), alarm.getDescriptionText());
                this.alarmSettings.save();
                break;
            }
        }
    }

    public boolean containsAlarm(int id) {
        for (AlarmEntry alarm : alarms) {
            if (alarm.id == id)
                return true;
        }
        return false;
    }

    /**
     * Ids 0, 4 and 2 give 5; an empty list gives 0.
     */
    private int nextAlarmId() {
        int next = 0;
        for (AlarmEntry alarm : alarms) {
            if (alarm.id >= next)
                next = alarm.id + 1;
        }
        return next;
    }

    /**
     * index is a list position and must be in range; the entry there is disabled and removed from
     * the list.
     */
    public void cancelAlarm(Class theClass, Context ctx, int index) {
        //find the alarm with the id of the entry at index
        int alarmId = alarms.get(index).id;
        boolean foundAlarm = false;

        int i = 0;
        for (AlarmEntry alarm : alarms) {
            if (alarm.id == alarmId) {
                alarm.disable(theClass, ctx);
                alarmSettings.delete(String.valueOf(alarmId));
                this.alarmSettings.save();
                foundAlarm = true;
                break;
            }
            i++;
        }


        if (foundAlarm) {
            alarms.remove(i);
            // With keys 0, 1 and 2 and index 1 cancelled, the two remaining entries go to "0" and
            // "1", and key "2" (one past the new last position) is deleted.
            int j = 0;
            for (AlarmEntry alarm : alarms) {
                // Each remaining entry is written under its new position key.
                this.alarmSettings.set(String.valueOf(j++), alarm.getDescriptionText());
            }
            this.alarmSettings.delete(String.valueOf(j));
            this.alarmSettings.save();
        }
    }

    /**
     * index is matched against alarm ids, not list positions; enable recomputes the trigger time
     * before the entry is saved.
     */
    public void enableAlarm(Class theClass, Context ctx, int index) {
        for (AlarmEntry alarm : alarms) {
            if (alarm.id == index) {
                alarm.alarmTime = alarm.enable(theClass, ctx);
                this.alarmSettings.set(String.valueOf(alarms.indexOf(alarm)), alarm.getDescriptionText());
                this.alarmSettings.save();
                break;
            }
        }
    }

    /**
     * As in enableAlarm, index is compared with ids; the entry stays in the list and is saved with
     * enabled false.
     */
    public void disableAlarm(Class theClass, Context ctx, int index) {
        for (AlarmEntry alarm : alarms) {
            if (alarm.id == index) {
                alarm.disable(theClass, ctx);
                this.alarmSettings.set(String.valueOf(alarms.indexOf(alarm)), alarm.getDescriptionText());
                this.alarmSettings.save();
                break;
            }
        }
    }


    public AlarmEntry getAlarm(int index) {
        return alarms.get(index);
    }


    /**
     * Returns a new array on each call, holding the same entry objects as the list.
     */
    public AlarmEntry[] getAlarms() {
        AlarmEntry[] alms = new AlarmEntry[alarms.size()];
        alarms.toArray(alms);

        return alms;
    }

    public void addReminder(Class theClass, Context ctx, String name, String message, Date time) {
        ReminderEntry entry = new ReminderEntry(theClass, ctx, name, message, time);
        // Name followed by time in milliseconds forms the key: News at 1000 gives News1000. Adding
        // the same name and time again replaces the stored text but adds a second list entry.
        this.reminderSettings.set(name + time.getTime(), entry.getDescriptionText());
        this.reminderSettings.save();

        reminders.add(entry);
    }

    /**
     * Checks the stored keys, not the in-memory list.
     */
    public boolean containsReminder(String name, Date time) {
        return reminderSettings.contains(name + time.getTime());
    }

    public void cancelReminder(Class theClass, Context ctx, String name, Date time) {
        //look for the reminder by name and time
        String compoundId = name + time.getTime();
        boolean foundReminder = false;

        int i = 0;
        for (ReminderEntry reminder : reminders) {
            // The list match ignores case, while the store key is deleted with the exact spelling
            // given.
            if ((reminder.name + reminder.time.getTime()).equalsIgnoreCase(compoundId)) {
                reminder.disable(theClass, ctx);
                reminderSettings.delete(compoundId);
                this.reminderSettings.save();
                foundReminder = true;
                break;
            }
            i++;
        }


        if (foundReminder) {
            // Only the first matching reminder is removed from the list.
            reminders.remove(i);
        }
    }

    public ReminderEntry getReminder(int index) {
        return reminders.get(index);
    }


    public ReminderEntry[] getReminders() {
        ReminderEntry[] mnds = new ReminderEntry[reminders.size()];
        reminders.toArray(mnds);

        return mnds;
    }

}
