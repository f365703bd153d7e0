package com.bratebex.listen.utils;

import com.bratebex.listen.controller.ListenMainApplication;

/**
 * Time left until a moment, in its largest whole unit and the app's words, e.g. "3 days"; none (null)
 * once the moment has passed.
 */
public class FuzzyDate {

    private static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    public static String getTimeUntil(long epochMs) {
        long left = epochMs - System.currentTimeMillis();
        if (left <= 0) return null;
        ListenMainApplication app = ListenMainApplication.getInstance();
        if (left >= DAY) {
            long days = left / DAY;
            return days + " " + app.getLanguageString(days == 1 ? "time_day" : "time_days");
        } else if (left >= HOUR) {
            long hours = left / HOUR;
            return hours + " " + app.getLanguageString(hours == 1 ? "time_hour" : "time_hours");
        }
        long minutes = left / MINUTE;
        return minutes + " " + app.getLanguageString(minutes == 1 ? "time_minute" : "time_minutes");
    }
}
