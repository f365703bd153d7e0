package app.common;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;

/**
 * Geohash encoding, and the web-map tile (with its quadkey) that holds a position at a zoom level.
 */
public class GeoHash {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    /** The five bit masks of a geohash character, high bit first. */
    public static final int[] BITS = {16, 8, 4, 2, 1};

    public static String encode(double latitude, double longitude, int precision) {
        double[] latInterval = {-90.0D, 90.0D};
        double[] lngInterval = {-180.0D, 180.0D};
        StringBuilder geohash = new StringBuilder();
        boolean isEven = true;
        int bit = 0;
        int ch = 0;
        while (geohash.length() < precision) {
            double[] interval = isEven ? lngInterval : latInterval;
            double value = isEven ? longitude : latitude;
            double mid = (interval[0] + interval[1]) / 2.0D;
            if (value > mid) {
                ch |= BITS[bit];
                interval[0] = mid;
            } else {
                interval[1] = mid;
            }
            isEven = !isEven;
            if (bit < 4) {
                bit++;
            } else {
                geohash.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return geohash.toString();
    }

    /** Halves the interval towards the side that the masked bit of the character picks. */
    public static void refineInterval(double[] interval, int cd, int mask) {
        if ((cd & mask) != 0) {
            interval[0] = (interval[0] + interval[1]) / 2.0D;
        } else {
            interval[1] = (interval[0] + interval[1]) / 2.0D;
        }
    }

    public static Tile latLngToTile(LatLng latLng, int zoom) {
        double latitude = Math.max(-85.05112878D, Math.min(85.05112878D, latLng.getLatitude()));
        double sinLatitude = Math.sin(Math.toRadians(latitude));
        long size = 1L << zoom;
        double x = (latLng.getLongitude() + 180.0D) / 360.0D;
        double y = 0.5D - Math.log((1.0D + sinLatitude) / (1.0D - sinLatitude)) / (4.0D * Math.PI);
        int tileX = (int) Math.min(size - 1, Math.max(0, Math.floor(x * size)));
        int tileY = (int) Math.min(size - 1, Math.max(0, Math.floor(y * size)));
        return new Tile(tileX, tileY, zoom);
    }

    public static class Tile {

        public final int x;
        public final int y;
        public final int zoom;

        public Tile(int x, int y, int zoom) {
            this.x = x;
            this.y = y;
            this.zoom = zoom;
        }

        /** One digit 0-3 per zoom level, coarsest first. */
        public String getQuadKey() {
            StringBuilder quadKey = new StringBuilder();
            for (int i = zoom; i > 0; i--) {
                int mask = 1 << (i - 1);
                quadKey.append(((x & mask) != 0 ? 1 : 0) + ((y & mask) != 0 ? 2 : 0));
            }
            return quadKey.toString();
        }

        public String getQuadTree() {
            return getQuadKey();
        }
    }
}
