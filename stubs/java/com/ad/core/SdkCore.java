// Stand-in for the audio ad SDK's core (ad service, not available here): holds the application context the SDK was
// started with. The stand-in collects no analytics.
package com.ad.core;

import android.content.Context;

import com.ad.core.analytics.AnalyticsCollector;

public final class SdkCore {

    private static Context context;

    private SdkCore() {
    }

    public static void setContext(Context context) {
        SdkCore.context = context.getApplicationContext();
    }

    /** Null until the SDK is initialised. */
    public static Context context() {
        return context;
    }

    /** Null: no analytics sink is set up by the stand-in. */
    public static AnalyticsCollector analyticsSink() {
        return null;
    }
}
