package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Condition: the user has visited one of the locations.
 */
public class CvcqlHasVisited implements Serializable {
    private static final long serialVersionUID = -4447213540979216905L;

    @SerializedName("locations")
    public CvcqlLocation locations;

    public CvcqlLocation getLocations() {
        return locations;
    }

    @Override
    public String toString() {
        return "CvcqlHasVisited{" + "locations=" + locations + '}';
    }
}
