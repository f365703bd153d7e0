/*
 * Computes the great-circle distance in metres between two points with the haversine formula on a
 * sphere of radius 6371 km. It can also combine that distance with the difference of two offsets,
 * taken as a right-angle leg.
 */
package geofence;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;

public class GeoDistanceCalculator {
    public static final String[] LABELS = new String[] { "tube" };

    public double distanceBetween(LatLng from, LatLng to) {
        return this.distanceWithOffset(from, to, 0.0D, 0.0D);
    }

    public double distanceWithOffset(LatLng from, LatLng to, double offsetFrom, double offsetTo) {
        double latitude = Math.toRadians(to.latitude - from.latitude);
        double longitude = Math.toRadians(to.longitude - from.longitude);
        double sinLat = Math.sin(latitude / 2.0D);
        double sinLng = Math.sin(longitude / 2.0D);
        double a = sinLat * sinLat + Math.cos(Math.toRadians(from.latitude)) * Math.cos(Math.toRadians(to.latitude)) * sinLng * sinLng;
        double c = Math.atan2(Math.sqrt(a), Math.sqrt(1.0D - a)) * 2.0D;
        double earthRadius = 6371.0D;
        // Kilometres times 1000 gives metres.
        double d = earthRadius * c * 1000.0D;
        // The offset difference acts as a second leg: a surface distance of 300 m with offsets 40
        // and 0 gives sqrt(300²+40²), about 302.7 m. With both offsets zero, the result is the
        // surface distance itself.
        return Math.sqrt(Math.pow(d, 2.0D) + Math.pow(offsetFrom - offsetTo, 2.0D));
    }
}
