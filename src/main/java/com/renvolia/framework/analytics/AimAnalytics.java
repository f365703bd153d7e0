package com.renvolia.framework.analytics;

import com.renvolia.framework.utils.Log;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The framework's own event log: session, foreground/background, page, crash and data-source
 * events. Only the types named in the config's comma-separated list (analytics /
 * aimAnalyticsEnabledEventTypes) are recorded; "all" records every type.
 */
public class AimAnalytics {

    private final HashSet<String> enabledEventTypes = new HashSet<>();

    public void initEnabledEventTypes(String types) {
        enabledEventTypes.clear();
        if (types != null) {
            for (String type : types.split(",")) {
                if (type.trim().length() > 0) {
                    enabledEventTypes.add(type.trim());
                }
            }
        }
    }

    private boolean isEnabled(String type) {
        return enabledEventTypes.contains("all") || enabledEventTypes.contains(type);
    }

    private void event(String type, String... values) {
        if (isEnabled(type)) {
            Log.d("AimAnalytics " + type + " " + Arrays.toString(values));
        }
    }

    public void sessionStart() {
        event("sessionStart");
    }

    public void sessionStop(String durationSecs) {
        event("sessionStop", durationSecs);
    }

    public void appEnterForeground() {
        event("appEnterForeground");
    }

    public void appEnterBackground() {
        event("appEnterBackground");
    }

    public void appCrash(String message) {
        event("appCrash", message);
    }

    public void pageDidAppear(String page) {
        event("pageDidAppear", page);
    }

    public void pageWillDisappear(String page) {
        event("pageWillDisappear", page);
    }

    public void dataSourceError(String url, String message) {
        event("dataSourceError", url, message);
    }
}
