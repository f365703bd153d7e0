/*
 * Immutable holder for one analytics entry: an id, its serialised content as a string, a timestamp
 * and an offset, all set once in the constructor, with toString rendering every field.
 */
package app.analytics.container;

public class ContainerAnalytics {

    public final String analyticsId;
    public final String serialised;
    public final long timestamp;
    public final long offset;

    public ContainerAnalytics(final String analyticsId,
                              final String serialised,
                              final long timestamp,
                              final long offset) {
        this.analyticsId = analyticsId;
        this.serialised = serialised;
        this.timestamp = timestamp;
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "ContainerAnalytics{" +
                "analyticsId='" + analyticsId + '\'' +
                ", serialised='" + serialised + '\'' +
                ", timestamp=" + timestamp +
                ", offset=" + offset +
                '}';
    }
}
