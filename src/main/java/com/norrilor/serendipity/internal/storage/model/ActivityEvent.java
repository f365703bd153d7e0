/*
 * Extends Event with a direction string, orders events by the inherited timestamp and renders each
 * event as one comma-separated line.
 */
package com.norrilor.serendipity.internal.storage.model;

import app.common.SdkDateUtils;

public class ActivityEvent extends Event implements Comparable<ActivityEvent> {

    private static final long serialVersionUID = -1671712619946041184L;

    public ActivityEvent(String type, String subtype, String direction, long timestamp, long offset) {
        super(type, subtype, timestamp, offset);
        this.direction = direction;
    }

    /**
     * Long.compare avoids the overflow that subtracting two longs could hit. Equal timestamps
     * return 0 whatever the direction.
     */
    public int compareTo(ActivityEvent b) {
        return Long.compare(this.getTimestamp(), b.getTimestamp());
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    @Override
    public String toString() {
        // With type "ACTIVITY", subtype "WALK" and direction "START", this gives the formatted
        // time followed by ",WALK,activity walk/start". A null type, subtype or direction throws
        // NullPointerException.
        return SdkDateUtils.formatDateTimeWithOffset(getTimestamp(), getOffset()) + ","
                + getSubtype() +","+getType().toLowerCase()+" "+
                getSubtype().toLowerCase()+"/"+direction.toLowerCase();
    }

    private String direction;

}
