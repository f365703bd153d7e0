/*
 * Wraps the battery consumption list that is written as battery_consumption inside the analytics
 * device object.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Device implements Serializable {

  private static final long serialVersionUID = 5859695249614287583L;

  @SerializedName("battery_consumption") private List<BatteryConsumption> batteryConsumptions;

  public Device() {

  }

  /**
   * Keeps the given list reference itself, so later changes to that list show up in this Device
   * and in its serialized form.
   */
  public Device(List<BatteryConsumption> batteryConsumptions) {
    this.batteryConsumptions = batteryConsumptions;
  }

  public List<BatteryConsumption> getBatteryConsumptions() {
    return batteryConsumptions;
  }

}
