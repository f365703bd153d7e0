package app.journey.model;

import com.norrilor.serendipity.internal.storage.model.JourneyEvent;

import java.util.List;

/**
 * The journey events read for one visited cluster, with the tallies taken while reading them.
 */
public class JourneyEventBatch {

    public final List<JourneyEvent> events;
    public final boolean complete;
    public final long firstTimestamp;
    public final int activityCount;
    public final int placeCount;
    public final long lastTimestamp;
    public final int connectivityCount;

    public JourneyEventBatch(List<JourneyEvent> events, boolean complete, long firstTimestamp, int activityCount,
                             int placeCount, long lastTimestamp, int connectivityCount) {
        this.events = events;
        this.complete = complete;
        this.firstTimestamp = firstTimestamp;
        this.activityCount = activityCount;
        this.placeCount = placeCount;
        this.lastTimestamp = lastTimestamp;
        this.connectivityCount = connectivityCount;
    }
}
