/*
 * Fetches points of interest around a location sent as the serializable extra poi_update, but only
 * when the device is online. A valid token leads straight to fetchPois, while an invalid one
 * triggers reauthentication first. When reauthentication fails, the location is saved with
 * setPoiLastUpdate instead of being fetched.
 */
package com.norrilor.serendipity.internal.service;

import app.common.BuildConstants;
import app.common.ConnectivityCheck;
import app.poi.fetch.PoiFetcher;
import app.storage.AppPreferences;
import app.sync.upload.FrameworkManager;

import android.content.Context;
import android.content.Intent;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;

public class PoIJobIntentService extends NorrilorJobIntentService {

    public static final String LOG_TAG = "PoIJobIntentService";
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
        if (intent.hasExtra("poi_update")) {
            Context context = getApplicationContext();

            // A value of any other type throws ClassCastException here, and a missing value stays
            // null.
            LatLng loc = (LatLng) intent.getSerializableExtra("poi_update");

            PoiFetcher fetcher = new PoiFetcher();
            AppPreferences prefs = new AppPreferences(context);

            // The fetcher and preferences are created before this check, but offline the job ends
            // without using them.
            if (!ConnectivityCheck.isConnected(context)) {
                return;
            }

            if (!prefs.isTokenValid()) {
                boolean valid = FrameworkManager.reauthenticate(context, prefs);

                if (valid) {
                    fetcher.fetchPois(context, prefs, loc);
                } else {
                    // With no valid token, the location is only recorded and no fetch is
                    // attempted.
                    prefs.setPoiLastUpdate(loc);
                }
            } else {
                fetcher.fetchPois(context, prefs, loc);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        int debugFlag = BuildConstants.DEBUG_FLAG;
        System.nanoTime();
    }
}
