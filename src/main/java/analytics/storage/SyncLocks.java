package analytics.storage;

import android.content.Context;

import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.norrilor.serendipity.internal.storage.model.Event;

import java.util.List;

/**
 * One lock per store, held around every access to it. Several names stand for the same store and
 * so hold the same lock object.
 */
public class SyncLocks {

    public static final Object ACTIONS = new Object();
    public static final Object actionLock = ACTIONS;
    public static final Object DATABASE_LOCK = ACTIONS;

    public static final Object ANALYTICS = new Object();
    public static final Object analyticsLock = ANALYTICS;

    public static final Object CLASSIFICATIONS = new Object();
    public static final Object CLIENT_POIS = new Object();

    public static final Object CLUSTERS = new Object();
    public static final Object CLUSTER_LOCK = CLUSTERS;

    public static final Object CONSUMPTIONS = new Object();
    public static final Object CONSUMPTION = CONSUMPTIONS;
    public static final Object CONSUMPTION_LOCK = CONSUMPTIONS;
    public static final Object consumptionLock = CONSUMPTIONS;

    public static final Object CONSUMPTION_EVENT_LOCK = new Object();

    public static final Object DEVICE_EVENTS = new Object();
    public static final Object batteryLock = DEVICE_EVENTS;

    public static final Object EVENTS = new Object();
    public static final Object eventLock = EVENTS;

    public static final Object JOURNEYS = new Object();
    public static final Object JOURNEY_LOCK = JOURNEYS;
    public static final Object journeyLock = JOURNEYS;

    public static final Object JOURNEY_EVENT_LOCK = new Object();

    public static final Object LOCATIONS = new Object();
    public static final Object LOCATION_LOCK = LOCATIONS;

    public static final Object poiLock = new Object();

    public static final Object PROFILES = new Object();
    public static final Object PROFILE = PROFILES;
    public static final Object PROFILE_LOCK = PROFILES;
    public static final Object profileLock = PROFILES;

    public static final Object VISITED_CLUSTER_LOCK = new Object();

    public static final Object WOOS = new Object();
    public static final Object WOO_LOCK = WOOS;

    /**
     * Makes the stores' keys before any store opens, so concurrent first opens share one key.
     */
    public static void initialise(Context context) {
        AesCbcWithIntegrity.c(context);
    }

    public static void insertEvents(Context context, List<Event> events) {
        synchronized (EVENTS) {
            new EventDatabase(context).insertEvents(events);
        }
    }
}
