package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One battery level sample of the day.
 */
public class BatteryConsumption implements Serializable {

  private static final long serialVersionUID = 6048411772109437706L;

  @SerializedName("level") private final int level;
  @SerializedName("timestamp") private final String timestamp;

  public BatteryConsumption(int level, String timestamp) {
    this.level = level;
    this.timestamp = timestamp;
  }
}
