package com.norrilor.serendipity.internal.servicelayer.serialisable.poi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Latitude and longitude of a point, in degrees.
 */
public class PoiCoordinate implements Serializable {

  private static final long serialVersionUID = 7788234460721095543L;

  @SerializedName("latitude") private double latitude;
  @SerializedName("longitude") private double longitude;

  public PoiCoordinate(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }
}
