package app.geo.projection;

/**
 * Converts a geolocated pair of latitude and longitude in degrees into
 * 2D [x, y] values measured in meters.
 *
 * Longitude is scaled by cos(30°) times the earth radius, and the sine of
 * latitude is scaled by the earth radius divided by cos(30°).
 */

public class GeoProjection {

    // Earth radius in meters
    private static final double earthRadius = 6371228.0;

    // Cosine of 30 degrees
    public static final double cos30Deg = Math.cos(Math.toRadians(30));
    /**
     * Because xScale and yScale are divided and multiplied by the same cosine, their product
     * equals earthRadius squared.
     */
    public static final double xScale = cos30Deg * earthRadius;
    public static final double yScale = earthRadius / cos30Deg;

    /**
     * Project latitude to the y axis.
     */
    public double latToY(double lat) {
        // y grows with the sine of latitude. It is 0 at the equator and reaches about ±7.36e6 m at
        // the poles.
        return yScale * (Math.sin(Math.toRadians(lat)));
    }

    /**
     * Project longitude to the x axis
     */
    public double lonToX(double lon) {
        // x is linear in longitude. For example, 1° gives about 96,300 m.
        return xScale * Math.toRadians(lon);
    }
}
