package com.norrilor.serendipity.internal.lifecycle.woo;

/**
 * A window of opportunity: a daily time span, start and end in seconds of the day.
 */
public class Woo {

    private final int start;
    private final int end;

    public Woo(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
