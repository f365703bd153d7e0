/*
 * Carries version, revision, heartbeat and security-token values that Gson maps from the JSON keys
 * named on each field. There are no setters, so only deserialization, by Gson reflection or Java
 * serialization, sets them after construction.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BasicConfig implements Serializable {

    /**
     * Fixed stream identifier; altering it breaks reading instances serialized before the change.
     */
    private static final long serialVersionUID = 7055026477765760618L;
    @SerializedName(value = "version")
    private int version;
    @SerializedName(value = "revision")
    private int revision;
    /**
     * A key missing from the JSON leaves its field at 0, so callers cannot tell an absent value
     * from an explicit 0.
     */
    @SerializedName(value = "heartbeat_interval")
    private int heartbeat_interval;
    @SerializedName(value = "security_token_expiry")
    private int security_token_expiry;
    @SerializedName(value = "security_token_leeway")
    private int security_token_leeway;

    public int getHeartbeat_interval() {
        return heartbeat_interval;
    }

    public int getRevision() {
        return revision;
    }

    public int getSecurity_token_expiry() {
        return security_token_expiry;
    }

    public int getSecurity_token_leeway() {
        return security_token_leeway;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "BasicConfig{" +
                "version='" + version + '\'' +
                ", revision='" + revision + '\'' +
                ", heartbeat_interval='" + heartbeat_interval + '\'' +
                ", security_token_expiry='" + security_token_expiry + '\'' +
                ", security_token_leeway='" + security_token_leeway + '\'' +
                '}';
    }
}
