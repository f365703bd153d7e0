package app.collection;

/**
 * Process-wide state of the location collection.
 */
public class DataCollector {

    /**
     * Cleared when the location updates are removed, e.g. after the user's data is deleted.
     */
    public static volatile boolean locationUpdatesActive;

    public static void setLocationUpdatesActive(boolean active) {
        locationUpdatesActive = active;
    }
}
