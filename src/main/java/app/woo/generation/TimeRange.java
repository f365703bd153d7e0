/*
 * Holds a mutable start and end pair; toString truncates both to long and formats them as
 * milliseconds.
 */
package app.woo.generation;

import app.common.SdkDateUtils;

public class TimeRange {
    public double start;
    public double end;

    public TimeRange(double start, double end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return "Range{" + "start=" + SdkDateUtils.formatMillis((long) start) + ", end=" + SdkDateUtils.formatMillis((long) end) + '}';
    }
}
