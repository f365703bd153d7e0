/*
 * Holds one point of interest as a value that Gson can read and write under fixed JSON keys and
 * that Java serialization can persist. One constructor takes a ready geohash. The other takes a
 * PoiCoordinate and derives a 12-character geohash from its latitude and longitude. Only lastUsed
 * can change after construction, through its setter.
 */
package com.norrilor.serendipity.internal.modules.poi.model;

import app.common.GeoHash;

import com.norrilor.serendipity.internal.servicelayer.serialisable.poi.PoiCoordinate;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContainerClientPoi implements Serializable {

  /**
   * Java serialization checks this value when reading an instance back, so changing it makes
   * earlier serialized instances unreadable.
   */
  private static final long serialVersionUID = 1561420690580634784L;

  /**
   * The annotation strings, not the field names, are the JSON keys, so renaming a field is
   * harmless but editing a string changes the wire format.
   */
  @SerializedName("setId")
  private String setId;

  @SerializedName("geohash")
  private String geohash;

  @SerializedName("poiId")
  private String poiId;

  @SerializedName("latitude")
  private double latitude;

  @SerializedName("longitude")
  private double longitude;

  @SerializedName("geotileId")
  private String geotileId;

  @SerializedName("name")
  private String name;

  @SerializedName("lastUsed")
  private long lastUsed;

  /**
   * Gson can build an instance through this empty constructor and then fill the fields
   * reflectively.
   */
  public ContainerClientPoi() {
  }

  public ContainerClientPoi(
      String setId, String poiId, String name,
      String geohash, double latitude, double longitude,
      String geotileId, long lastUsed) {

    this.geohash = geohash;
    this.setId = setId;
    this.poiId = poiId;
    this.lastUsed = lastUsed;
    this.name = name;
    this.latitude = latitude;
    this.longitude = longitude;
    this.geotileId = geotileId;
  }

  /**
   * The parameter order differs from the other constructor: name comes before poiId here. A null
   * poiCoordinate fails on the first getter call.
   */
  public ContainerClientPoi(String setId, String name, String poiId, String geotileId, PoiCoordinate poiCoordinate, long lastUsed) {

    this.setId = setId;
    this.name = name;
    this.poiId = poiId;
    this.geotileId = geotileId;

    this.latitude = poiCoordinate.getLatitude();
    this.longitude = poiCoordinate.getLongitude();

    this.lastUsed = lastUsed;

    // Encoding reads the fields set just above, so the coordinate assignments must come first; 12
    // is the geohash length in characters.
    this.geohash = GeoHash.encode(latitude, longitude, 12);
  }

  public String getGeohash()   { return geohash; }
  public String getGeotileId() { return geotileId; }
  public long   getLastUsed()  { return lastUsed; }
  public double getLatitude()  { return latitude; }
  public double getLongitude() { return longitude; }
  public String getName()      { return name; }
  public String getPoiId()     { return poiId; }
  public String getSetId()     { return setId; }

  /**
   * This is the only mutator, so callers can refresh the last-use time of an existing instance.
   */
  public void setLastUsed(long poiLastUsed) {
    this.lastUsed = poiLastUsed;
  }

  @Override
  public String toString() {
    return "ContainerClientPoi{" +
        "setId='" + setId + '\'' +
        ", geohash='" + geohash + '\'' +
        ", poiId='" + poiId + '\'' +
        ", latitude=" + latitude +
        ", longitude=" + longitude +
        ", geotileId='" + geotileId + '\'' +
        ", name='" + name + '\'' +
        ", lastUsed=" + lastUsed +
        '}';
  }
}
