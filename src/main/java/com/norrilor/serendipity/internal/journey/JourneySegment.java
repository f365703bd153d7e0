/*
 * Plain data record for one stretch of a journey: start and end times, an activity and a
 * connectivity value. All four are kept as unparsed strings under their Gson keys, and the class
 * is also Java-serialisable.
 */
package com.norrilor.serendipity.internal.journey;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JourneySegment implements Serializable {
  private static final long serialVersionUID = 7945651052081888286L;

  /**
   * The fields are public as well as having accessors, so code may set them directly without going
   * through the setters.
   */
  @SerializedName("start_time") public String startTime;
  @SerializedName("end_time") public String endTime;
  @SerializedName("activity") public String activity;
  @SerializedName("connectivity") public String connectivity;

  public JourneySegment() {
  }

  public String getActivity() {
    return activity;
  }

  public String getConnectivity() {
    return connectivity;
  }

  public String getEndTime() {
    return endTime;
  }

  public String getStartTime() {
    return startTime;
  }

  public void setActivity(String activity) {
    this.activity = activity;
  }

  public void setConnectivity(String connectivity) {
    this.connectivity = connectivity;
  }

  public void setEndTime(String endTime) {
    this.endTime = endTime;
  }

  public void setStartTime(String startTime) {
    this.startTime = startTime;
  }

  @Override
  public String toString() {
    return "JourneySegment{" +
        "startTime='" + startTime + '\'' +
        ", endTime='" + endTime + '\'' +
        ", activity='" + activity + '\'' +
        ", connectivity='" + connectivity + '\'' +
        '}';
  }
}
