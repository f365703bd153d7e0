package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Shows the action when the user leaves ("outbound") or reaches a place: "home", "work" or a
 * client POI set.
 */
public class CvcqlJourneyAction implements Serializable {
    private static final long serialVersionUID = 1582406364937045530L;

    @SerializedName("set_id")
    public String setId;

    @SerializedName("direction")
    public String direction;

    public String getSetId() {
        return setId;
    }

    public String getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return "CvcqlJourneyAction{" + "setId='" + setId + '\'' + ", direction='" + direction + '\'' + '}';
    }
}
