package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, like its holders Commuter, Parent and Student. Java-serializing one of those
 * with a non-null WeekDay serializes the WeekDay along with it.
 */
public class WeekDay implements Serializable {

    @SerializedName(value = "in_transit")
    public List<Integer> inTransit = null;
    /**
     * The keys contain a slash. Gson matches them literally, so the JSON must use "freq/home" and
     * the others exactly as written.
     */
    @SerializedName(value = "freq/home")
    public List<Integer> frequentHome = null;
    @SerializedName(value = "freq/work")
    public List<Integer> frequentWork = null;
    @SerializedName(value = "freq/gym")
    public List<Integer> frequentGym = null;
    @SerializedName(value = "freq/unknown")
    public List<Integer> frequentUnknown = null;

    /**
     * Prints inTransit last, in a different order from the fields' declaration.
     */
    @Override
    public String toString() {
        return "WeekDay{" +
                "frequentHome=" + frequentHome +
                ", frequentWork=" + frequentWork +
                ", frequentGym=" + frequentGym +
                ", frequentUnknown=" + frequentUnknown +
                ", inTransit=" + inTransit +
                '}';
    }
}
