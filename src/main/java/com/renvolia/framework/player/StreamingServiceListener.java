package com.renvolia.framework.player;

/**
 * Live player callbacks: state, error, now-playing metadata and the time the buffer took to fill.
 */
public interface StreamingServiceListener extends AudioServiceListener {

    void setMetadata(String metadata);

    void setTimeToFillBuffer(long timeToFillBuffer);
}
