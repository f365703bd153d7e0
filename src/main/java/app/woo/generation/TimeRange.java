package app.woo.generation;

import app.common.DateUtils2;

/**
 * Start and end are mutable and may be any unit; toString renders them as millisecond times.
 */
public class TimeRange {
    public double start;
    public double end;

    public TimeRange(double start, double end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return "Range{" + "start=" + DateUtils2.formatMillis((long) start) + ", end=" + DateUtils2.formatMillis((long) end) + '}';
    }
}
