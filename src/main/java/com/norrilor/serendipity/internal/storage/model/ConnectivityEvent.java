/*
 * Extends Event with a direction and an ssid, orders events by the inherited timestamp, and
 * renders each event as one comma-separated log line. The ssid is final and has no setter, while
 * direction can be changed after construction.
 */
package com.norrilor.serendipity.internal.storage.model;

import app.common.SdkDateUtils;

public class ConnectivityEvent extends Event implements Comparable<ConnectivityEvent> {

    private static final long serialVersionUID = -2826720400128226914L;

    public ConnectivityEvent(String type, String subtype, String direction, String ssid, long timestamp, long offset) {
        super(type, subtype, timestamp, offset);
        this.direction = direction;
        this.ssid = ssid;
    }

    /**
     * Long.compare orders by timestamp without the overflow a subtraction could cause. Two events
     * at the same time compare as 0 even when their ssid differs.
     */
    public int compareTo(ConnectivityEvent b) {
        return Long.compare(this.getTimestamp(), b.getTimestamp());
    }

    public String getDirection() {
        return direction;
    }

    public String getSsid() {
        return ssid;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    @Override
    public String toString()
    {
        // The ssid is appended after ", " unchanged, so a null ssid prints as null, while a null
        // direction, type or subtype throws NullPointerException.
        return SdkDateUtils.formatDateTimeWithOffset(getTimestamp(), getOffset()) + ","
                + getSubtype() +","+getType().toLowerCase()+" "+
                getSubtype().toLowerCase() + "/" + direction.toLowerCase() +
                ", "+ssid;
    }


    private String direction;
    private final String ssid;
}
