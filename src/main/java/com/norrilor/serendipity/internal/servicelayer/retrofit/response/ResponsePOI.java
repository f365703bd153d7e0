/*
 * Wraps the list of POI objects that Gson reads from the pois key of the geo points response.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import app.network.ApiUtils;

import android.text.TextUtils;

import com.norrilor.serendipity.internal.servicelayer.serialisable.poi.POI;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResponsePOI implements Serializable {

  private static final long serialVersionUID = 3518142979348470288L;

  @SerializedName("pois") public List<POI> pois;

  public List<POI> getPois() {
    return pois;
  }

  /**
   * Joins the POIs with commas through TextUtils.join, which uses each POI's toString; whenever
   * ApiUtils.isNotEmpty returns false, the text null is printed instead.
   */
  @Override public String toString() {
    return "ResponsePOI{" +
        "pois=" + (ApiUtils.isNotEmpty(pois) ? TextUtils.join(",", pois) : "null") +
        '}';
  }
}
