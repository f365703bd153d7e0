package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The profiles and client POI sets a profile depends on, and whether it is shared with the app as
 * ad metadata.
 */
public class ProfileAnnotations implements Serializable {
    private static final long serialVersionUID = -1103447146003371745L;

    @SerializedName("profile_dependencies")
    public List<String> profileDependencies = new ArrayList<>();

    @SerializedName("poi_dependencies")
    public List<String> profilePoiDependencies = new ArrayList<>();

    @SerializedName("external")
    public boolean external;

    public List<String> getProfileDependencies() {
        return profileDependencies;
    }

    public List<String> getProfilePoiDependencies() {
        return profilePoiDependencies;
    }

    public boolean isExternal() {
        return external;
    }
}
