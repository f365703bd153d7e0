/*
 * Turns a list of visited clusters, taken in list order, into journeys: each journey runs from the
 * end of one VISITED cluster to the start of the next VISITED one, with one leg per hop through
 * any other clusters between them. buildJourneys puts stored clusters ahead of the new ones, opens
 * the event and battery databases once and passes them to buildJourneyLeg for each hop.
 * buildJourneyLeg splits the leg into activity segments and calls getConnectivityType for each, so
 * both rely on the databases staying open until buildJourneys closes them.
 */
package app.journey;

import app.common.SdkDateUtils;
import app.storage.AppPreferences;
import analytics.storage.BatteryHistoryDb;
import analytics.storage.EventDatabase;
import app.network.ApiUtils;

import android.content.Context;
import android.database.Cursor;

import com.norrilor.serendipity.internal.journey.Journey;
import com.norrilor.serendipity.internal.journey.JourneyLeg;
import com.norrilor.serendipity.internal.journey.JourneySegment;
import com.norrilor.serendipity.internal.lifecycle.cluster.VisitedCluster;
import com.norrilor.serendipity.internal.storage.model.ConnectivityEvent;
import com.norrilor.serendipity.internal.storage.model.Event;
import com.norrilor.serendipity.internal.storage.model.JourneyEvent;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;

public class JourneyBuilder {

    public final Context context;

    public final AppPreferences storage;

    public JourneyBuilder(Context context, AppPreferences storage){
        this.context = context;

        this.storage = storage;
    }

    /**
     * tempCluster holds the previous cluster, which is the source of the next leg. Example: stored
     * [V1] plus new [X, V2, Y] gives one journey from V1's end to V2's start, with legs V1 to X
     * and X to V2. The leg V2 to Y stays in an open journey that is not returned, because no
     * VISITED cluster follows.
     */
    public List<Journey> buildJourneys(List<VisitedCluster> visitedClusters){

        List<VisitedCluster> visitedClustersStored = null;
        ArrayList<VisitedCluster> visitedClustersData;

        // The list from storage is extended in place, with stored clusters first; visitedClusters
        // must not be null.
        visitedClustersStored = storage.getVisitedClusters(this.context);
        visitedClustersStored.addAll(visitedClusters);

        List<Journey> journeys = new ArrayList<>();

        // getVisitedClusters must return an ArrayList, otherwise this cast throws
        // ClassCastException before any database is opened.
        visitedClustersData = (ArrayList<VisitedCluster>) visitedClustersStored;

        Journey journey = null;
        VisitedCluster tempCluster = null;
        EventDatabase eventDatabase = new EventDatabase(this.context);
        BatteryHistoryDb batteryHistoryDb = new BatteryHistoryDb(this.context);
        try {
            eventDatabase.openReadable();
            batteryHistoryDb.openOrCreateDatabase();

            for (int i = 0; i < visitedClustersData.size(); i ++) {
                VisitedCluster visitedCluster = visitedClustersData.get(i);

                // While no source is set, non-VISITED clusters are skipped and produce no leg.
                if (tempCluster == null) {
                    // A journey can only start from a visited cluster
                    if(VisitedCluster.VisitedClusterType.VISITED.equals(visitedCluster.getVisitedClusterType())){
                        tempCluster = visitedCluster;
                    }
                } else if (VisitedCluster.VisitedClusterType.VISITED.equals(visitedCluster.getVisitedClusterType())) {

                    // A VISITED cluster closes the journey, which is created first for a direct
                    // hop. The journey's end is this cluster's start, and this cluster then
                    // becomes the source for a new journey.
                    if (journey == null) {
                        journey = new Journey();
                        journey.setStartTime(SdkDateUtils.formatMillis(tempCluster.getEndTime()));
                        journey.setJourneyType("unknown");
                    }
                    journey.setEndTime(SdkDateUtils.formatMillis(visitedCluster.getStartTime()));

                    journey.getLegs().add(this.buildJourneyLeg(eventDatabase, batteryHistoryDb, visitedCluster, tempCluster));
                    journeys.add(journey);
                    tempCluster = visitedCluster;
                    journey = null;
                } else {

                    // Any other cluster is an intermediate stop: its leg joins the open journey
                    // and it becomes the next source, while the journey's end time waits for a
                    // VISITED cluster.
                    if (journey == null) {
                        journey = new Journey();
                        journey.setStartTime(SdkDateUtils.formatMillis(tempCluster.getEndTime()));
                        journey.setJourneyType("unknown");
                    }
                    journey.getLegs().add(this.buildJourneyLeg(eventDatabase, batteryHistoryDb, visitedCluster, tempCluster));
                    tempCluster = visitedCluster;
                }
            }
        } catch(SQLException | IllegalStateException e){

        } finally {
            // Either exception type in the loop ends it early, and the journeys completed so far
            // are still returned; closing in finally releases both databases either way.
            try {
                eventDatabase.close();
                batteryHistoryDb.close();
            } catch(SQLException | IllegalStateException e){

            }

        }

        return journeys;
    }

    /**
     * The leg spans the source's (tempCluster) end to the destination's (visitedCluster) start,
     * with battery levels read at those two instants; segments come from the destination cluster's
     * journey events.
     */
    public JourneyLeg buildJourneyLeg(EventDatabase eventDatabase, BatteryHistoryDb batteryHistoryDb, VisitedCluster visitedCluster, VisitedCluster tempCluster){

        JourneyLeg journeyLeg = new JourneyLeg();
        journeyLeg.setStartTime(SdkDateUtils.formatMillis(tempCluster.getEndTime()));
        journeyLeg.setBatteryStart(batteryHistoryDb.getBatteryLevelAt(tempCluster.getEndTime()));

        journeyLeg.setEndTime(SdkDateUtils.formatMillis(visitedCluster.getStartTime()));
        journeyLeg.setBatteryEnd(batteryHistoryDb.getBatteryLevelAt(visitedCluster.getStartTime()));

        journeyLeg.setClusterLabelDestination(visitedCluster.getClusterLabel());
        journeyLeg.setClusterLabelSource(tempCluster.getClusterLabel());

        journeyLeg.setClusterTagsDestination(visitedCluster.getClusterTags());
        journeyLeg.setClusterTagsSource(tempCluster.getClusterTags());

        List<JourneyEvent> journeyEvents = visitedCluster.getJourneyEvents();

        // These are named after their clusters: endTime is when the leg starts and startTime is
        // when it ends.
        long endTime = tempCluster.getEndTime();
        long startTime = visitedCluster.getStartTime();

        ArrayList<JourneySegment> segments = new ArrayList<>();
        JourneySegment segment;

        // With no journey events, one segment covers the whole leg, using the activity
        // getLatestActivity returns for the leg start, or unknown when it returns null.
        if(!ApiUtils.isNotEmpty(journeyEvents)){

            segment = new JourneySegment();

            segment.setStartTime(SdkDateUtils.formatMillis(endTime));
            segment.setEndTime(SdkDateUtils.formatMillis(startTime));

            Event event = eventDatabase.getLatestActivity(endTime);

            if(event == null){
                segment.setActivity("unknown");
            } else {
                segment.setActivity(event.getSubtype());
            }

            segment.setConnectivity(getConnectivityType(eventDatabase, endTime, startTime));
            segments.add(segment);

        } else {

            ArrayList<JourneyEvent> activityEvents = new ArrayList<>();

            for (JourneyEvent event : journeyEvents) {
                // Stationary activity events are dropped, so a leg whose activities are all
                // stationary uses the fallback below.
                if ("activity".equals(event.getType()) && !"stationary".equals(event.getSubtype())) {
                    activityEvents.add(event);
                }
            }

            if(ApiUtils.isNotEmpty(activityEvents)) {

                // A single activity labels the whole leg regardless of its timestamp.
                if(activityEvents.size() == 1) {

                    segment = new JourneySegment();

                    segment.setStartTime(SdkDateUtils.formatMillis(endTime));
                    segment.setEndTime(SdkDateUtils.formatMillis(startTime));
                    segment.setActivity(activityEvents.get(0).getSubtype());
                    segment.setConnectivity(getConnectivityType(eventDatabase, endTime, startTime));

                    segments.add(segment);

                } else {

                    // Each activity lasts until the next one's timestamp; the first is stretched
                    // back to the leg start and the last forward to the leg end. Example: a leg
                    // from 10:00 to 11:00 with A at 10:05, B at 10:20 and A at 10:50 gives A 10:00
                    // to 10:20, B 10:20 to 10:50 and A 10:50 to 11:00.
                    for (int i = 0; i < activityEvents.size(); i++) {

                        JourneyEvent currentEvent = activityEvents.get(i);

                        segment = new JourneySegment();

                        if (i == 0) {
                            segment.setStartTime(SdkDateUtils.formatMillis(endTime));
                        } else {
                            segment.setStartTime(SdkDateUtils.formatMillis(currentEvent.getTimestamp()));
                        }

                        segment.setActivity(currentEvent.getSubtype());

                        if (i == (activityEvents.size() - 1)) {
                            segment.setEndTime(SdkDateUtils.formatMillis(startTime));
                        } else {
                            segment.setEndTime(SdkDateUtils.formatMillis(activityEvents.get(i + 1).getTimestamp()));
                        }

                        // The formatted bounds are parsed back to millis so that connectivity is
                        // looked up over this segment alone.
                        segment.setConnectivity(getConnectivityType(eventDatabase, SdkDateUtils.parseOffsetDateTime(segment.getStartTime()), SdkDateUtils.parseOffsetDateTime(segment.getEndTime())));

                        segments.add(segment);
                    }
                }
            } else {

                // Events exist but none is a non-stationary activity, so this is the same
                // single-segment fallback as the no-events case.
                segment = new JourneySegment();

                segment.setStartTime(SdkDateUtils.formatMillis(endTime));
                segment.setEndTime(SdkDateUtils.formatMillis(startTime));

                Event event = eventDatabase.getLatestActivity(endTime);
                if(event == null){
                    segment.setActivity("unknown");
                } else {
                    segment.setActivity(event.getSubtype());
                }

                segment.setConnectivity(getConnectivityType(eventDatabase, endTime, startTime));
                segments.add(segment);
            }

        }

        journeyLeg.setSegments(segments);

        return journeyLeg;
    }

    /**
     * Uses the earliest non-gps connectivity event inside [startTime, endTime], else the latest
     * one before startTime, and maps it to a network label; a closed database or a failed query
     * counts as no event.
     */
    public String getConnectivityType(EventDatabase db, long startTime, long endTime){

        String exclusion = "gps";

        ConnectivityEvent connectivityEventUp = null;
        ConnectivityEvent connectivityEventDown = null;

        try {

            if(db.database.isOpen()) {

                // The LIKE patterns hold no wildcards, so they match whole values; BETWEEN
                // includes both ends, and ascending order with limit 1 returns the first event in
                // the interval.
                Cursor cursor = db.database.query("event_generic_table",
                        EventDatabase.columns,
                        "type LIKE ? AND subtype NOT LIKE ? AND timestamp BETWEEN ? AND ?",
                        new String[]{"connectivity", exclusion, Long.toString(startTime), Long.toString(endTime)},
                        null,
                        null,
                        "timestamp ASC",
                        "1");

                // Column indexes are positional in EventDatabase.columns and must change if
                // that column order changes.
                if (cursor.moveToFirst()) {
                    connectivityEventDown = new ConnectivityEvent(cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(5),
                            cursor.getString(17),
                            cursor.getLong(4),
                            cursor.getLong(14));
                }

                cursor.close();
            }
        } catch(Exception e){

        }

        // Nothing within the interval: fall back to the last change before it
        if(connectivityEventDown == null) {

            try {
                if(db.database.isOpen()) {

                    Cursor cursor = db.database.query("event_generic_table",
                            EventDatabase.columns,
                            "timestamp < ? AND type LIKE ? AND subtype NOT LIKE ?",
                            new String[]{Long.toString(startTime), "connectivity", exclusion},
                            null,
                            null,
                            "timestamp DESC",
                            "1");

                    if (cursor.moveToFirst()) {
                        connectivityEventUp = new ConnectivityEvent(cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(5),
                                cursor.getString(17),
                                cursor.getLong(4),
                                cursor.getLong(14));
                    }

                    cursor.close();
                }
            } catch (Exception e) {

            }
        }

        ConnectivityEvent connectivityEvent;

        if(connectivityEventDown == null){
            connectivityEvent = connectivityEventUp;
        } else {
            connectivityEvent = connectivityEventDown;
        }

        // The event is read as a change: wifi down gives cellular, wifi up gives wifi, net down
        // gives wifi and net up gives cellular; other subtypes or directions give unknown.
        if(connectivityEvent != null) {

            String connectivityType = connectivityEvent.getSubtype();
            String connectionDirection = connectivityEvent.getDirection();

            if ("wifi".equals(connectivityType)) {
                if (connectionDirection.equals("down")) {
                    return "cellular";
                } else if (connectionDirection.equals("up")) {
                    return "wifi";
                }
            } else if ("net".equals(connectivityType)) {
                if (connectionDirection.equals("down")) {
                    return "wifi";
                } else if (connectionDirection.equals("up")) {
                    return "cellular";
                }
            }
        }

        return "unknown";
    }

}
