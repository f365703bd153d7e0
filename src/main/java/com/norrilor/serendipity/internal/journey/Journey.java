package com.norrilor.serendipity.internal.journey;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A trip from one visited place to the next, made of legs; times are ISO-8601 strings.
 */
public class Journey implements Serializable {
  private static final long serialVersionUID = -1829554318420135147L;

  @SerializedName("journey_id") private String journeyId;
  @SerializedName("start_time") private String startTime;
  @SerializedName("end_time") private String endTime;
  @SerializedName("journey_type") private String journeyType;
  @SerializedName("legs") private List<JourneyLeg> legs = new ArrayList<>();

  public Journey() {
  }

  public String getJourneyId() {
    return journeyId;
  }

  public String getStartTime() {
    return startTime;
  }

  public String getEndTime() {
    return endTime;
  }

  public String getJourneyType() {
    return journeyType;
  }

  public List<JourneyLeg> getLegs() {
    return legs;
  }

  public void setJourneyId(String journeyId) {
    this.journeyId = journeyId;
  }

  public void setStartTime(String startTime) {
    this.startTime = startTime;
  }

  public void setEndTime(String endTime) {
    this.endTime = endTime;
  }

  public void setJourneyType(String journeyType) {
    this.journeyType = journeyType;
  }

  public void setLegs(List<JourneyLeg> legs) {
    this.legs = legs;
  }
}
