package com.norrilor.serendipity.internal.servicelayer.serialisable.poi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A named point of a client's point set.
 */
public class PoiPoint implements Serializable {

  private static final long serialVersionUID = -2937417160858424512L;

  @SerializedName("name") private String name;
  @SerializedName("poi_id") private String poiId;
  @SerializedName("coordinate") private PoiCoordinate coordinate;

  public String getName() {
    return name;
  }

  public String getPoiId() {
    return poiId;
  }

  public PoiCoordinate getCoordinate() {
    return coordinate;
  }
}
