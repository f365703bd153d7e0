package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Name, versions, id, refresh period (days) and expiry day of a profile, with its annotations.
 */
public class CvcqlMetadata implements Serializable {
    private static final long serialVersionUID = 8094514263540187719L;

    @SerializedName("name")
    public String name;

    @SerializedName("cvcql_version")
    public String cvcqlVersion;

    @SerializedName("profile_version")
    public int profileVersion;

    @SerializedName("profile_id")
    public String profileId;

    @SerializedName("update_every")
    public long updateEvery;

    @SerializedName("expires")
    public String expires;

    @SerializedName("annotations")
    public ProfileAnnotations annotations;

    public String getName() {
        return name;
    }

    public String getCvcqlVersion() {
        return cvcqlVersion;
    }

    public int getProfileVersion() {
        return profileVersion;
    }

    public String getProfileId() {
        return profileId;
    }

    public long getUpdateEvery() {
        return updateEvery;
    }

    public String getExpires() {
        return expires;
    }

    public ProfileAnnotations getAnnotations() {
        return annotations;
    }

    @Override
    public String toString() {
        return "CvcqlMetadata{" + "name='" + name + '\'' + ", profileId='" + profileId + '\'' +
                ", profileVersion=" + profileVersion + ", expires='" + expires + '\'' + '}';
    }
}
