package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.norrilor.serendipity.internal.servicelayer.serialisable.poi.PoiTile;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Response from fwm/get_geo_points_for_client: the client's points per requested tile.
 */
public class ResponseClientPoi implements Serializable {

  private static final long serialVersionUID = -7350113785628811406L;

  @SerializedName("tiles") public List<PoiTile> poiTiles;

  public List<PoiTile> getPoiTiles() {
    return poiTiles;
  }
}
