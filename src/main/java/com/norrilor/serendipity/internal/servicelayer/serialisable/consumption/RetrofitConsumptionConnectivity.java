package com.norrilor.serendipity.internal.servicelayer.serialisable.consumption;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A connectivity change (gps, wifi or net going up or down) seen during the consumptions.
 */
public class RetrofitConsumptionConnectivity implements Serializable {

    private static final long serialVersionUID = -3378156240176620512L;

    @SerializedName("start") private final String start;
    @SerializedName("end") private final String end;
    @SerializedName("subtype") private final String subtype;

    public RetrofitConsumptionConnectivity(String start, String end, String subtype) {
        this.start = start;
        this.end = end;
        this.subtype = subtype;
    }
}
