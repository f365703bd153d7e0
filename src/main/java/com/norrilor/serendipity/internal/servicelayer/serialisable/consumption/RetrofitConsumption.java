/*
 * Carries a consumption payload as four lists: consumption entities, activities, battery records
 * and connectivity records. Gson maps each list to the JSON key in its @SerializedName. The lists
 * are public and also reachable through getters and setters, so code may read or replace them
 * either way, and no method here checks, copies or merges them.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.consumption;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RetrofitConsumption implements Serializable {

    private static final long serialVersionUID = -4249428358939246806L;

    public RetrofitConsumption() {
    }

    /**
     * Stores the caller's four lists by reference, so later changes to those lists show through
     * this object, and a null argument stays null. The parameters battery and connectivityStatus
     * fill batteryList and connectivityList.
     */
    public RetrofitConsumption(List<RetrofitConsumptionEntity> consumptionEntities,
                               List<RetrofitConsumptionActivity> activities,
                               List<RetrofitConsumptionBattery> battery,
                               List<RetrofitConsumptionConnectivity> connectivityStatus) {
        this.consumptionEntities = consumptionEntities;
        this.activityList = activities;
        this.batteryList = battery;
        this.connectivityList = connectivityStatus;

    }

    public List<RetrofitConsumptionActivity> getActivityList() {
        return activityList;
    }

    public List<RetrofitConsumptionBattery> getBatteryList() {
        return batteryList;
    }

    public List<RetrofitConsumptionConnectivity> getConnectivityList() {
        return connectivityList;
    }

    public List<RetrofitConsumptionEntity> getConsumptionEntities() {
        return consumptionEntities;
    }

    public void setActivityList(List<RetrofitConsumptionActivity> activityList) {
        this.activityList = activityList;
    }

    public void setBatteryList(List<RetrofitConsumptionBattery> batteryList) {
        this.batteryList = batteryList;
    }

    public void setConnectivityList(List<RetrofitConsumptionConnectivity> connectivityList) {
        this.connectivityList = connectivityList;
    }

    public void setConsumptionEntities(List<RetrofitConsumptionEntity> consumptionEntities) {
        this.consumptionEntities = consumptionEntities;
    }

    /**
     * These snake_case keys must match the payload exactly. A key missing from the JSON leaves its
     * list null, because the no-arg constructor sets nothing.
     */
    @SerializedName("consumption_entities")
    public List<RetrofitConsumptionEntity> consumptionEntities;

    @SerializedName("activities")
    public List<RetrofitConsumptionActivity> activityList;
    @SerializedName("battery")
    public List<RetrofitConsumptionBattery> batteryList;
    @SerializedName("connectivity_status")
    public List<RetrofitConsumptionConnectivity> connectivityList;
}
