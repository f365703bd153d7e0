package com.norrilor.serendipity.internal.lifecycle.cluster;

import app.common.SdkDateUtils;

import com.norrilor.serendipity.internal.storage.model.JourneyEvent;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Data object describing a visit to a cluster.
 */
public class VisitedCluster implements Serializable
{
    /**
     * A fixed serialVersionUID keeps Java-serialized instances readable after edits to the class.
     * Change it only when the stored form should be rejected.
     */
    private static final long serialVersionUID = -1693447035717227701L;

    /**
     * Records how the device related to the cluster. A cluster stays NONE until
     * setVisitedClusterType is called.
     */
    public enum VisitedClusterType {
        NONE,      // Default
        VISITED,   // Did stay in the cluster
        TRANSITED  // Did not stay in cluster but still passed through
    }

    /**
     * The SerializedName keys are the Gson field names. A Java field can be renamed freely, but
     * changing a key stops previously stored JSON from filling that field.
     */
    @SerializedName( "visited_cluster_id" )
    private String                    visitedClusterId;          // Id of the cluster
    @SerializedName( "cluster_label" )
    private String                    clusterLabel;              // Label of cluster
    @SerializedName( "latitude" )
    private double                    latitude;                  // Coordinate
    @SerializedName( "longitude" )
    private double                    longitude;                 // Coordinate
    @SerializedName( "start_time" )
    private long                      startTime;                 // Timestamp when we first visit the cluster
    @SerializedName( "end_time" )
    private long                      endTime;                   // Timestamp when we leave the cluster
    @SerializedName( "duration" )
    private long                      duration;                  // Duration spent in the cluster
    @SerializedName( "offset" )
    private long                      offset;                    // Offset from UTC
    @SerializedName( "cluster_tags" )
    private List<String>              clusterTags;               // Tag names of the cluster
    @SerializedName( "visited_cluster_type" )
    private VisitedClusterType        visitedClusterType = VisitedClusterType.NONE; // Describes whether we "Visited" or just "Transited" the cluster
    @SerializedName( "journey_events" )
    private List<JourneyEvent>        journeyEvents = new ArrayList<>(); // Journey events within the cluster

    /**
     * Leaves the id, label and tags null and the times zero. The journey event list still starts
     * empty and the type starts as NONE.
     */
    public VisitedCluster() {
    }

    /**
     * The duration is stored as given and is not computed from startTime and endTime. A later
     * setEndTime call therefore does not change it.
     */
    public VisitedCluster(String visitedClusterId, String clusterLabel, double latitude, double longitude, long startTime, long endTime, long duration, long offset) {
        this.visitedClusterId = visitedClusterId;
        this.clusterLabel = clusterLabel;
        this.latitude = latitude;
        this.longitude = longitude;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.offset = offset;
    }

    public String getClusterLabel() {
        return clusterLabel;
    }

    public List<String> getClusterTags() {
        return clusterTags;
    }

    public long getDuration() {
        return duration;
    }

    public long getEndTime() {
        return endTime;
    }

    public List<JourneyEvent> getJourneyEvents() {
        return journeyEvents;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getOffset() {
        return offset;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getVisitedClusterId() {
        return visitedClusterId;
    }

    public VisitedClusterType getVisitedClusterType() {
        return visitedClusterType;
    }

    public void setClusterTags(List<String> clusterTags) {
        this.clusterTags = clusterTags;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Replaces the whole list. Passing null makes getJourneyEvents return null instead of an empty
     * list.
     */
    public void setJourneyEvents(List<JourneyEvent> journeyEvents) {
        this.journeyEvents = journeyEvents;
    }

    public void setVisitedClusterType(VisitedClusterType visitedClusterType) {
        this.visitedClusterType = visitedClusterType;
    }

    @Override
    public String toString() {
        // Times go through SdkDateUtils for readability. Tags and journey events are not included in
        // the text.
        return "VisitedCluster{" +
            "visitedClusterId='" + visitedClusterId + '\'' +
            ", clusterLabel='" + clusterLabel + '\'' +
            ", latitude=" + latitude +
            ", longitude=" + longitude +
            ", startTime=" + SdkDateUtils.formatMillis(startTime) +
            ", endTime=" + SdkDateUtils.formatMillis(endTime) +
            ", duration=" + duration +
            ", offset=" + offset +
            ", visitedClusterType=" + visitedClusterType +
            '}';
    }
}
