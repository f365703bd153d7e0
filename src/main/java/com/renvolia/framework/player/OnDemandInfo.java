package com.renvolia.framework.player;

/**
 * The last known position and duration, in milliseconds, of an on-demand item.
 */
public class OnDemandInfo {

    public int position;
    public int duration;

    public OnDemandInfo(int position, int duration) {
        this.position = position;
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "OnDemandInfo{position=" + position + ", duration=" + duration + "}";
    }
}
