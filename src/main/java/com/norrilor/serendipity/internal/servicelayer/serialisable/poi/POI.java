/*
 * Describes a point of interest read from JSON, holding its type, geohash, poi_id, name and a list
 * of mode strings, with getters only and a toString for logging.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.poi;

import app.network.ApiUtils;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class POI implements Serializable{

    private static final long serialVersionUID = 2682787082859011380L;

    public String getGeohash() {
        return geohash;
    }

    public List<String> getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        String mode_ = "null";
        // When ApiUtils.isNotEmpty accepts the list, TextUtils.join joins its entries with commas,
        // so ["walk","bus"] prints as walk,bus; otherwise the literal text null is printed. Unlike
        // the other fields, mode is printed without quotes.
        if (ApiUtils.isNotEmpty(mode)) {
            mode_ = TextUtils.join(",", mode);
        }
        return "Poi{" +
                "type='" + type + '\'' +
                ", geohash='" + geohash + '\'' +
                ", poiId='" + poiId + '\'' +
                ", mode=" + mode_ +
                ", name='" + name + '\'' +
                '}';
    }

    @SerializedName("type")
    public String type;
    @SerializedName("geohash")
    public String geohash;
    @SerializedName("poi_id")
    public String poiId;
    @SerializedName("mode")
    public List<String> mode = null;
    @SerializedName("name")
    public String name;
}
