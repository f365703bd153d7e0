/*
 * Tallies analytics events for one day: the day of the year is fixed at construction, while every
 * counter is a public, mutable int that starts at zero and is changed directly by callers.
 */
package app.analytics.container;

public class ContainerAnalyticsCount {

    public final int dayOfTheYear;

    /**
     * The class does no locking or bounds checks, so concurrent updates need outside coordination,
     * and a counter incremented past Integer.MAX_VALUE wraps to negative.
     */
    public int configCount,
               poiCount,
               authFailCount,
               decimationCount,
               scheduleFailed,
               connectivityScheduleFailed,
               activityScheduleFailed,
               deviceScheduleFailed,
               locationCount,
               activityCount,
               geofenceCount,
               profileCount;

    /**
     * Only the day is set here, so a new instance for another day starts every counter again from
     * zero.
     */
    public ContainerAnalyticsCount(final int dayOfTheYear) {
        this.dayOfTheYear = dayOfTheYear;
    }

    @Override
    public String toString() {
        return "ContainerAnalyticsCount{" +
                "dayOfTheYear=" + dayOfTheYear +
                ", configCount=" + configCount +
                ", poiCount=" + poiCount +
                ", authFailCount=" + authFailCount +
                ", decimationCount=" + decimationCount +
                ", scheduleFailed=" + scheduleFailed +
                ", connectivityScheduleFailed=" + connectivityScheduleFailed +
                ", activityScheduleFailed=" + activityScheduleFailed +
                ", deviceScheduleFailed=" + deviceScheduleFailed +
                ", locationCount=" + locationCount +
                ", activityCount=" + activityCount +
                ", geofenceCount=" + geofenceCount +
                ", profileCount=" + profileCount +
                '}';
    }
}
