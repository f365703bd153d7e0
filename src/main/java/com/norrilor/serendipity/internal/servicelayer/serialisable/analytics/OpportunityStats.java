package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Daily media opportunity figures; total is the summed consumption duration in seconds and samples
 * the number of plays.
 */
public class OpportunityStats implements Serializable {

  private static final long serialVersionUID = -5019482673303619853L;

  @SerializedName("found") private final int found;
  @SerializedName("accepted") private final int accepted;
  @SerializedName("delivered") private final int delivered;
  @SerializedName("missed") private final int missed;
  @SerializedName("total") private final int total;
  @SerializedName("samples") private final int samples;

  public OpportunityStats(int found, int accepted, int delivered, int missed, int total, int samples) {
    this.found = found;
    this.accepted = accepted;
    this.delivered = delivered;
    this.missed = missed;
    this.total = total;
    this.samples = samples;
  }
}
