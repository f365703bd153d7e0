package geofence;

/**
 * Limits for geofence registration, used by GeofenceManager.
 */
public class GeofenceSupport {

    /**
     * Maximum number of geofences registered per update.
     */
    final static int LIMIT_GEOFENCES = 40;

    /**
     * Request count above which the registered geofences are removed before adding new ones.
     */
    final static int LIMIT_REQUEST_COUNT = 85;

    /**
     * Specifies the size of the geofence which will be created, in meters.
     */
    final static float GEOFENCE_RADIUS = 150.0f;

}
