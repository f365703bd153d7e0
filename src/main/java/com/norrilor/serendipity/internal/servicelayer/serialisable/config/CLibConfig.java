/*
 * Bundles scheduling, activity and media-opportunity settings that Gson loads from JSON, filling
 * each field from the key named in its @SerializedName rather than from its Java name. Every
 * member is read through a getter and none has a setter, so an instance is fixed once
 * deserialized, except through the lists its getters hand out. Missing numeric keys leave 0 or
 * 0.0, and missing string or list keys leave null.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CLibConfig implements Serializable {

    /**
     * Must stay the same for previously serialized instances to remain readable.
     */
    private static final long serialVersionUID = 2875542577203630503L;

    @SerializedName(value = "interval_for_consumption")
    private int intervalForConsumption;
    @SerializedName(value = "time_to_download")
    private int timeToDownload;
    @SerializedName(value = "time_guard")
    private int timeGuard;
    /**
     * The JSON key says "delivery" while the field and getter say "Deliver"; renaming the field
     * leaves JSON reading unchanged, but editing the annotation value changes which key is read.
     */
    @SerializedName(value = "default_delivery_by_time")
    private int defaultDeliverByTime;
    /**
     * The JSON key spells out "minimum" while the field abbreviates it.
     */
    @SerializedName(value = "minimum_duration_media_opportunity")
    private int minDurationMediaOpportunity;
    @SerializedName(value = "min_probability_conn")
    private double minProbabilityConn;
    @SerializedName(value = "min_coverage_percentage_for_streaming")
    private double minCoveragePercentageForStreaming;
    /**
     * The five activity strings and the two defaults are passed through as stored; the class
     * neither validates them nor checks them against activitiesMediaOpportunities.
     */
    @SerializedName(value = "auto_activity")
    private String autoActivity;
    @SerializedName(value = "stat_activity")
    private String statActivity;
    @SerializedName(value = "walk_activity")
    private String walkActivity;
    @SerializedName(value = "running_activity")
    private String runningActivity;
    @SerializedName(value = "cycling_activity")
    private String cyclingActivity;
    @SerializedName(value = "default_location")
    private String defaultLocation;
    @SerializedName(value = "default_activity")
    private String defaultActivity;
    @SerializedName(value = "min_probability_media_opp")
    private double minProbabilityMediaOpportunity;
    /**
     * Read from the key ending in 2, not from "activities_media_opp"; a payload that uses only the
     * latter leaves this list null.
     */
    @SerializedName(value = "activities_media_opp2")
    private List<String> activitiesMediaOpportunities;
    @SerializedName(value = "best_paths_per_layer")
    private int bestPathsPerLayer;
    @SerializedName(value = "time_slot_length")
    private int timeSlotLength;
    /**
     * Stored independently of layersSchedule; the class does not compare this count with that
     * list's size.
     */
    @SerializedName(value = "number_layer_schedule")
    private int numberLayerSchedule;
    /**
     * Holds whatever List instance Gson creates; Java serialization of this config succeeds only
     * if that list is itself serializable.
     */
    @SerializedName(value = "layers_schedule")
    private List<String> layersSchedule;
    @SerializedName(value = "window_length")
    private int windowLength;
    @SerializedName(value = "pre_consumption_threshold_sec")
    private int pre_consumption_threshold_sec;
    @SerializedName(value = "post_consumption_threshold_sec")
    private int post_consumption_threshold_sec;

    /**
     * Returns the stored list itself, so a caller that adds or removes elements changes this
     * config for every other holder; it is null when the key was absent.
     */
    public List<String> getActivitiesMediaOpportunities() {
        return activitiesMediaOpportunities;
    }

    public String getAutoActivity() {
        return autoActivity;
    }

    public int getBestPathsPerLayer() {
        return bestPathsPerLayer;
    }

    public String getCyclingActivity() {
        return cyclingActivity;
    }

    public String getDefaultActivity() {
        return defaultActivity;
    }

    public int getDefaultDeliverByTime() {
        return defaultDeliverByTime;
    }

    public String getDefaultLocation() {
        return defaultLocation;
    }

    public int getIntervalForConsumption() {
        return intervalForConsumption;
    }

    public List<String> getLayersSchedule() {
        return layersSchedule;
    }

    /**
     * The probability and coverage fields are doubles, so a JSON integer such as 50 is read as
     * 50.0.
     */
    public double getMinCoveragePercentageForStreaming() {
        return minCoveragePercentageForStreaming;
    }

    public int getMinDurationMediaOpportunity() {
        return minDurationMediaOpportunity;
    }

    public double getMinProbabilityConn() {
        return minProbabilityConn;
    }

    public double getMinProbabilityMediaOpportunity() {
        return minProbabilityMediaOpportunity;
    }

    public int getNumberLayerSchedule() {
        return numberLayerSchedule;
    }

    public int getPost_consumption_threshold_sec() {
        return post_consumption_threshold_sec;
    }

    public int getPre_consumption_threshold_sec() {
        return pre_consumption_threshold_sec;
    }

    public String getRunningActivity() {
        return runningActivity;
    }

    public String getStatActivity() {
        return statActivity;
    }

    public int getTimeGuard() {
        return timeGuard;
    }

    public int getTimeSlotLength() {
        return timeSlotLength;
    }

    public int getTimeToDownload() {
        return timeToDownload;
    }

    public String getWalkActivity() {
        return walkActivity;
    }

    public int getWindowLength() {
        return windowLength;
    }

    @Override
    public String toString() {
        // Numbers print bare and strings in single quotes, so an absent autoActivity shows as
        // autoActivity='null' and an absent list as layersSchedule=null.
        return "CLibConfig{" +
                "intervalForConsumption=" + intervalForConsumption +
                ", timeToDownload=" + timeToDownload +
                ", timeGuard=" + timeGuard +
                ", defaultDeliverByTime=" + defaultDeliverByTime +
                ", minDurationMediaOpportunity=" + minDurationMediaOpportunity +
                ", minProbabilityConn=" + minProbabilityConn +
                ", minCoveragePercentageForStreaming=" + minCoveragePercentageForStreaming +
                ", autoActivity='" + autoActivity + '\'' +
                ", statActivity='" + statActivity + '\'' +
                ", walkActivity='" + walkActivity + '\'' +
                ", runningActivity='" + runningActivity + '\'' +
                ", cyclingActivity='" + cyclingActivity + '\'' +
                ", defaultLocation='" + defaultLocation + '\'' +
                ", defaultActivity='" + defaultActivity + '\'' +
                ", minProbabilityMediaOpportunity=" + minProbabilityMediaOpportunity +
                ", activitiesMediaOpportunities=" + activitiesMediaOpportunities +
                ", bestPathsPerLayer=" + bestPathsPerLayer +
                ", timeSlotLength=" + timeSlotLength +
                ", numberLayerSchedule=" + numberLayerSchedule +
                ", layersSchedule=" + layersSchedule +
                ", windowLength=" + windowLength +
                ", pre_consumption_threshold_sec=" + pre_consumption_threshold_sec +
                ", post_consumption_threshold_sec=" + post_consumption_threshold_sec +
                '}';
    }
}
