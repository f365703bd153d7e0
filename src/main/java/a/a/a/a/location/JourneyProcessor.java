/*
 * Turns newly stored location fixes into visits and journeys. processLocations walks the unseen
 * locations in order and keeps an enter point and a previous point in AppPreferences. When a fix
 * lands farther than the geofence outer radius from the enter point, resolveLocation matches the
 * enter point against core points of stored vanilla clusters and may yield a VisitedCluster for
 * the time spent there. processVisitedClusters then attaches stored journey events to each visit,
 * builds journeys, and saves visits and journeys. Finally, processLocations may enqueue the
 * lifecycle service once a later day is seen.
 */
package a.a.a.a.location;

import static app.network.ApiUtils.isNotBlank;
import static app.network.ApiUtils.isNotEmpty;

import app.common.SdkDateUtils;
import app.sdk.engine.core.common.DebugConfig;
import app.sdk.engine.core.common.TimingConfig;
import app.storage.AppPreferences;
import analytics.storage.JourneyEventStore;
import analytics.storage.LocationDatabase;
import analytics.storage.SyncLocks;
import analytics.storage.VisitedClusterDatabase;
import app.sync.upload.FrameworkManager;
import app.journey.JourneyBuilder;
import app.sync.SyncState;
import app.clustering.ClusterProcessor;
import app.journey.model.JourneyEventBatch;
import geofence.GeoDistanceCalculator;
import app.geo.projection.GeoProjection;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Pair;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.dbscan.apache.Point;
import com.norrilor.serendipity.internal.journey.Journey;
import com.norrilor.serendipity.internal.lifecycle.cluster.VisitedCluster;
import com.norrilor.serendipity.internal.modules.location.model.ContainerLocation;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.service.LifeCycleJobIntentService;
import com.norrilor.serendipity.internal.storage.model.JourneyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.SQLException;

public class JourneyProcessor {
  public final GeoDistanceCalculator geoCalculator;
  public final AppPreferences settings;

  public final Context context;

  public long lastRunNanos;
  public int clusterMinPoints;
  public int clusterWindowSize;
  public int minLocations;
  public int maxLocations;
  public double minDistance;
  public double maxDistance;

  public JourneyProcessor(Context context, AppPreferences settings) {
    this.context = context;
    this.settings = settings;
    geoCalculator = new GeoDistanceCalculator();

    // Six thresholds are copied from settings once, at construction; they are primitives, so later
    // changes to the settings are not seen by this instance.
    clusterMinPoints = settings.getErrorThreshold();
    clusterWindowSize = settings.getSpeedThreshold();
    minLocations = settings.getAccuracyThresholdMin();
    maxLocations = settings.getAccuracyThresholdMax();
    minDistance = settings.getSpeedGrowthThreshold();
    maxDistance = settings.getCurvingLevel();
  }

  /**
   * Reads at most 100 journey events, oldest first, from a store whose database the caller has
   * already opened; if that database is not open the batch is empty. Any exception while reading
   * is swallowed, and the events read before it are kept.
   */
  public JourneyEventBatch loadJourneyEvents(JourneyEventStore eventStore, long startTime, long offset) {
    long start = System.nanoTime();
    SdkDateUtils.formatDateTimeWithOffset(startTime, offset);
    int logLevel = DebugConfig.level;
    long queryStart = System.nanoTime();

    List<JourneyEvent> journeyEvents = new ArrayList<>();
    JourneyEventBatch journeyEventsBatch;
    try {
      if(eventStore.database.isOpen()) {
        // The bound is inclusive, so an event stamped exactly at startTime is returned; with 250
        // older events, only the oldest 100 come back.
        Cursor cursor = eventStore.database
          .query("journey_event_table", JourneyEventStore.COLUMNS, "timestamp <= ?", new String[]{Long.toString(startTime)},
            null, null, "timestamp ASC", "100");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          // Fields are read by column index, so this mapping depends on the order of
          // JourneyEventStore.COLUMNS; reordering that array silently swaps fields.
          JourneyEvent journeyEvent = new JourneyEvent(
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(6),
            cursor.getString(5),
            cursor.getString(7),
            cursor.getLong(4),
            cursor.getLong(8)
          );
          journeyEvents.add(journeyEvent);
          cursor.moveToNext();
        }
        cursor.close();
      }
    } catch (Exception e) {
      int errorLevel = DebugConfig.level;
    }
    int batchLevel = DebugConfig.level;
    int countPlace = 0;
    for (JourneyEvent event : journeyEvents) {
      event.toString();
      // String.matches takes a regex, but these patterns have no metacharacters, so each test is
      // whole-string equality; only events that are both public and geospatial are counted.
      if (event.getSubtype().matches("public") && event.getType().matches("geospatial")) {
        countPlace++;
      }
    }
    int timingLevel = TimingConfig.level;
    long end = System.nanoTime();
    // The place count goes into the fifth argument; the true flag and the zero values are fixed
    // for every batch.
    journeyEventsBatch = new JourneyEventBatch(journeyEvents, true, 0L, 0, countPlace, 0L, 0);
    return journeyEventsBatch;
  }

  /**
   * Runs in three locked stages: attach events under the journey-event lock, build journeys under
   * the journey and cluster locks, and save visits under the visited-cluster lock. If no visit
   * survives attaching, nothing is built or saved.
   */
  public final void processVisitedClusters(final List<VisitedCluster> visitedClusters) {
    List<VisitedCluster> finalVisitedClusters;

    // Attaching journey events to visited clusters
    synchronized (SyncLocks.JOURNEY_EVENT_LOCK) {
      finalVisitedClusters = attachJourneyEvents(visitedClusters);
    }

    if (isNotEmpty(finalVisitedClusters)) {
      finalVisitedClusters.size();

      // building journeys
      JourneyBuilder journeyBuilder = new JourneyBuilder(context, settings);
      List<Journey> journeys;
      // The journey lock is always taken before the cluster lock here; other code that holds both
      // must use the same order or the two can deadlock.
      synchronized (SyncLocks.JOURNEY_LOCK) {
        synchronized (SyncLocks.CLUSTER_LOCK) {
          journeys = journeyBuilder.buildJourneys(finalVisitedClusters);
        }
      }
      journeys.size();

      // storing visitedClusters
      synchronized (SyncLocks.VISITED_CLUSTER_LOCK) {
        // Visits are saved even when no journey was built from them.
        new VisitedClusterDatabase(context).saveVisitedClusters(finalVisitedClusters);
      }

      int logLevel = DebugConfig.level;

      // Journeys are stored, and the framework refreshed, only when at least one journey was
      // built.
      if (isNotEmpty(journeys)) {
        settings.insertJourneys(context, journeys);
        new FrameworkManager().refresh(context, settings);
      }
    }
  }

  /**
   * Gives each visit, in list order, the journey events stamped at or before its start time. After
   * each visit it calls deleteEventsBefore with that visit's end time. The returned list holds
   * only the visits handled before any database error.
   */
  public final List<VisitedCluster> attachJourneyEvents(List<VisitedCluster> visitedClusters) {
    visitedClusters.isEmpty();
    JourneyEventStore eventStore = new JourneyEventStore(context);
    List<VisitedCluster> attachedVisitedClusters = new ArrayList<>();
    try {
      int logLevel = DebugConfig.level;
      // The database is opened once here and shared by every loadJourneyEvents call in the loop,
      // which checks isOpen before querying.
      eventStore.database = eventStore.getWritableDatabase(eventStore.databaseKey);
      for (VisitedCluster cluster : visitedClusters) {
        long _start = System.nanoTime();
        JourneyEventBatch batch = loadJourneyEvents(eventStore, cluster.getStartTime(), cluster.getOffset());
        cluster.toString();
        cluster.setJourneyEvents(batch.events);
        attachedVisitedClusters.add(cluster);
        // Deletion runs after the visit is added, so a failure here still leaves this visit in the
        // result but stops the loop for the rest.
        eventStore.deleteEventsBefore(cluster.getEndTime());

        int timingLevel = TimingConfig.level;
        long _end = System.nanoTime();
      }
    } catch (SQLException | IllegalStateException e) {
      int errorLevel = DebugConfig.level;
    } finally {
      try {
        // Close has its own try, so a failing close cannot discard the visits already gathered.
        eventStore.close();
      } catch (SQLException | IllegalStateException e) {
        int errorLevel = DebugConfig.level;
      }
    }
    int timingLevel = TimingConfig.level;
    long end = System.nanoTime();
    return attachedVisitedClusters;
  }

  /**
   * Processes all unseen stored locations in one pass. It collects visits from stays that ended,
   * hands them to processVisitedClusters, then may start the lifecycle job. It returns at once
   * when there are no locations.
   */
  public void processLocations() {
    List<ContainerLocation> locations;
    synchronized (SyncLocks.LOCATION_LOCK) {
      locations = new LocationDatabase(context).getUnseenLocations(true);
    }
    if(!isNotEmpty(locations)) return;

    locations.size();
    lastRunNanos = System.nanoTime();

    // The count is keyed by the day of year of the wall clock, not of the locations' own times.
    settings.saveCount(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), locations.size(), "count_location");

    final ClusterProcessor clusterProcessor = new ClusterProcessor(context, settings);
    // Vanilla clusters are loaded once per run and reused for every location in the loop.
    final List<Cluster> vanillaClusters = settings.loadClustersByType(context, Cluster.ClusterType.VANILLA);

    final List<VisitedCluster> visitedClusters = new ArrayList<>();
    final List<VisitedCluster> nonVisitedClusters = new ArrayList<>();

    final int outerRadius = settings.getConfig().getGeoFenceConfig().getFreq_loc_outer_radius();
    System.gc();
    for (ContainerLocation location : locations) {
      long start = System.nanoTime();
      location.toString();
      final long locationTime = location.getTime();
      final long locationOffset = location.getOffset();
      String offsetTS = SdkDateUtils.formatDateTimeWithOffset(locationTime, locationOffset);

      boolean pointInit = false;
      long timestamp = locationTime;

      // The enter point marks where the current stay began; the previous point is the last
      // accepted fix.
      LatLng currentPoint = settings.getLocationEnter();
      LatLng nextPoint = new LatLng(location.getLatitude(), location.getLongitude());

      String previousLat = settings.preferences.getString("LOCATION_PREVIOUS_LAT", null);
      String previousLng = settings.preferences.getString("LOCATION_PREVIOUS_LNG", null);
      LatLng previousPoint = null;
      if (isNotBlank(previousLat) && isNotBlank(previousLng)) {
        previousPoint = new LatLng(Double.parseDouble(previousLat), Double.parseDouble(previousLng));
      }

      /* First location point,
         where the enter point or the previous point is not stored yet */
      if (currentPoint == null || previousPoint == null) {
        pointInit = true;

        // All three stored points are reset to this fix with its timestamp, so the first fix can
        // never close a stay or produce a visit.
        settings.setPreviousLocation(nextPoint, timestamp);
        settings.setLocationEnter(nextPoint, timestamp);
        settings.setPoiLastUpdate(nextPoint);
      }

      if (!pointInit) {

        // Fixes with a zero or negative time are skipped before any stored point changes.
        if (timestamp <= 0) {
          continue;
        }

        long lastLocationTime = settings.preferences.getLong("LOCATION_ENTER_TIMESTAMP", 0L);

        // INFO: Out of order difference check
        if (timestamp < lastLocationTime) {
          // Fixes older than the stored enter timestamp are dropped, and an equal timestamp
          // passes; a dropped fix does not move the previous point either.
          SdkDateUtils.formatDateTimeWithOffset(timestamp, locationOffset);
          SdkDateUtils.formatDateTimeWithOffset(lastLocationTime, locationOffset);
          continue;
        }

        // INFO: Check whether location is outside the outer radius.
        final boolean outside = geoCalculator.distanceBetween(currentPoint, nextPoint) > outerRadius;

        final long speed = (long) geoCalculator.distanceBetween(previousPoint, nextPoint);
        long distance = timestamp - settings.preferences.getLong("LOCATION_PREVIOUS_TIMESTAMP", 0L);
        TimeUnit.SECONDS.convert(distance, TimeUnit.MILLISECONDS);
        TimeUnit.SECONDS.convert(distance, TimeUnit.MILLISECONDS);
        double accuracy = location.getHorizontalAccuracyMeters();

        boolean ghostActive = settings.preferences.getBoolean("GHOST_JOURNEY_PROTECTION", false);
        if (settings.preferences.getBoolean("GHOST_JOURNEY_PROTECTION", false)) {
          int ghostLevel = DebugConfig.level;
        }

        // The previous point advances for every accepted fix, whether it is inside or outside the
        // radius.
        settings.setPreviousLocation(nextPoint, timestamp);

        // Example: the enter point is set at 10:00 and fixes stay inside the radius until one at
        // 11:30 lies beyond it. The stay at the enter point is then resolved for 10:00 to 11:30.
        if (outside) {
          long stayTime = timestamp - lastLocationTime;
          stayTime = TimeUnit.SECONDS.convert(stayTime, TimeUnit.MILLISECONDS);
          // The enter point is passed, not the new fix, because the visit being closed happened at
          // the place where the stay began.
          Pair<Boolean, VisitedCluster> result = resolveLocation(clusterProcessor, vanillaClusters, currentPoint, lastLocationTime, timestamp, location);

          if (result.first) {
            result.second.toString();
            int resultLevel = DebugConfig.level;
            visitedClusters.add(result.second);
          }

          nextPoint.toString();
          // The enter point moves to this fix whether or not a cluster matched, so the next stay
          // starts here.
          settings.setLocationEnter(nextPoint, timestamp);
        } else {
          nextPoint.toString();
          int insideLevel = DebugConfig.level;
        }
      } else {
        int initLevel = DebugConfig.level;
      }

      int timingLevel = TimingConfig.level;
      long end = System.nanoTime();
    }

    // Called even when no visit was found; an empty list passes through attachJourneyEvents and
    // nothing is built.
    processVisitedClusters(visitedClusters);
    int logLevel = DebugConfig.level;

    // The last location in list order is used, not the latest time in the list.
    long currentLocationTime = locations.get(locations.size() - 1).getTime();
    long lastLifeCycleTimestamp = settings.getLifeCycleTimestamp();
    SdkDateUtils.formatMillis(currentLocationTime);
    SdkDateUtils.formatMillis(settings.getLifeCycleTimestamp());
    Pair<Boolean, Long> triggerLifeCycleWorkerPair;
    // The trigger fires only for a positive time on a later day than the stored lifecycle
    // timestamp, and only while no sync is marked as running.
    boolean triggerLifeCycleWorker = (currentLocationTime > 0 && SdkDateUtils.isLaterDay(currentLocationTime, settings.getLifeCycleTimestamp())) && !SyncState.running.get();
    triggerLifeCycleWorkerPair = new Pair<>(triggerLifeCycleWorker, currentLocationTime);
    Objects.toString(triggerLifeCycleWorkerPair.first);
    if (triggerLifeCycleWorkerPair.first) {
      // The running flag is set before enqueueing, so later runs see it and do not enqueue again
      // while it stays set.
      SyncState.running.set(true);
      LifeCycleJobIntentService.enqueue(
        context,
        new Intent().putExtra("lifecycle_manager_timestamp", triggerLifeCycleWorkerPair.second.longValue()));
    }
  }

  /**
   * Returns true with a new VisitedCluster when resolveLocation lies within the store's event
   * radius of any core point of the given clusters. Otherwise, including for an empty cluster
   * list, it returns false and null.
   */
  private Pair<Boolean, VisitedCluster> resolveLocation(ClusterProcessor clusterProcessor, List<Cluster> clusters, LatLng resolveLocation, long fromTime, final long toTime,
                                                        final ContainerLocation location) {
    if (isNotEmpty(clusters)) {
      GeoProjection projection = new GeoProjection();
      // This radius is compared with a distance in the projection's coordinates, so both must use
      // the same units.
      int eventRadius = clusterProcessor.store.getEventRadius();

      for (Cluster cluster : clusters) {
        Iterable<Point> points = cluster.getPoints();
        for (Point point : points) {
          // Border and noise points are skipped; only core points can match.
          if (!point.getStatus().equals(Point.PointStatus.CORE_POINT)) {
            continue;
          }
          // Distance in projected coordinates between the location and a core point of the cluster
          double projectedDistance = Math.sqrt(
            Math.pow(projection.latToY(resolveLocation.getLatitude()) - point.getPointsAxis()[0], 2.0)
              + Math.pow(projection.lonToX(resolveLocation.getLongitude()) - point.getPointsAxis()[1], 2.0));
          // The first core point within the radius wins, in cluster then point order, even if a
          // later point is nearer.
          if (projectedDistance <= eventRadius) {
            cluster.getLabel();
            point.getLatitude();
            point.getLongitude();

            String key = UUID.randomUUID().toString();
            String relatedClusterTag = cluster.getLabel();
            // Coordinates come from the enter point, while the offset comes from the location that
            // ended the stay.
            double latitude = resolveLocation.getLatitude();
            double longitude = resolveLocation.getLongitude();
            long startTime = fromTime;
            long endTime = toTime;
            long durationMillis = toTime - fromTime;
            long offset = location.getOffset();

            VisitedCluster visited =
              new VisitedCluster(
                key,
                relatedClusterTag,
                latitude,
                longitude,
                startTime,
                endTime,
                durationMillis,
                offset
              );

            visited.setClusterTags(cluster.getTags());
            // 3,600,000 ms is one hour: a 90-minute stay is VISITED, while a stay of exactly one
            // hour is TRANSITED.
            visited.setVisitedClusterType(durationMillis > 3600000L
              ? VisitedCluster.VisitedClusterType.VISITED
              : VisitedCluster.VisitedClusterType.TRANSITED);

            return new Pair<>(true, visited);
          }
        }
      }
      // The clusters were scanned but no core point was within the radius.
      return new Pair<>(false, null);
    }
    return new Pair<>(false, null);
  }
}
