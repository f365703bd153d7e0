package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A pushed action for the members of one profile: its id, versions, expiry day and notification.
 */
public class CvcqlProfileAction implements Serializable {
    private static final long serialVersionUID = -2201587624350281432L;

    @SerializedName("profile_name")
    public String profileName;

    @SerializedName("cvcql_version")
    public String cvcqlVersion;

    @SerializedName("min_profile_version")
    public int minProfileVersion;

    @SerializedName("action_version")
    public int actionVersion;

    @SerializedName("action_id")
    public String actionId;

    @SerializedName("expires")
    public String expires;

    @SerializedName("notification")
    public CvcqlNotification cvcqlNotification;

    public String getProfileName() {
        return profileName;
    }

    public String getCvcqlVersion() {
        return cvcqlVersion;
    }

    public int getMinProfileVersion() {
        return minProfileVersion;
    }

    public int getActionVersion() {
        return actionVersion;
    }

    public String getActionId() {
        return actionId;
    }

    public String getExpires() {
        return expires;
    }

    public CvcqlNotification getCvcqlNotification() {
        return cvcqlNotification;
    }

    @Override
    public String toString() {
        return "CvcqlProfileAction{" +
                "profileName='" + profileName + '\'' +
                ", cvcqlVersion='" + cvcqlVersion + '\'' +
                ", actionId='" + actionId + '\'' +
                ", expires='" + expires + '\'' +
                ", cvcqlNotification=" + cvcqlNotification +
                '}';
    }
}
