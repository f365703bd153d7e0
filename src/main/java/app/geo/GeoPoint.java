package app.geo;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;

/**
 * A point of interest with its distance from the user; sorts nearest first.
 */
public class GeoPoint implements Comparable<GeoPoint> {

    public final LatLng latLng;
    public final String poiId;
    public final String geohash;
    public final double distance;
    public final String[] labels;

    public GeoPoint(LatLng latLng, String poiId, String geohash, double distance, String[] labels) {
        this.latLng = latLng;
        this.poiId = poiId;
        this.geohash = geohash;
        this.distance = distance;
        this.labels = labels;
    }

    @Override
    public int compareTo(GeoPoint other) {
        return Double.compare(distance, other.distance);
    }
}
