package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Client POI sets, and the kinds of frequent-location cluster ("vanilla", "proto") to look in.
 */
public class CvcqlLocation implements Serializable {
    private static final long serialVersionUID = 2317596089254140366L;

    @SerializedName("pois")
    public List<String> pois;

    @SerializedName("cluster_types")
    public List<String> clusterTypes;

    public List<String> getPois() {
        return pois;
    }

    public List<String> getClusterTypes() {
        return clusterTypes;
    }

    @Override
    public String toString() {
        return "CvcqlLocation{" + "pois=" + pois + ", clusterTypes=" + clusterTypes + '}';
    }
}
