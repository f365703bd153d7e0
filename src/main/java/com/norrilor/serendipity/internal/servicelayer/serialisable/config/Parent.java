/*
 * Same shape as Commuter and Student: weekday and weekend WeekDay objects under week_day and
 * week_end, held in public fields that stay null when a key is missing.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Parent implements Serializable {

    private static final long serialVersionUID = -4974415810397866769L;
    @SerializedName(value = "week_day")
    public WeekDay weekDay;
    @SerializedName(value = "week_end")
    public WeekDay weekEnd;

    @Override
    public String toString() {
        return "Parent{" +
                "weekDay=" + weekDay +
                ", weekEnd=" + weekEnd +
                '}';
    }
}
