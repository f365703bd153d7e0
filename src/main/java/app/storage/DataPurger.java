package app.storage;

import android.content.Context;

import analytics.storage.AnalyticsDatabase;
import analytics.storage.ClientPoiStore;
import analytics.storage.EventDatabase;
import analytics.storage.JourneyDatabase;
import analytics.storage.JourneyEventStore;
import analytics.storage.PoiDatabase;
import analytics.storage.SyncLocks;
import analytics.storage.VisitedClusterDatabase;

import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.config.HistoryConfig;

import java.util.concurrent.TimeUnit;

/**
 * Deletes what the SDK no longer needs at the end of the daily run: journeys, journey events,
 * visited places, events and analytics older than the history the config keeps (in days), and
 * points of interest no geofence or profile has used for as long.
 */
public class DataPurger {

    public static final int DEFAULT_HISTORY_DAYS = 28;

    public void purgeExpired(Context context, AppPreferences settings, long now) {
        ResponseConfig config = settings.getConfig();
        HistoryConfig history = config == null ? null : config.getHistoryConfig();
        long journeyLimit = now - days(history == null ? 0 : history.getJourney());
        long eventLimit = now - days(history == null ? 0 : Math.max(history.getActivity(), history.getConnectivity()));
        long defaultLimit = now - days(0);

        synchronized (SyncLocks.JOURNEYS) {
            new JourneyDatabase(context).deleteJourneysBefore(journeyLimit);
        }
        synchronized (SyncLocks.JOURNEY_EVENT_LOCK) {
            JourneyEventStore journeyEventStore = new JourneyEventStore(context);
            journeyEventStore.openDatabase();
            journeyEventStore.deleteEventsBefore(journeyLimit);
            journeyEventStore.close();
        }
        synchronized (SyncLocks.VISITED_CLUSTER_LOCK) {
            new VisitedClusterDatabase(context).deleteOlderThan(journeyLimit);
        }
        synchronized (SyncLocks.EVENTS) {
            new EventDatabase(context).deleteEventsBefore(eventLimit);
        }
        synchronized (SyncLocks.ANALYTICS) {
            new AnalyticsDatabase(context).deleteBefore(defaultLimit);
        }
        synchronized (SyncLocks.poiLock) {
            new PoiDatabase(context).deleteOlderThan(defaultLimit);
        }
        synchronized (SyncLocks.CLIENT_POIS) {
            new ClientPoiStore(context).deleteOlderThan(defaultLimit);
        }
    }

    private static long days(int days) {
        return TimeUnit.DAYS.toMillis(days > 0 ? days : DEFAULT_HISTORY_DAYS);
    }
}
