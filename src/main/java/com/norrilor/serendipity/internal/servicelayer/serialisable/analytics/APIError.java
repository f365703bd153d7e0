/*
 * Records one API error for analytics: which api failed, the error code, how many times it
 * happened and when, each written under its JSON key.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class APIError implements Serializable {

  private static final long serialVersionUID = 3484584250837531045L;

  @SerializedName("api") private String api;
  @SerializedName("error") private int error;
  @SerializedName("count") private int count;
  @SerializedName("timestamp") private String timestamp;

  /**
   * The no-arg constructor leaves the ints at 0 and the strings null, which is the state Gson
   * starts from when it reads JSON that lacks some keys.
   */
  public APIError() {
  }

  /**
   * Arguments arrive as api, error, timestamp, count, which is not the field order. A swap of
   * timestamp and count is caught at compile time only because their types differ.
   */
  public APIError(String api, int error, String timestamp, int count) {
    this.api = api;
    this.error = error;
    this.timestamp = timestamp;
    this.count = count;
  }

  public String getApi() {
    return api;
  }

  public int getCount() {
    return count;
  }

  public int getError() {
    return error;
  }

  public String getTimestamp() {
    return timestamp;
  }

  @Override public String toString() {
    return "APIError{" +
        "api='" + api + '\'' +
        ", error=" + error +
        ", count=" + count +
        ", timestamp='" + timestamp + '\'' +
        '}';
  }
}
