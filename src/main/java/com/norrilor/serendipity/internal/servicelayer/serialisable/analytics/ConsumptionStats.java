package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One play of a media asset within the day: from its start to its stop, duration in seconds.
 */
public class ConsumptionStats implements Serializable {

  private static final long serialVersionUID = -3920781552630817735L;

  @SerializedName("media_asset_id") private final String mediaAssetId;
  @SerializedName("start") private final String start;
  @SerializedName("end") private final String end;
  @SerializedName("duration") private final int duration;

  public ConsumptionStats(String mediaAssetId, String start, String end, int duration) {
    this.mediaAssetId = mediaAssetId;
    this.start = start;
    this.end = end;
    this.duration = duration;
  }

  public int getDuration() {
    return duration;
  }
}
