package app.common;

import java.util.concurrent.TimeUnit;

/**
 * Shared constants of the SDK. SHORT_DELAY_MS and LONG_DELAY_MS also serve as distances in metres:
 * the least geofence re-update distance, and the reach of POI geofences and POI refreshes.
 */
public class AppConstants {

    public static final int SHORT_DELAY_MS = 1000;
    public static final int LONG_DELAY_MS = 10000;
    public static final long MAX_CLUSTER_LOCATIONS_AGE = TimeUnit.DAYS.toMillis(28);
    public static final long EIGHTY_FOUR_DAYS_MILLIS = TimeUnit.DAYS.toMillis(84);
    public static final int LOG_LEVEL = 0;
    public static final int MSG_SHORT_BREAK = 0;
}
