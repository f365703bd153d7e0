package com.bratebex.listen.model;

/**
 * Progress of the live stream, as the now playing screen shows it.
 */
public class StreamProgressManager {

    /**
     * Where the listener is in the programme on air, and how long it lasts, in milliseconds.
     */
    public static class Progress {
        public final long positionMs;
        public final long durationMs;

        public Progress(long positionMs, long durationMs) {
            this.positionMs = positionMs;
            this.durationMs = durationMs;
        }
    }
}
