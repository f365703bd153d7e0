/*
 * Pairs an integer slot_duration with a nested Persona, both public fields that Gson fills from
 * JSON; slotDuration defaults to 0 and persona to null when absent.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PersonalConfig implements Serializable {

    private static final long serialVersionUID = 7504107919848021644L;
    @SerializedName(value = "slot_duration")
    public int slotDuration;
    @SerializedName(value = "persona")
    public Persona persona;

    @Override
    public String toString() {
        return "PersonalConfig{" +
                "slotDuration=" + slotDuration +
                ", persona=" + persona +
                '}';
    }
}
