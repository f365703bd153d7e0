package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

/**
 * How many frequent locations (clusters) are known, with a count per location label.
 */
public class FrequentLocationHistogram implements Serializable {

  private static final long serialVersionUID = -6205361880931290658L;

  @SerializedName("cluster_count") private final int clusterCount;
  @SerializedName("labelled_count") private final int labelledCount;
  @SerializedName("histogram") private final HashMap<String, Integer> histogram;

  public FrequentLocationHistogram(int clusterCount, int labelledCount, HashMap<String, Integer> histogram) {
    this.clusterCount = clusterCount;
    this.labelledCount = labelledCount;
    this.histogram = histogram;
  }
}
