/*
 * Carries a start and end pair of ints under the JSON keys start and end, plus a wooId that is
 * kept only in memory.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.woo;

import app.common.SdkDateUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RetrofitWoO implements Serializable{

    private static final long serialVersionUID = -5596110468764983615L;

    public RetrofitWoO(){
    }

    public RetrofitWoO(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }

    public String getWooId() {
        return wooId;
    }

    public void setWooId(String wooId) {
        this.wooId = wooId;
    }

    @Override
    public String toString() {
        // Each bound is rendered through SdkDateUtils.formatStartOfDayPlusSeconds, and wooId is
        // left out of the text.
        return "RetrofitWoO{" +
                "start=" + SdkDateUtils.formatStartOfDayPlusSeconds(start) +
                ", end=" + SdkDateUtils.formatStartOfDayPlusSeconds(end) +
                '}';
    }

    @SerializedName("start")
    private int start;
    @SerializedName("end")
    private int end;
    /**
     * transient keeps wooId out of both Java serialisation and Gson output, so after either round
     * trip it comes back null.
     */
    public transient String wooId;
}
