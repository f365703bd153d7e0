/*
 * Holds a single min_up_time value, filled by Gson from JSON or supplied directly through the int
 * constructor.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConnectivityConfig implements Serializable {

    private static final long serialVersionUID = 7025753413106201990L;
    @SerializedName(value = "min_up_time")
    private int min_up_time;

    /**
     * Needed because declaring the int constructor removes Java's implicit no-argument one; this
     * one leaves min_up_time at 0.
     */
    public ConnectivityConfig() {

    }

    public ConnectivityConfig(int min_up_time) {
        this.min_up_time = min_up_time;
    }

    public int getMin_up_time() {
        return min_up_time;
    }

    @Override
    public String toString() {
        return "ConnectivityConfig{" +
                "min_up_time='" + min_up_time + '\'' +
                '}';
    }
}
