package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.norrilor.serendipity.internal.servicelayer.serialisable.ralderen.SeiTile;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Response from fwm/get_ralderen_codes: the classification name and its postcodes per tile.
 */
public class ResponseRalderen implements Serializable {

  private static final long serialVersionUID = 3906618214327405151L;

  @SerializedName("classification") public String classification;
  @SerializedName("tiles") public List<SeiTile> seiTiles;

  public String getClassification() {
    return classification;
  }

  public List<SeiTile> getSeiTiles() {
    return seiTiles;
  }
}
