// Stand-in for the audio ad SDK's analytics event (ad service, not available here).
package com.ad.core.analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {

    public final String name;
    public final String category;
    public final AnalyticsCollector.Level level;
    public final Map<String, Object> params;

    public AnalyticsEvent(String name, String category, AnalyticsCollector.Level level, Map<String, Object> params) {
        this.name = name;
        this.category = category;
        this.level = level;
        this.params = params;
    }

    /** The parameters every event carries about the ad, its break and its manager; none when they are null. */
    public static Map<String, Object> defaultParams(Object ad, Object adBreak, Object adManager) {
        Map<String, Object> params = new HashMap<>();
        if (ad != null) params.put("ad", ad);
        if (adBreak != null) params.put("adBreak", adBreak);
        if (adManager != null) params.put("adManager", adManager);
        return params;
    }
}
