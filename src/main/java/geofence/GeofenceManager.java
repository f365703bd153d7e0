/*
 * Rebuilds the device's Play services geofences around the current position. updateGeofences
 * decodes stored POI geohashes to the centres of their cells and keeps the nearest ones within a
 * distance cap. It then adds centroids of vanilla clusters tagged with the set ids of active
 * journey actions. addGeofences2 turns these targets into geofences in the shared static list,
 * which is modified under lock. Old registrations are removed and the new batch is registered
 * through one cached PendingIntent. The static inProgress flag makes overlapping calls return
 * early, and it is released either directly or in the asynchronous callbacks.
 */
package geofence;

import app.common.AppConstants;
import app.common.GeoHash;
import app.common.LocationPermissions;
import app.geo.GeoPoint;
import app.storage.AppPreferences;
import analytics.storage.ActionDatabase;
import analytics.storage.PoiDatabase;
import analytics.storage.SyncLocks;
import app.network.ApiUtils;
import app.network.KeyValueStore;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfileAction;
import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.receiver.GeofenceReceiver;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GeofenceManager {
    public static final String TAG = "b";
    /**
     * Cached broadcast intent for GeofenceReceiver, built once by getGeofenceIntent and used for
     * both adding and removing, so both address the same registrations.
     */
    public static PendingIntent geofenceIntent;
    /**
     * Count of ids added since the last successful removal. It starts at -1; getAndAdd in
     * addGeofences2 returns the value before the add, and the removal success callback resets it
     * to 0.
     */
    public static final AtomicInteger requestCounter = new AtomicInteger(-1);
    public static final List<Geofence> geofences = new ArrayList<>();
    public static final Object lock = new Object();
    /**
     * Stays set for the whole update, including the wait until the Play services add task
     * completes.
     */
    public static final AtomicBoolean inProgress = new AtomicBoolean();

    @SuppressLint("MissingPermission")
    public void updateGeofences(Context context, AppPreferences appPreferences, LatLng currentLatLng) {
        if (inProgress.get()) {
            return;
        }
        inProgress.set(true);

        // Without location access nothing is registered, and the flag is released first so that
        // later calls can proceed.
        if (!new LocationPermissions().hasLocationAccess(context)) {
            inProgress.set(false);
            return;
        }
        final GeoDistanceCalculator geoDistance = new GeoDistanceCalculator();
        Map<String, String> rawGeoHashes;
        // The map goes from POI id to geohash string, and POI reads share SyncLocks.poiLock with
        // the later update.
        synchronized (SyncLocks.poiLock) {
            rawGeoHashes = new PoiDatabase(context).getAllGeohashes();
        }
        rawGeoHashes.size();
        HashMap<String, LatLng> geoHashPois = new HashMap<>();
        if (ApiUtils.isNotEmpty(rawGeoHashes)) {
            final List<GeoPoint> geoPoints = new ArrayList<>();
            for (Map.Entry<String, String> entry : rawGeoHashes.entrySet()) {
                final String geoHash = entry.getValue();
                // decode the geohash to the centre of its cell
                double[] latInterval = {-90.0D, 90.0D};
                double[] lngInterval = {-180.0D, 180.0D};
                // Geohash bits alternate starting with longitude, and each base-32 character adds
                // 5 bits. A 6-character hash therefore narrows longitude 15 times and latitude 15
                // times.
                boolean isEven = true;
                for (int i = 0; i < geoHash.length(); i++) {
                    int charIndex = "0123456789bcdefghjkmnpqrstuvwxyz".indexOf(geoHash.charAt(i));
                    // The alternation flips on every bit, not on every character, so it carries
                    // over between characters.
                    for (int bit = 0; bit < 5; bit++) {
                        int mask = GeoHash.BITS[bit];
                        if (isEven) {
                            GeoHash.refineInterval(lngInterval, charIndex, mask);
                        } else {
                            GeoHash.refineInterval(latInterval, charIndex, mask);
                        }
                        isEven = !isEven;
                    }
                }
                // The centre of the final cell is the midpoint of both intervals.
                final LatLng latLng = new LatLng((latInterval[0] + latInterval[1]) / 2.0D,
                                (lngInterval[0] + lngInterval[1]) / 2.0D);
                final double distance = geoDistance.distanceBetween(latLng, currentLatLng);
                // Only POIs closer than AppConstants.LONG_DELAY_MS, compared as metres, become
                // candidates.
                if (distance < AppConstants.LONG_DELAY_MS) {
                    geoPoints.add(new GeoPoint(latLng, entry.getKey(), geoHash, distance, GeoDistanceCalculator.LABELS));
                }
            }
            if (!geoPoints.isEmpty()) {
                // Sorted by GeoPoint's own ordering, after which at most LIMIT_GEOFENCES (40)
                // entries are taken from the front.
                Collections.sort(geoPoints);
                final int count = Math.min(GeofenceSupport.LIMIT_GEOFENCES, geoPoints.size());
                for (int i = 0; i < count; i++) {
                    final GeoPoint geoPoint = geoPoints.get(i);
                    // Keys are POI ids, so a repeated id keeps the location of the later point.
                    geoHashPois.put(geoPoint.poiId, geoPoint.latLng);
                }
                // The rounded distance of the last kept point becomes the stored update distance,
                // but never less than SHORT_DELAY_MS. For example, if 40 points are kept and the
                // 40th is 1234.6 m away, 1235 is stored unless SHORT_DELAY_MS is larger.
                long newDistance = Math.round(geoPoints.get(count - 1).distance);
                long updateDistance = Math.max(AppConstants.SHORT_DELAY_MS, newDistance);
                final int expireTime = AppConstants.SHORT_DELAY_MS;
                KeyValueStore preferences = appPreferences.preferences;
                preferences.new Editor().putLong("GEOFENCE_UPDATE_DISTANCE", updateDistance).apply();
            }
        }

        geoHashPois.size();
        // Marks the chosen POIs as used in PoiDatabase under the same POI lock.
        if (ApiUtils.isNotEmpty(geoHashPois)) {
            final String[] poiIds = geoHashPois.keySet().toArray(new String[0]);
            synchronized (SyncLocks.poiLock) {
                new PoiDatabase(context).updateLastUsed(poiIds);
            }
            final int expireTime = AppConstants.SHORT_DELAY_MS;
        }

        // The second source of targets is the JOURNEY actions that are active at this moment.
        final CvcqlAction.Type actionType = CvcqlAction.Type.JOURNEY;
        final long now = System.currentTimeMillis();
        List<ContainerAction> activeActions;
        synchronized (SyncLocks.actionLock) {
            activeActions = new ActionDatabase(context).getActiveActions(actionType, now);
        }

        activeActions.size();
        if (ApiUtils.isNotEmpty(activeActions)) {
            final Gson gson = new Gson();
            Map<String, String> actionsByTag = new HashMap<>();
            // Each action is deserialised from its stored JSON. The first action id seen for each
            // set id is kept; later actions with an already-seen set id go to loadContainerValue
            // with 650 instead.
            for (ContainerAction containerAction : activeActions) {
                final CvcqlProfileAction profileAction = gson.fromJson(containerAction.getSerialised(),
                                CvcqlProfileAction.class);
                final String setId = profileAction.getCvcqlNotification().getJourneyAction().getSetId();
                if (!actionsByTag.containsKey(setId)) {
                    actionsByTag.put(setId, profileAction.getActionId());
                } else {
                    appPreferences.loadContainerValue(context, profileAction.getActionId(), 650);
                }
            }
            actionsByTag.size();
            final List<Cluster> vanillaClusters = appPreferences
                            .loadClustersByType(context, Cluster.ClusterType.VANILLA);
            // For each set id, the first vanilla cluster whose tags contain it and that has a
            // centroid supplies the location; a cluster without a centroid is skipped and the
            // search goes on.
            for (Map.Entry<String, String> actionTagEntry : actionsByTag.entrySet()) {
                for (Cluster cluster : vanillaClusters) {
                    final List<String> tags = cluster.getTags();
                    if (ApiUtils.isNotEmpty(tags) && tags.contains(actionTagEntry.getKey())) {
                        final LatLng centroid = cluster.getCentroid();
                        if (null != centroid) {
                            cluster.getLabel();
                            centroid.toString();
                            actionTagEntry.getKey();

                            // The ACTION: prefix keeps action targets apart from POI ids in the
                            // same map and in the geofence request ids, so action 42 becomes
                            // ACTION:42.
                            geoHashPois.put("ACTION:" + actionTagEntry.getValue(), centroid);
                            break;
                        }
                    }
                }
            }
        }
        geoHashPois.size();

        // With no targets at all, the current position is still saved as the last update point and
        // the update distance is reset to SHORT_DELAY_MS; no geofences are touched.
        if (!ApiUtils.isNotEmpty(geoHashPois)) {
            appPreferences.setGeofenceLastUpdate(currentLatLng);
            final long defaultUpdateDistance = AppConstants.SHORT_DELAY_MS;
            KeyValueStore preferences = appPreferences.preferences;
            preferences.new Editor().putLong("GEOFENCE_UPDATE_DISTANCE", defaultUpdateDistance).apply();
        } else {
            geoHashPois.size();

            // Clears the shared list so that the new batch replaces the previous one rather than
            // extending it.
            if (ApiUtils.isNotEmpty(geofences)) {
                synchronized (GeofenceManager.lock) {
                    geofences.clear();
                }
            }

            addGeofences2(context, appPreferences, geoHashPois, currentLatLng);

            if (ApiUtils.isNotEmpty(geofences)) {
                // Existing registrations for this PendingIntent are removed first. The removal
                // runs asynchronously and is not awaited before the add.
                removeGeofences2(context);
                GeofencingRequest geofencingRequest = buildGeofencingRequest();
                // A null request means the builder threw; control then falls through to release
                // the flag at the end.
                if (null != geofencingRequest) {
                    // On success the current position is saved as the last update point. Both
                    // outcomes release inProgress, which is why the method returns right after
                    // this call instead of reaching the final reset.
                    LocationServices.getGeofencingClient(context).addGeofences(geofencingRequest, getGeofenceIntent(context))
                                    .addOnSuccessListener(Executors.newSingleThreadExecutor(), new OnSuccessListener<Void>() {
                                        @SuppressLint("MissingPermission")
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            appPreferences.setGeofenceLastUpdate(currentLatLng);
                                            inProgress.set(false);
                                        }
                                    }).addOnFailureListener(Executors.newSingleThreadExecutor(), new OnFailureListener() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onFailure(Exception exception) {
                            final String error = exception.getMessage();
                            inProgress.set(false);
                        }
                    });
                    return;
                }
            }
        }
        // Reached when there was nothing to register or the request could not be built.
        inProgress.set(false);
    }

    @SuppressLint("MissingPermission")
    public final void removeGeofences2(Context context) {
        if (!new LocationPermissions().hasLocationAccess(context)) {
            return;
        }
        LocationServices.getGeofencingClient(context).removeGeofences(getGeofenceIntent(context))
                        .addOnSuccessListener(Executors.newSingleThreadExecutor(), new OnSuccessListener<Void>() {
                            @SuppressLint("MissingPermission")
                            @Override
                            public void onSuccess(Void aVoid) {
                                requestCounter.set(0);
                            }
                        }).addOnFailureListener(Executors.newSingleThreadExecutor(), new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
            }
        });
    }

    /**
     * Built once and cached in the static field. Request code 83 with the explicit package and
     * action targets GeofenceReceiver in this app, and reusing the same instance lets
     * removeGeofences2 reach what was added.
     */
    public final PendingIntent getGeofenceIntent(Context context) {
        if (geofenceIntent != null) {
            return geofenceIntent;
        }
        Intent intent = new Intent(context, GeofenceReceiver.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("com.norrilor.action.process.geofence");
        geofenceIntent = PendingIntent.getBroadcast(context, 83,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return geofenceIntent;
    }

    /**
     * Sets INITIAL_TRIGGER_DWELL and copies the shared list under lock. It returns null instead of
     * throwing when build fails, which the Play services builder does for an empty list.
     */
    public final GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
        synchronized (lock) {
            builder.addGeofences(geofences);
        }
        try {
            return builder.build();
        } catch (Exception ex) {
            final int expireTime = AppConstants.SHORT_DELAY_MS;
            return null;
        }
    }

    /**
     * Turns each entry into a circular geofence of GEOFENCE_RADIUS (150 m) that never expires and
     * fires on enter and exit, using the map key as the request id; entries with a null location
     * are skipped. The counter is first advanced by the batch size, null entries included. If its
     * value before the add exceeds LIMIT_REQUEST_COUNT (85), current registrations are removed.
     * For example, at 80 a batch of 10 removes nothing, and the next call sees 90 and removes.
     */
    public final void addGeofences2(Context context, AppPreferences appPrefs, HashMap<String, LatLng> geoHashPois, LatLng userLatLng) {
        geoHashPois.size();
        int requestNumber = requestCounter.getAndAdd(geoHashPois.size());
        if (requestNumber > GeofenceSupport.LIMIT_REQUEST_COUNT) {
            removeGeofences2(context);
        }
        final int expireTime = AppConstants.SHORT_DELAY_MS;
        synchronized (lock) {
            for (Map.Entry<String, LatLng> entry : geoHashPois.entrySet()) {
                if (entry.getValue() == null) {

                    continue;
                }
                final Geofence geofence = new Geofence.Builder()
                                .setRequestId(entry.getKey())
                                .setCircularRegion(entry.getValue().latitude, entry.getValue().longitude,
                                                GeofenceSupport.GEOFENCE_RADIUS)
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                                .build();
                geofences.add(geofence);
            }
        }
    }
}
