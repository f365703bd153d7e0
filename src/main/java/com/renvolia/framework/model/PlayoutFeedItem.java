package com.renvolia.framework.model;

import org.w3c.dom.Element;

import java.util.Hashtable;

/**
 * Base of the items of a playout or EPG feed: its name, start time and duration (ms) and status
 * ("history", "playing" or "queued"), read from the attributes "name", "time" and "duration" (in
 * seconds since the epoch and seconds) and "status".
 */
public class PlayoutFeedItem {

    public int feedId;
    public String name = "";
    public long time;
    public long duration;
    public String status = "";
    public Hashtable<String, String> customFields = new Hashtable<String, String>();

    public PlayoutFeedItem(int feedId) {
        this.feedId = feedId;
    }

    public void populate(Element n) {
        name = n.getAttribute("name");
        time = seconds(n.getAttribute("time")) * 1000;
        duration = seconds(n.getAttribute("duration")) * 1000;
        status = n.getAttribute("status");
    }

    private static long seconds(String value) {
        try {
            return (long) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void addCustomFields(Hashtable<String, String> fields) {
        if (fields != null) {
            customFields.putAll(fields);
        }
    }
}
