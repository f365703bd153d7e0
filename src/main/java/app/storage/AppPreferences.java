package app.storage;

import android.content.Context;
import android.util.Pair;

import analytics.storage.ActionDatabase;
import analytics.storage.AnalyticsDatabase;
import analytics.storage.BatteryHistoryDb;
import analytics.storage.ClassificationDatabase;
import analytics.storage.ClientPoiStore;
import analytics.storage.ClusterDatabase;
import analytics.storage.ConsumptionStore;
import analytics.storage.JourneyDatabase;
import analytics.storage.JourneyEventStore;
import analytics.storage.ProfileDatabase;
import analytics.storage.SyncLocks;
import analytics.storage.VisitedClusterDatabase;
import app.analytics.container.ContainerAnalytics;
import app.analytics.container.ContainerAnalyticsCount;
import app.common.SdkDateUtils;
import app.network.ApiUtils;
import app.network.KeyValueStore;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norrilor.serendipity.api.consumption.Consumption;
import com.norrilor.serendipity.internal.consumption.model.ContainerConsumption;
import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.cvcql.profile.ContainerProfile;
import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.journey.Journey;
import com.norrilor.serendipity.internal.lifecycle.cluster.VisitedCluster;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.ConsumptionStats;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.norrilor.serendipity.internal.storage.model.ContainerClassification;
import com.norrilor.serendipity.internal.storage.model.ContainerDeviceEvent;
import com.norrilor.serendipity.internal.storage.model.JourneyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's settings and the front of its stores. The settings sit in one {@link KeyValueStore},
 * reached under each of the names the SDK's classes use for it.
 */
public class AppPreferences {

    public final KeyValueStore preferences;
    public final KeyValueStore prefs;
    public final KeyValueStore store;
    public final KeyValueStore keyValueStore;

    private final Gson gson = new Gson();

    public AppPreferences(Context context) {
        preferences = new KeyValueStore(context.getApplicationContext() == null ? context : context.getApplicationContext());
        prefs = preferences;
        store = preferences;
        keyValueStore = preferences;
    }

    // registration, consent and authentication

    public boolean isFrameworkRegistered() {
        return preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false);
    }

    public boolean isInitialised() {
        return isFrameworkRegistered();
    }

    public void setFrameworkRegistered(boolean registered) {
        preferences.new Editor().putBoolean("IS_FRAMEWORK_REGISTERED", registered).apply();
    }

    public boolean isUserConsentGranted() {
        return preferences.getBoolean("IS_USER_CONSENT_GRANTED", false);
    }

    public boolean isConsentGranted() {
        return isUserConsentGranted();
    }

    public FrameworkData getFrameworkData() {
        return fromJson(preferences.getString("FRAMEWORK_DATA", null), FrameworkData.class);
    }

    public void saveFrameworkData(FrameworkData frameworkData) {
        preferences.new Editor().putString("FRAMEWORK_DATA", gson.toJson(frameworkData, FrameworkData.class)).apply();
    }

    /** Keeps when the token runs out; the web API gives its lifetime in seconds. */
    public void setTokenExpiry(long expiresIn) {
        preferences.new Editor().putLong("TOKEN_EXPIRY", System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expiresIn)).apply();
    }

    public boolean isTokenValid() {
        return System.currentTimeMillis() < preferences.getLong("TOKEN_EXPIRY", 0L);
    }

    public boolean isAuthenticationValid() {
        return isTokenValid();
    }

    /** No web API call is made for the given number of seconds. */
    public void setLockDownExpiry(long seconds) {
        preferences.new Editor().putLong("LOCKDOWN_EXPIRY", System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds)).apply();
    }

    public void setBackoff(long seconds) {
        setLockDownExpiry(seconds);
    }

    public boolean isLockedDown() {
        return System.currentTimeMillis() < preferences.getLong("LOCKDOWN_EXPIRY", 0L);
    }

    public boolean isPoiFetchAllowed() {
        return !isLockedDown();
    }

    /** No registration is tried for the given number of seconds; 0 allows it at once. */
    public void setRegistrationBackoff(long seconds) {
        preferences.new Editor().putLong("TEAPOT_EXPIRY", seconds <= 0 ? 0L : System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds)).apply();
    }

    public ResponseConfig getConfig() {
        return fromJson(preferences.getString("CONFIG", null), ResponseConfig.class);
    }

    public void saveConfig(ResponseConfig config) {
        preferences.new Editor().putString("CONFIG", gson.toJson(config, ResponseConfig.class)).apply();
    }

    public int getConfigVersion() {
        ResponseConfig config = getConfig();
        return config == null || config.getBasicConfig() == null ? 0 : config.getBasicConfig().getVersion();
    }

    public int getConfigRevision() {
        ResponseConfig config = getConfig();
        return config == null || config.getBasicConfig() == null ? 0 : config.getBasicConfig().getRevision();
    }

    public void setConfigTimestamp(long timestamp) {
        preferences.new Editor().putLong("CONFIG_TIMESTAMP", timestamp).apply();
    }

    public void setInstalledEpoch(long timestamp) {
        preferences.new Editor().putLong("INSTALLED_EPOCH", timestamp).apply();
    }

    public long getInstallTimestamp() {
        return preferences.getLong("INSTALLED_EPOCH", 0L);
    }

    public long getInitialTimestamp() {
        return getInstallTimestamp();
    }

    public long getLifeCycleTimestamp() {
        return preferences.getLong("LIFE_CYCLE_TIMESTAMP", 0L);
    }

    public long getLastLifecycleTimestamp() {
        return getLifeCycleTimestamp();
    }

    /** Forgets every setting: registration, token, consent and the collected state. */
    public void clearSettings(Context context) {
        preferences.new Editor().clear().apply();
    }

    // daily counters and API errors, kept per day of the year

    public void saveStatus(Context context, int day, String key) {
        addToCount(day, key, 1);
    }

    public void incrementCount(Context context, int day, String key) {
        addToCount(day, key, 1);
    }

    public void saveCount(Context context, int day, int count, String key) {
        addToCount(day, key, count);
    }

    public void updateStatistics(Context context, int day, int count, String key) {
        addToCount(day, key, count);
    }

    /** Adds an API error (JSON of an {@link APIError}) to the day's list, counting repeats. */
    public synchronized void updateJourneyEvent(Context context, int day, String apiErrorJson) {
        APIError error = fromJson(apiErrorJson, APIError.class);
        if (error == null) {
            return;
        }
        DayRecord record = loadDay(day);
        for (Iterator<APIError> iterator = record.errors.iterator(); iterator.hasNext(); ) {
            APIError known = iterator.next();
            if (known.getError() == error.getError() && String.valueOf(known.getApi()).equals(error.getApi())) {
                iterator.remove();
                error = new APIError(error.getApi(), error.getError(), error.getTimestamp(), known.getCount() + error.getCount());
            }
        }
        record.errors.add(error);
        saveDay(day, record);
    }

    public void recordApiError(Context context, int day, String apiErrorJson) {
        updateJourneyEvent(context, day, apiErrorJson);
    }

    public synchronized ContainerAnalyticsCount getAnalyticsCount(Context context, int day) {
        Map<String, Integer> counts = loadDay(day).counts;
        ContainerAnalyticsCount count = new ContainerAnalyticsCount(day);
        count.configCount = valueOf(counts, "count_config");
        count.poiCount = valueOf(counts, "count_poi");
        count.authFailCount = valueOf(counts, "count_auth");
        count.locationCount = valueOf(counts, "count_location");
        count.activityCount = valueOf(counts, "count_activity");
        count.geofenceCount = valueOf(counts, "count_geofence");
        return count;
    }

    public synchronized List<APIError> getApiErrors(Context context, int day) {
        return loadDay(day).errors;
    }

    private synchronized void addToCount(int day, String key, int count) {
        DayRecord record = loadDay(day);
        record.counts.put(key, valueOf(record.counts, key) + count);
        saveDay(day, record);
    }

    private static int valueOf(Map<String, Integer> counts, String key) {
        Integer value = counts.get(key);
        return value == null ? 0 : value;
    }

    /** A day's record; one left from the same day of an earlier year is started afresh. */
    private DayRecord loadDay(int day) {
        DayRecord record = fromJson(preferences.getString("ANALYTICS_DAY_" + day, null), DayRecord.class);
        if (record == null || System.currentTimeMillis() - record.written > TimeUnit.DAYS.toMillis(31)) {
            record = new DayRecord();
        }
        if (record.counts == null) {
            record.counts = new HashMap<>();
        }
        if (record.errors == null) {
            record.errors = new ArrayList<>();
        }
        return record;
    }

    private void saveDay(int day, DayRecord record) {
        record.written = System.currentTimeMillis();
        preferences.new Editor().putString("ANALYTICS_DAY_" + day, gson.toJson(record, DayRecord.class)).apply();
    }

    private static class DayRecord {
        long written;
        Map<String, Integer> counts = new HashMap<>();
        List<APIError> errors = new ArrayList<>();
    }

    // inputs of the daily analytics

    public long getClusterCount(Context context) {
        synchronized (SyncLocks.CLUSTERS) {
            return new ClusterDatabase(context).getClusterCount();
        }
    }

    /** Each play that a stop of the same asset ends between start and end, with its length in seconds. */
    public List<ConsumptionStats> loadConsumptionStats(Context context, long start, long end) {
        List<ContainerConsumption> consumptions;
        synchronized (SyncLocks.CONSUMPTIONS) {
            consumptions = new ConsumptionStore(context).getConsumptions(start, end);
        }
        List<ConsumptionStats> stats = new ArrayList<>();
        Map<String, ContainerConsumption> stops = new HashMap<>();
        for (ContainerConsumption consumption : consumptions) {
            if (Consumption.Action.STOP.equals(consumption.getAction())) {
                stops.put(consumption.getSafeMediaAssetId(), consumption);
            } else if (stops.containsKey(consumption.getSafeMediaAssetId())) {
                ContainerConsumption stop = stops.remove(consumption.getSafeMediaAssetId());
                stats.add(new ConsumptionStats(consumption.getMediaAssetId(), SdkDateUtils.formatMillis(consumption.getTimestamp()),
                        SdkDateUtils.formatMillis(stop.getTimestamp()),
                        (int) TimeUnit.MILLISECONDS.toSeconds(stop.getTimestamp() - consumption.getTimestamp())));
            }
        }
        return stats;
    }

    /** Days of history needed before journeys count as precached: the schedule's days, else a week. */
    public int getWeeklySchedule() {
        ResponseConfig config = getConfig();
        int days = config == null || config.getJourneyConfig() == null ? 0 : config.getJourneyConfig().getT_days_for_schedule();
        return days > 0 ? days : 7;
    }

    /** Journeys started on the day that ends at dayEnd. */
    public long countJourneysOnDay(Context context, long dayEnd) {
        synchronized (SyncLocks.JOURNEYS) {
            return new JourneyDatabase(context).countJourneysBetween(SdkDateUtils.getDayBounds(dayEnd).first, dayEnd);
        }
    }

    public List<ContainerDeviceEvent> getBatteryHistory(Context context, long start, long end) {
        synchronized (SyncLocks.DEVICE_EVENTS) {
            return new BatteryHistoryDb(context).getDeviceEvents(start, end);
        }
    }

    public String getUserPostcode() {
        return preferences.getString("USER_POSTCODE", null);
    }

    public String getUserDistrict() {
        return preferences.getString("USER_DISTRICT", null);
    }

    public String getUserMetadata() {
        return preferences.getString("USER_METADATA", null);
    }

    public int getUserHomeTimepoint() {
        return preferences.getInt("USER_HOME_TIMEPOINT", 0);
    }

    public void insertRecord(Context context, ContainerAnalytics analytics) {
        synchronized (SyncLocks.ANALYTICS) {
            new AnalyticsDatabase(context).insertEvent(analytics);
        }
    }

    // classification

    public ContainerClassification getContainerClassification(Context context, String classification, String postcode) {
        synchronized (SyncLocks.CLASSIFICATIONS) {
            return new ClassificationDatabase(context).findClassification(classification, postcode);
        }
    }

    public ContainerClassification loadContainerClassification(Context context, String classification, String postcode) {
        return getContainerClassification(context, classification, postcode);
    }

    public int getAcornCode() {
        return preferences.getInt("ACORN_CODE", -1);
    }

    public void setAcornCode(int acornCode) {
        preferences.new Editor().putInt("ACORN_CODE", acornCode).apply();
    }

    // location processing and clustering

    public int getErrorThreshold() {
        return 50;
    }

    public int getSpeedThreshold() {
        return 40;
    }

    public int getAccuracyThresholdMin() {
        return 20;
    }

    public int getAccuracyThresholdMax() {
        return 200;
    }

    public double getSpeedGrowthThreshold() {
        return 1.5D;
    }

    public double getCurvingLevel() {
        return 0.5D;
    }

    /** How near (projected metres) a position must be to a cluster's core point to count as there. */
    public int getEventRadius() {
        ResponseConfig config = getConfig();
        int radius = config == null || config.getGeoFenceConfig() == null ? 0 : config.getGeoFenceConfig().getFreq_loc_inner_radius();
        return radius > 0 ? radius : 100;
    }

    /** The clustering radius (projected metres). */
    public int getClusterEps() {
        ResponseConfig config = getConfig();
        int radius = config == null || config.getGeoFenceConfig() == null ? 0 : config.getGeoFenceConfig().getFreq_loc_cluster_radius();
        return radius > 0 ? radius : 50;
    }

    public int getClusterProtoMinPoints() {
        return 3;
    }

    public int getClusterVanillaMinPoints() {
        return 5;
    }

    /** The time window (ms) within which points of a proto cluster must lie. */
    public long getClusterProtoDuration() {
        return TimeUnit.HOURS.toMillis(1);
    }

    public LatLng getLocationEnter() {
        return readLatLng("LOCATION_ENTER");
    }

    public void setLocationEnter(LatLng latLng, long timestamp) {
        writeLatLng("LOCATION_ENTER", latLng).putLong("LOCATION_ENTER_TIMESTAMP", timestamp).apply();
    }

    public void setPreviousLocation(LatLng latLng, long timestamp) {
        writeLatLng("LOCATION_PREVIOUS", latLng).putLong("LOCATION_PREVIOUS_TIMESTAMP", timestamp).apply();
    }

    public void setPoiLastUpdate(LatLng latLng) {
        writeLatLng("POI_LAST_UPDATE", latLng).apply();
    }

    public void setGeofenceLastUpdate(LatLng latLng) {
        writeLatLng("GEOFENCE_LAST_UPDATE", latLng).apply();
    }

    private LatLng readLatLng(String prefix) {
        String lat = preferences.getString(prefix + "_LAT", null);
        String lng = preferences.getString(prefix + "_LNG", null);
        return ApiUtils.isNotBlank(lat) && ApiUtils.isNotBlank(lng) ? new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)) : null;
    }

    private KeyValueStore.Editor writeLatLng(String prefix, LatLng latLng) {
        return preferences.new Editor().putString(prefix + "_LAT", String.valueOf(latLng.getLatitude()))
                .putString(prefix + "_LNG", String.valueOf(latLng.getLongitude()));
    }

    public List<Cluster> getClustersByType(Context context, Cluster.ClusterType type) {
        synchronized (SyncLocks.CLUSTERS) {
            return new ClusterDatabase(context).getClustersByType(type);
        }
    }

    public List<Cluster> loadClustersByType(Context context, Cluster.ClusterType type) {
        return getClustersByType(context, type);
    }

    /** The cluster labelled home, or null. */
    public Cluster loadCluster(Context context) {
        synchronized (SyncLocks.CLUSTERS) {
            return new ClusterDatabase(context).getHomeCluster();
        }
    }

    public void saveClusters(Context context, List<Cluster> clusters) {
        synchronized (SyncLocks.CLUSTERS) {
            new ClusterDatabase(context).insertClusters(clusters);
        }
    }

    /** Stores the tags of each cluster, by cluster label. */
    public void saveClusterPairs(Context context, List<Pair<String, List<String>>> labelTags) {
        synchronized (SyncLocks.CLUSTERS) {
            new ClusterDatabase(context).updateTags(labelTags);
        }
    }

    public ArrayList<VisitedCluster> getVisitedClusters(Context context) {
        synchronized (SyncLocks.VISITED_CLUSTER_LOCK) {
            return new ArrayList<>(new VisitedClusterDatabase(context).getVisitedClusters());
        }
    }

    public void insertJourneys(Context context, List<Journey> journeys) {
        synchronized (SyncLocks.JOURNEYS) {
            new JourneyDatabase(context).insertJourneys(journeys);
        }
    }

    /** Stores journey events until the journey they fall in is built. */
    public void clearJourneyEvents(Context context, List<JourneyEvent> journeyEvents) {
        synchronized (SyncLocks.JOURNEY_EVENT_LOCK) {
            new JourneyEventStore(context).insertEvents(journeyEvents);
        }
    }

    // profiles, client POIs and ad metadata

    public void insertProfile(Context context, ContainerProfile profile) {
        synchronized (SyncLocks.PROFILES) {
            new ProfileDatabase(context).insertProfile(profile);
        }
    }

    public List<ContainerProfile> getAllProfiles(Context context) {
        synchronized (SyncLocks.PROFILES) {
            return new ProfileDatabase(context).getAllProfiles();
        }
    }

    /** Whether points of the client POI set are stored. */
    public boolean hasEntry(Context context, String setId) {
        synchronized (SyncLocks.CLIENT_POIS) {
            return new ClientPoiStore(context).hasPoisForSet(setId);
        }
    }

    /** The tiles of the list that the set's points are not stored for yet. */
    public List<String> removeCachedTileIds(Context context, String setId, List<String> tileIds) {
        synchronized (SyncLocks.CLIENT_POIS) {
            return new ClientPoiStore(context).removeCachedTileIds(setId, tileIds);
        }
    }

    /** Replaces the ad metadata the app reads with this map. */
    public void addAdMetadata(Map<String, String> adMetadata) {
        preferences.new Editor().putString("AD_METADATA", gson.toJson(adMetadata)).apply();
    }

    // actions

    /** Stores an accepted action. */
    public void addContainerAction(Context context, ContainerAction action) {
        synchronized (SyncLocks.ACTIONS) {
            new ActionDatabase(context).insertAsSent(action);
        }
    }

    /** Stores a rejected action, whose error is then reported. */
    public void removeContainerAction(Context context, ContainerAction action) {
        synchronized (SyncLocks.ACTIONS) {
            new ActionDatabase(context).insertAction(action);
        }
    }

    /** Records an error status of an action, to be reported. */
    public void loadContainerValue(Context context, String actionId, int status) {
        synchronized (SyncLocks.ACTIONS) {
            new ActionDatabase(context).markActionError(actionId, status);
        }
    }

    public void report(Context context, String actionId, int status) {
        loadContainerValue(context, actionId, status);
    }

    public void reportStatus(Context context, String actionId, int status) {
        loadContainerValue(context, actionId, status);
    }

    public void updateActionStatus(Context context, String actionId, int status) {
        loadContainerValue(context, actionId, status);
    }

    private <T> T fromJson(String json, Class<T> type) {
        if (!ApiUtils.isNotBlank(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
