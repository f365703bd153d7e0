package app.location.callback;

import analytics.storage.LocationDatabase;
import analytics.storage.SyncLocks;
import app.common.SdkDateUtils;
import app.storage.AppPreferences;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.norrilor.serendipity.internal.service.LocationJobIntentService;
import com.norrilor.serendipity.internal.service.NorrilorJobIntentService;

import java.util.ArrayList;

/**
 * Stores a batch of fixes and queues the journey processing of the unseen ones.
 */
public class LocationDispatcher {

    public static final int JOB_ID = 7674;

    public void dispatch(Context context, AppPreferences prefs, ArrayList<Location> locations) {
        long unseen;
        synchronized (SyncLocks.LOCATION_LOCK) {
            unseen = new LocationDatabase(context).insertLocations(locations, System.currentTimeMillis(), SdkDateUtils.getTimeZoneOffset());
        }
        if (unseen > 0 && NorrilorJobIntentService.isJobEnabled(context, JOB_ID)) {
            Intent intent = new Intent().putParcelableArrayListExtra("serialised_container_locations", locations);
            NorrilorJobIntentService.enqueueWork(context, LocationJobIntentService.class, JOB_ID,
                    intent.putExtra("debug_timestamp", System.nanoTime()));
        }
    }
}
