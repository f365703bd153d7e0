/*
 * Wraps one integer, read from the JSON key bootstrap_schedule_duration into a camel-case field
 * that stays 0 when the key is absent; toString prints it unquoted.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NativeConfig implements Serializable {

    private static final long serialVersionUID = -5905995406242432342L;
    @SerializedName(value = "bootstrap_schedule_duration")
    private int bootstrapScheduleDuration;

    public int getBootstrapScheduleDuration() {
        return bootstrapScheduleDuration;
    }

    @Override
    public String toString() {
        return "NativeConfig{" +
                "bootstrapScheduleDuration=" + bootstrapScheduleDuration +
                '}';
    }
}
