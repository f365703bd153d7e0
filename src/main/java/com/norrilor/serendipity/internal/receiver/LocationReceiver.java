/*
 * Handles batched fused-location broadcasts carrying the action
 * "com.norrilor.action.process.location". The location list must be non-empty after optional
 * filtering by marker altitude. Four threads then start. One hands all locations to
 * LocationDispatcher. One saves the latest location as JSON and decides whether to refresh
 * geofences or enqueue the PoI job with id 7676. The last two record connectivity and battery.
 * shouldUpdateGeofence and shouldUpdatePoi both compare the distance from the position stored at
 * the last update against a threshold, and both request an update when no position is stored.
 */
package com.norrilor.serendipity.internal.receiver;

import device.battery.DeviceBatteryRecorder;
import sdk.internal.core.engine.modules.connectivity.ConnectivityRecorder;
import geofence.GeoDistanceCalculator;
import geofence.GeofenceManager;
import app.location.callback.LocationDispatcher;
import app.storage.AppPreferences;
import analytics.storage.PoiDatabase;
import analytics.storage.SyncLocks;
import app.network.ApiUtils;
import app.network.KeyValueStore;
import app.common.AppConstants;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Pair;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.service.NorrilorJobIntentService;
import com.norrilor.serendipity.internal.service.PoIJobIntentService;
import com.google.android.gms.location.LocationResult;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class LocationReceiver extends BroadcastReceiver {

  public static final String logTag = "LocationReceiver";

  // Whether the geofences need refreshing for the given location
  public final boolean shouldUpdateGeofence(Context context, AppPreferences config, GeoDistanceCalculator spatialGeoDistanceCalculator, LatLng latlng1) {

    // The result defaults to false, so an empty POI table means geofences are never refreshed.
    boolean needsUpdate = false;
    long poiCount;

    synchronized (SyncLocks.poiLock) {
      poiCount = new PoiDatabase(context).count();
    }

    if (poiCount == 0) {
      return needsUpdate;
    }

    KeyValueStore assist = config.prefs;

    String latStr = assist.getString("GEOFENCE_LAST_UPDATE_LAT", null);
    String lngStr = assist.getString("GEOFENCE_LAST_UPDATE_LNG", null);

    LatLng latlng2 = null;

    // Both coordinates must be present to form a previous position; parseDouble throws on
    // malformed stored text.
    if (ApiUtils.isNotBlank(latStr) && ApiUtils.isNotBlank(lngStr)) {
      latlng2 = new LatLng(Double.parseDouble(latStr), Double.parseDouble(lngStr));
    }

    if (latlng2 == null) {

      // No previous geofence update is stored
      needsUpdate = true;

    } else {

      // The threshold comes from the stored long GEOFENCE_UPDATE_DISTANCE, defaulting to
      // AppConstants.SHORT_DELAY_MS, and is compared as meters. With a stored 500, a distance of
      // 620 triggers an update and 480 does not.
      float intDistanceMeters = assist.getLong("GEOFENCE_UPDATE_DISTANCE", AppConstants.SHORT_DELAY_MS);
      double distanceMeters = spatialGeoDistanceCalculator.distanceWithOffset(latlng2, latlng1, 0.0, 0.0);

      // The comparison is strict, so moving exactly the threshold distance does not trigger an
      // update.
      if (distanceMeters > intDistanceMeters) {
        needsUpdate = true;
      }
    }

    return needsUpdate;
  }

  // Whether the points of interest need refreshing for the given location
  public final boolean shouldUpdatePoi(Context context, AppPreferences prefs, GeoDistanceCalculator spatialGeoDistanceCalculator, LatLng latlng1) {

    boolean needsUpdate = false;

    // While job 7676 is disabled, PoI updates are never requested, whatever the distance.
    if (!NorrilorJobIntentService.isJobEnabled(context, 7676)) {
      return false;
    }

    KeyValueStore assist = prefs.prefs;

    String latStr = assist.getString("POI_LAST_UPDATE_LAT", null);
    String lngStr = assist.getString("POI_LAST_UPDATE_LNG", null);

    LatLng latlng2 = null;

    if (ApiUtils.isNotBlank(latStr) && ApiUtils.isNotBlank(lngStr)) {
      latlng2 = new LatLng(Double.parseDouble(latStr), Double.parseDouble(lngStr));
    }

    if (latlng2 == null) {

      // No previous PoI update is stored
      needsUpdate = true;

    } else {

      // Unlike the geofence check, the PoI threshold is fixed at AppConstants.LONG_DELAY_MS with
      // no stored override.
      float intDistanceMeters = AppConstants.LONG_DELAY_MS;
      double distanceMeters = spatialGeoDistanceCalculator.distanceWithOffset(latlng2, latlng1, 0.0, 0.0);

      if (distanceMeters > intDistanceMeters) {
        needsUpdate = true;
      }
    }

    return needsUpdate;
  }

  /**
   * Receives batched location results from the fused location provider.
   */
  @Override
  public void onReceive(final Context context, Intent intent) {

    Pair<Boolean, List<Location>> data;
    String action;
    LocationResult result;

    // The conditions short-circuit, so extractResult runs only when the intent's action matches.
    if (intent != null && ApiUtils.isNotBlank(action = intent.getAction())
        && "com.norrilor.action.process.location".equals(action)
        && (result = LocationResult.extractResult(intent)) != null) {

      List<Location> resultLocations = result.getLocations();

      if ("obfuscationBuild".matches("simulationBuild")
          || "obfuscationBuild".matches("obfuscationSimulationBuild")
          || "obfuscationBuild".matches("importBuild")) {

        // Simulation builds only keep locations tagged with the marker altitude
        ListIterator<Location> iterator = resultLocations.listIterator();
        // Removal goes through the iterator so the list can shrink while it is walked.
        while (iterator.hasNext()) {
          if (iterator.next().getAltitude() != 7676.0) {
            iterator.remove();
          }
        }
      }

      // When filtering removes every location, the broadcast is ignored.
      if (ApiUtils.isNotEmpty(resultLocations)) {
        data = new Pair<>(true, resultLocations);
      } else {
        data = new Pair<>(false, null);
      }

    } else {
      data = new Pair<>(false, null);
    }

    if (data.first) {

      final List<Location> locations = data.second;

      final AppPreferences prefs = new AppPreferences(context.getApplicationContext());

      new Thread(new Runnable() {
        @Override
        public void run() {

          Context appContext = context.getApplicationContext();
          AppPreferences appPrefs = prefs;
          // The dispatcher receives its own ArrayList copy while the other thread reads the
          // original list.
          ArrayList<Location> inputFromJunitTest = new ArrayList<>(locations);

          new LocationDispatcher().dispatch(appContext, appPrefs, inputFromJunitTest);
        }
      }).start();

      new Thread(new Runnable() {
        @Override
        public void run() {

          // The last element is taken as the most recent location; the earlier emptiness check
          // guarantees it exists.
          int latestLocationIndex = locations.size() - 1;
          Location latestLocation = locations.get(latestLocationIndex);

          double lat = latestLocation.getLatitude();
          double lng = latestLocation.getLongitude();
          LatLng latlng1 = new LatLng(lat, lng);

          GeoDistanceCalculator spatialGeoDistanceCalculator = new GeoDistanceCalculator();

          String jsonFormat = new Gson().toJson(latlng1, LatLng.class);
          // The latest location is saved before the update checks, whether or not any update
          // follows.
          prefs.prefs.new Editor().putString("LATEST_LOCATION", jsonFormat).apply();

          if (shouldUpdateGeofence(context.getApplicationContext(), prefs, spatialGeoDistanceCalculator, latlng1)) {

            Context appContext = context.getApplicationContext();
            AppPreferences appPrefs = prefs;
            new GeofenceManager().updateGeofences(appContext, appPrefs, latlng1);
          }

          if (shouldUpdatePoi(context.getApplicationContext(), prefs, spatialGeoDistanceCalculator, latlng1)) {

            Context appContext = context.getApplicationContext();
            Intent serviceIntent = new Intent().putExtra("poi_update", latlng1);

            // isJobEnabled is checked again right before enqueueing, in addition to the check
            // inside shouldUpdatePoi.
            if (NorrilorJobIntentService.isJobEnabled(appContext, 7676)) {
              // The extra carries System.nanoTime(), a monotonic value that is not wall-clock
              // time.
              NorrilorJobIntentService.enqueueWork(appContext, PoIJobIntentService.class, 7676,
                  serviceIntent.putExtra("debug_timestamp", System.nanoTime()));
            }
          }
        }
      }).start();

      new Thread(new Runnable() {
        @Override
        public void run() {
          new ConnectivityRecorder().record(context.getApplicationContext(), prefs);
        }
      }).start();

      new Thread(new Runnable() {
        @Override
        public void run() {
          new DeviceBatteryRecorder().record(context.getApplicationContext(), prefs);
        }
      }).start();
    }
  }
}
