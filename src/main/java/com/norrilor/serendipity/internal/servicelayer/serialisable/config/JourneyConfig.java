/*
 * Holds journey settings, mostly integers plus one time-zone string, that Gson fills from JSON
 * keys identical to the field names. Unlike most classes here, several values have setters, so
 * code can override them after loading; resume_time_for_merging_subsegments has only a getter.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JourneyConfig implements Serializable {

    private static final long serialVersionUID = 1808453445655180024L;
    @SerializedName(value = "resume_time_for_merging_subsegments")
    private int resume_time_for_merging_subsegments;
    /**
     * Kept as a plain string and never parsed here, so an invalid zone name surfaces, if at all,
     * only in code that reads it.
     */
    @SerializedName(value = "timezone_string")
    private String timezone_string;
    @SerializedName(value = "t_days_for_schedule")
    private int t_days_for_schedule;
    @SerializedName(value = "threshold_seconds")
    private int threshold_seconds;
    @SerializedName(value = "max_number_journeys")
    private int max_number_journeys;
    @SerializedName(value = "min_duration_journey")
    private int min_duration_journey;

    public int getMax_number_journeys() {
        return max_number_journeys;
    }

    public int getResume_time_for_merging_subsegments() {
        return resume_time_for_merging_subsegments;
    }

    public int getT_days_for_schedule() {
        return t_days_for_schedule;
    }

    public int getThreshold_seconds() {
        return threshold_seconds;
    }

    public String getTimezone_string() {
        return timezone_string;
    }

    /**
     * The setters assign directly with no range checks, so a zero or negative count is stored as
     * given.
     */
    public void setMax_number_journeys(int max_number_journeys) {
        this.max_number_journeys = max_number_journeys;
    }

    public void setMin_duration_journey(int min_duration_journey) {
        this.min_duration_journey = min_duration_journey;
    }

    public void setT_days_for_schedule(int t_days_for_schedule) {
        this.t_days_for_schedule = t_days_for_schedule;
    }

    public void setThreshold_seconds(int threshold_seconds) {
        this.threshold_seconds = threshold_seconds;
    }

    /**
     * Accepts null, which toString then shows as timezone_string='null'.
     */
    public void setTimezone_string(String timezone_string) {
        this.timezone_string = timezone_string;
    }


    @Override
    public String toString() {
        // Only timezone_string is quoted; the integers print bare, as in threshold_seconds=60.
        return "JourneyConfig{" +
                "resume_time_for_merging_subsegments=" + resume_time_for_merging_subsegments +
                ", timezone_string='" + timezone_string + '\'' +
                ", t_days_for_schedule=" + t_days_for_schedule +
                ", threshold_seconds=" + threshold_seconds +
                ", max_number_journeys=" + max_number_journeys +
                ", min_duration_journey=" + min_duration_journey +
                '}';
    }
}
