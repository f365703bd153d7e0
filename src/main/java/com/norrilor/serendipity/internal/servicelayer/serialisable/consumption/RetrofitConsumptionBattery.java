package com.norrilor.serendipity.internal.servicelayer.serialisable.consumption;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A battery sample taken during the consumptions.
 */
public class RetrofitConsumptionBattery implements Serializable {

    private static final long serialVersionUID = 8847052761950334120L;

    @SerializedName("timestamp") private final String timestamp;
    @SerializedName("percentage") private final int percentage;
    @SerializedName("status") private final String status;

    public RetrofitConsumptionBattery(String timestamp, int percentage, String status) {
        this.timestamp = timestamp;
        this.percentage = percentage;
        this.status = status;
    }
}
