package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;

import java.util.ArrayList;

/**
 * Counts the track skips a listener has left on live radio: so many an hour, as many as the init
 * settings' sign-in incentive offers. The times of the skips made in the last hour are kept in the
 * app's settings, so a restart does not give them back.
 */
public class StationSkipManager {

    private static final long WINDOW_MS = 60 * 60 * 1000;
    private static final int DEFAULT_SKIPS_PER_HOUR = 6;
    private static final String SETTINGS_KEY = "stationSkipTimes";

    private static StationSkipManager instance;

    private final ListenMainApplication app = ListenMainApplication.getInstance();

    private StationSkipManager() {
    }

    public static synchronized StationSkipManager getInstance() {
        if (instance == null) {
            instance = new StationSkipManager();
        }
        return instance;
    }

    public synchronized int getSkipsAvailable() {
        return Math.max(0, getSkipsPerHour() - getRecentSkips().size());
    }

    /**
     * Takes one skip; false, and nothing taken, when none is left.
     */
    public synchronized boolean useSkip() {
        ArrayList<Long> skips = getRecentSkips();
        if (skips.size() >= getSkipsPerHour()) return false;
        skips.add(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        for (Long time : skips) {
            if (sb.length() > 0) sb.append(',');
            sb.append(time);
        }
        app.settings.set(SETTINGS_KEY, sb.toString());
        app.settings.save();
        return true;
    }

    private int getSkipsPerHour() {
        try {
            return app.initFeed.settingsItem.signInIncentiveItem.getTotalSkips();
        } catch (RuntimeException e) {
            return DEFAULT_SKIPS_PER_HOUR;
        }
    }

    private ArrayList<Long> getRecentSkips() {
        ArrayList<Long> skips = new ArrayList<>();
        String stored = app.settings.getString(SETTINGS_KEY);
        if (stored == null || stored.isEmpty()) return skips;
        long since = System.currentTimeMillis() - WINDOW_MS;
        for (String time : stored.split(",")) {
            long t = Long.parseLong(time);
            if (t > since) skips.add(t);
        }
        return skips;
    }
}
