package com.norrilor.serendipity.internal.servicelayer.serialisable.ralderen;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One classification tile (a quadkey) with the postcodes inside it.
 */
public class SeiTile implements Serializable {

  private static final long serialVersionUID = -4021655870341396227L;

  @SerializedName("tile_id") private String id;
  @SerializedName("postcodes") private List<SeiPostcode> postcodes;

  public String getId() {
    return id;
  }

  public List<SeiPostcode> getPostcodes() {
    return postcodes;
  }
}
