package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Daily counters of the location, activity and geofence collection.
 */
public class CoreAlgo implements Serializable {

  private static final long serialVersionUID = 1274538907145582239L;

  @SerializedName("sampling_rate") private final int samplingRate;
  @SerializedName("decimation_count") private final int decimationCount;
  @SerializedName("location_count") private final int locationCount;
  @SerializedName("motion_count") private final int motionCount;
  @SerializedName("geofence_count") private final int geofenceCount;
  @SerializedName("missed_alarms") private final int missedAlarms;
  @SerializedName("precached_journeys") private final int precachedJourneys;
  @SerializedName("scheduling_fail_count") private final int schedulingFailCount;
  @SerializedName("scheduling_fail_count_connectivity") private final int schedulingFailCountConnectivity;
  @SerializedName("scheduling_fail_count_motion") private final int schedulingFailCountMotion;
  @SerializedName("scheduling_fail_count_device") private final int schedulingFailCountDevice;

  public CoreAlgo(int samplingRate, int decimationCount, int locationCount, int motionCount, int geofenceCount,
                  int missedAlarms, int precachedJourneys, int schedulingFailCount,
                  int schedulingFailCountConnectivity, int schedulingFailCountMotion,
                  int schedulingFailCountDevice) {
    this.samplingRate = samplingRate;
    this.decimationCount = decimationCount;
    this.locationCount = locationCount;
    this.motionCount = motionCount;
    this.geofenceCount = geofenceCount;
    this.missedAlarms = missedAlarms;
    this.precachedJourneys = precachedJourneys;
    this.schedulingFailCount = schedulingFailCount;
    this.schedulingFailCountConnectivity = schedulingFailCountConnectivity;
    this.schedulingFailCountMotion = schedulingFailCountMotion;
    this.schedulingFailCountDevice = schedulingFailCountDevice;
  }
}
