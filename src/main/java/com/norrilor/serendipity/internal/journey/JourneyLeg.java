package com.norrilor.serendipity.internal.journey;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One leg of a journey, between the place left and the place reached: its times, the battery level
 * at each end, both places' cluster labels and tags, and its segments.
 */
public class JourneyLeg implements Serializable {
  private static final long serialVersionUID = 5036641268713954729L;

  @SerializedName("start_time") private String startTime;
  @SerializedName("end_time") private String endTime;
  @SerializedName("battery_start") private int batteryStart;
  @SerializedName("battery_end") private int batteryEnd;
  @SerializedName("cluster_label_source") private String clusterLabelSource;
  @SerializedName("cluster_label_destination") private String clusterLabelDestination;
  @SerializedName("cluster_tags_source") private List<String> clusterTagsSource;
  @SerializedName("cluster_tags_destination") private List<String> clusterTagsDestination;
  @SerializedName("segments") private List<JourneySegment> segments;

  public JourneyLeg() {
  }

  public void setStartTime(String startTime) {
    this.startTime = startTime;
  }

  public void setEndTime(String endTime) {
    this.endTime = endTime;
  }

  public void setBatteryStart(int batteryStart) {
    this.batteryStart = batteryStart;
  }

  public void setBatteryEnd(int batteryEnd) {
    this.batteryEnd = batteryEnd;
  }

  public void setClusterLabelSource(String clusterLabelSource) {
    this.clusterLabelSource = clusterLabelSource;
  }

  public void setClusterLabelDestination(String clusterLabelDestination) {
    this.clusterLabelDestination = clusterLabelDestination;
  }

  public void setClusterTagsSource(List<String> clusterTagsSource) {
    this.clusterTagsSource = clusterTagsSource;
  }

  public void setClusterTagsDestination(List<String> clusterTagsDestination) {
    this.clusterTagsDestination = clusterTagsDestination;
  }

  public void setSegments(List<JourneySegment> segments) {
    this.segments = segments;
  }
}
