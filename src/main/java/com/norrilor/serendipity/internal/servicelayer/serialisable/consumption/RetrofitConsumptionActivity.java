package com.norrilor.serendipity.internal.servicelayer.serialisable.consumption;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An activity (still, walking, in vehicle, ...) seen during the consumptions.
 */
public class RetrofitConsumptionActivity implements Serializable {

    private static final long serialVersionUID = 4492017835628413016L;

    @SerializedName("start") private final String start;
    @SerializedName("end") private final String end;
    @SerializedName("activity") private final String activity;

    public RetrofitConsumptionActivity(String start, String end, String activity) {
        this.start = start;
        this.end = end;
        this.activity = activity;
    }
}
