package com.norrilor.serendipity.internal.modules.poi.model;

/**
 * A public point of interest as the POI store keeps it: its id, its geohash and when a geofence
 * last used it.
 */
public class ContainerPOI {

    private final String poiId;
    private final String geohash;
    private final long lastUsed;

    public ContainerPOI(String poiId, String geohash, long lastUsed) {
        this.poiId = poiId;
        this.geohash = geohash;
        this.lastUsed = lastUsed;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getGeohash() {
        return geohash;
    }

    public long getLastUsed() {
        return lastUsed;
    }
}
