package com.norrilor.serendipity.internal.servicelayer.serialisable.poi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One tile (a quadkey, echoing the requested id) of a client's point set.
 */
public class PoiTile implements Serializable {

  private static final long serialVersionUID = 5724107468930265127L;

  @SerializedName("tile_id") private String id;
  @SerializedName("points") private List<PoiPoint> points;

  public String getId() {
    return id;
  }

  public List<PoiPoint> getPoints() {
    return points;
  }
}
