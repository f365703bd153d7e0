/*
 * Processes stored journey locations with JourneyProcessor when a job intent carries
 * serialised_container_locations, using fresh preferences from the application context.
 */
package com.norrilor.serendipity.internal.service;

import app.common.BuildConstants;
import app.storage.AppPreferences;
import a.a.a.a.location.JourneyProcessor;

import android.content.Context;
import android.content.Intent;

public class LocationJobIntentService extends NorrilorJobIntentService {

    public static final String LOG_TAG = "LocationJobIntentService";
    public long startNanos;

    @Override
    public boolean shouldProcess() {
        return false;
    }

    @Override
    public void onHandleWork(Intent intent) {
        intent.getLongExtra("debug_timestamp", this.startNanos = System.nanoTime());
        int debugFlag = BuildConstants.DEBUG_FLAG;
        System.nanoTime();
        // Only the key's presence is checked; its value is never read or passed to
        // JourneyProcessor.
        if (intent.hasExtra("serialised_container_locations")) {
            Context context = getApplicationContext();

            AppPreferences prefs = new AppPreferences(context);

            JourneyProcessor journeyProcessor = new JourneyProcessor(context, prefs);
            journeyProcessor.processLocations();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        int debugFlag = BuildConstants.DEBUG_FLAG;
        System.nanoTime();
    }
}
