/*
 * Shares the shape of Commuter and Parent, a weekday and a weekend WeekDay under week_day and
 * week_end, and its toString nests each WeekDay's own toString output.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Student implements Serializable {

    private static final long serialVersionUID = -8721572680491740122L;
    @SerializedName(value = "week_day")
    public WeekDay weekDay;
    @SerializedName(value = "week_end")
    public WeekDay weekEnd;

    @Override
    public String toString() {
        return "Student{" +
                "weekDay=" + weekDay +
                ", weekEnd=" + weekEnd +
                '}';
    }
}
