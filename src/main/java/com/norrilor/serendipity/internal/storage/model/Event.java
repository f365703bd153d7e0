package com.norrilor.serendipity.internal.storage.model;

import java.io.Serializable;

/**
 * What every stored event has: a type and subtype ("connectivity"/"wifi", "activity"/"walking",
 * ...), when it happened and the zone offset then.
 */
public abstract class Event implements Serializable {
    private static final long serialVersionUID = -4216940337461723805L;

    private final String type;
    private final String subtype;
    private final long timestamp;
    private final long offset;

    public Event(String type, String subtype, long timestamp, long offset) {
        this.type = type;
        this.subtype = subtype;
        this.timestamp = timestamp;
        this.offset = offset;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getOffset() {
        return offset;
    }
}
