/*
 * Records one battery reading, with health, status, voltage, percentage and temperature, stamped
 * with a timestamp and an offset. Every field is final and set by the constructor, and the class
 * has no setters. Readings sort by timestamp, and each field maps to a snake_case JSON key through
 * @SerializedName.
 */
package com.norrilor.serendipity.internal.storage.model;

import app.common.SdkDateUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContainerDeviceEvent implements Serializable, Comparable<ContainerDeviceEvent> {
    private static final long serialVersionUID = 7198929472545144060L;

    /**
     * The argument order is four ints (health, status, voltage, percentage), then the temperature
     * as a double, then timestamp and offset as longs. Swapping two of the ints or the two longs
     * compiles without error.
     */
    public ContainerDeviceEvent(int batteryHealth, int batteryStatus, int batteryVoltage, int batteryPercentage, double batteryTemperature, long timestamp, long offset) {
        this.batteryHealth = batteryHealth;
        this.batteryStatus = batteryStatus;
        this.batteryVoltage = batteryVoltage;
        this.batteryPercentage = batteryPercentage;
        this.batteryTemperature = batteryTemperature;
        this.timestamp = timestamp;
        this.offset = offset;
    }


    /**
     * Orders by timestamp alone through Long.compare, which cannot overflow as a subtraction
     * might. Two readings at the same timestamp compare as 0 even when their battery values
     * differ.
     */
    public int compareTo(ContainerDeviceEvent b) {
        return Long.compare(this.timestamp, b.timestamp);
    }

    public int getBatteryHealth() {
        return batteryHealth;
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    public double getBatteryTemperature() {
        return batteryTemperature;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public long getOffset() {
        return offset;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Only the timestamp is formatted, through SdkDateUtils.formatMillis, which receives the
        // timestamp without the offset. The offset is printed as the raw long.
        return "ContainerDeviceEvent{" +
                "batteryHealth=" + batteryHealth +
                ", batteryStatus=" + batteryStatus +
                ", batteryVoltage=" + batteryVoltage +
                ", batteryPercentage=" + batteryPercentage +
                ", batteryTemperature=" + batteryTemperature +
                ", timestamp=" + SdkDateUtils.formatMillis(timestamp) +
                ", offset=" + offset +
                '}';
    }


    @SerializedName("battery_health")
    private final int batteryHealth;
    @SerializedName("battery_status")
    private final  int batteryStatus;
    @SerializedName("battery_voltage")
    private final  int batteryVoltage;
    @SerializedName("battery_percentage")
    private final int batteryPercentage;
    @SerializedName("battery_temperature")
    private final double batteryTemperature;
    @SerializedName("timestamp")
    private final long timestamp;
    @SerializedName("offset")
    private final long offset;
}
