package com.renvolia.framework.analytics;

import android.app.Activity;
import android.content.Context;

import com.renvolia.framework.model.okhttp3.ConfigFeed;
import com.renvolia.framework.utils.Log;

import java.util.Locale;

/**
 * The framework's standard analytics events (audio start/stop, page views, volume, adverts, errors),
 * tagged with the app, the station and the audio mode. Standard events are only sent when they
 * are switched on; aimAnalytics is there when the config lists event types for it.
 */
public class Analytics {

    public AimAnalytics aimAnalytics;

    private final Context context;
    private final ConfigFeed config;
    private String appName;
    private String stationName;
    private AudioMode currentAudioMode = AudioMode.DEFAULT_MODE;
    private boolean standardEvents = true;

    public Analytics(Context context, ConfigFeed config) {
        this.context = context;
        this.config = config;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void configureAnalytics() {
        if (config != null && config.hasValue("analytics", "aimAnalyticsEnabledEventTypes")) {
            aimAnalytics = new AimAnalytics();
        }
    }

    public void setStandardEvents(boolean enabled) {
        standardEvents = enabled;
    }

    public boolean getStandardEventsEnabled() {
        return standardEvents;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public void setCurrentAudioMode(AudioMode mode) {
        currentAudioMode = mode;
    }

    public void sendAnalyticsEvent(String category, String action, String label, long value) {
        if (standardEvents) {
            Log.d(String.format(Locale.US, "Analytics [%s|%s|%s] %s / %s / %s / %d", appName, stationName,
                    currentAudioMode, category, action, label, value));
        }
    }

    public void sendAnalyticsPageView(String page, String title) {
        sendAnalyticsEvent("page", "view", title == null ? page : page + " " + title, 0);
    }

    public void sendAnalyticsStreamStart(String station) {
        sendAnalyticsEvent("live", "start", station, 0);
    }

    public void sendAnalyticsStreamStop(String station) {
        sendAnalyticsEvent("live", "stop", station, 0);
    }

    public void sendAnalyticsStreamError(String error) {
        sendAnalyticsEvent("live", "error", error, 0);
    }

    public void sendAnalyticsOnDemandStart(String item) {
        sendAnalyticsEvent("ondemand", "start", item, 0);
    }

    public void sendAnalyticsOnDemandStop(String item) {
        sendAnalyticsEvent("ondemand", "stop", item, 0);
    }

    public void sendAnalyticsStop() {
        sendAnalyticsEvent("app", "stop", context.getPackageName(), 0);
    }

    public void sendAnalyticsStopActivity(Activity activity) {
        sendAnalyticsEvent("page", "stop", activity.getClass().getSimpleName(), 0);
    }

    public void sendVolumeUp(float fraction) {
        sendAnalyticsEvent("volume", "up", null, Math.round(fraction * 100));
    }

    public void sendVolumeDown(float fraction) {
        sendAnalyticsEvent("volume", "down", null, Math.round(fraction * 100));
    }

    public void sendAnalyticsAdvertAppear(String advertId) {
        sendAnalyticsEvent("advert", "appear", advertId, 0);
    }
}
