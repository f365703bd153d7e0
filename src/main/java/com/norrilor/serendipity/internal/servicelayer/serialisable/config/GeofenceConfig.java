/*
 * Holds seven integer geofence and frequent-location settings that Gson reads from the JSON keys
 * matching the field names. Getters expose each value, and nothing changes them after
 * deserialization.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GeofenceConfig implements Serializable {

    /**
     * Keep unchanged so that earlier Java-serialized instances still deserialize.
     */
    private static final long serialVersionUID = 7183927404089500889L;
    /**
     * The class does not check that the inner radius is below the outer radius or that any radius
     * is positive; a missing key leaves 0.
     */
    @SerializedName(value = "freq_loc_inner_radius")
    private int freq_loc_inner_radius;
    @SerializedName(value = "freq_loc_outer_radius")
    private int freq_loc_outer_radius;
    @SerializedName(value = "freq_loc_cluster_radius")
    private int freq_loc_cluster_radius;
    @SerializedName(value = "geofence_radius")
    private int geofence_radius;
    @SerializedName(value = "time_freq_loc")
    private int time_freq_loc;
    /**
     * A missing key leaves this limit at 0, and the getter passes that 0 on unchanged.
     */
    @SerializedName(value = "max_number_geofences")
    private int max_number_geofences;
    @SerializedName(value = "geofence_expiration_time")
    private int geofence_expiration_time;

    public int getFreq_loc_cluster_radius() {
        return freq_loc_cluster_radius;
    }

    public int getFreq_loc_inner_radius() {
        return freq_loc_inner_radius;
    }

    public int getFreq_loc_outer_radius() {
        return freq_loc_outer_radius;
    }

    public int getGeofence_expiration_time() {
        return geofence_expiration_time;
    }

    public int getGeofence_radius() {
        return geofence_radius;
    }

    public int getMax_number_geofences() {
        return max_number_geofences;
    }

    public int getTime_freq_loc() {
        return time_freq_loc;
    }

    @Override
    public String toString() {
        // Every value is single-quoted, so a geofence radius of 100 prints as
        // geofence_radius='100'.
        return "GeofenceConfig{" +
                "freq_loc_inner_radius='" + freq_loc_inner_radius + '\'' +
                ", freq_loc_outer_radius='" + freq_loc_outer_radius + '\'' +
                ", freq_loc_cluster_radius='" + freq_loc_cluster_radius + '\'' +
                ", geofence_radius='" + geofence_radius + '\'' +
                ", time_freq_loc='" + time_freq_loc + '\'' +
                ", max_number_geofences='" + max_number_geofences + '\'' +
                ", geofence_expiration_time='" + geofence_expiration_time + '\'' +
                '}';
    }
}
