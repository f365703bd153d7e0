package com.norrilor.serendipity.internal.modules.location.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A position in degrees.
 */
public class LatLng implements Serializable {
    private static final long serialVersionUID = 2043874562915203661L;

    @SerializedName("latitude")
    public final double latitude;
    @SerializedName("longitude")
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "LatLng{" + latitude + "," + longitude + '}';
    }
}
