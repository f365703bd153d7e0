package com.norrilor.serendipity.internal.storage.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An event on the way between two places (activity, connectivity or geofence change), kept until
 * the journey it belongs to is built.
 */
public class JourneyEvent implements Serializable {
    private static final long serialVersionUID = 3357290185128734410L;

    @SerializedName("type")
    private final String type;
    @SerializedName("subtype")
    private final String subtype;
    @SerializedName("direction")
    private final String direction;
    @SerializedName("poi_id")
    private final String poi_id;
    @SerializedName("geohash")
    private final String geohash;
    @SerializedName("timestamp")
    private final long timestamp;
    @SerializedName("offset")
    private final long offset;

    public JourneyEvent(String type, String subtype, String direction, String poiId, String geohash, long timestamp, long offset) {
        this.type = type;
        this.subtype = subtype;
        this.direction = direction;
        this.poi_id = poiId;
        this.geohash = geohash;
        this.timestamp = timestamp;
        this.offset = offset;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getDirection() {
        return direction;
    }

    public String getPoi_id() {
        return poi_id;
    }

    public String getGeohash() {
        return geohash;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "JourneyEvent{" + type + "/" + subtype + "/" + direction + ", poi_id=" + poi_id + ", timestamp=" + timestamp + '}';
    }
}
