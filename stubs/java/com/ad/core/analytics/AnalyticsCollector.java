// Stand-in for the audio ad SDK's analytics collector (ad service, not available here).
package com.ad.core.analytics;

public interface AnalyticsCollector {

    enum Level {
        INFO, ERROR
    }

    void track(AnalyticsEvent event);
}
