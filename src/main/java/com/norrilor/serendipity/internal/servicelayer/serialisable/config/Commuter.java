/*
 * Groups a weekday and a weekend WeekDay under the JSON keys week_day and week_end. Parent and
 * Student share this exact shape, and either field stays null when its key is absent.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Commuter implements Serializable {

    private static final long serialVersionUID = 5953096653975104703L;
    @SerializedName(value = "week_day")
    public WeekDay weekDay;
    @SerializedName(value = "week_end")
    public WeekDay weekEnd;

    @Override
    public String toString() {
        return "Commuter{" +
                "weekDay=" + weekDay +
                ", weekEnd=" + weekEnd +
                '}';
    }
}
