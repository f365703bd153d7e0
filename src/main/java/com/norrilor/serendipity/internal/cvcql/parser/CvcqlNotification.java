package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * What a pushed action shows, and exactly one of the ways to time it: a calendar time, a journey
 * or a window of opportunity.
 */
public class CvcqlNotification implements Serializable {
    private static final long serialVersionUID = 6618127935710248861L;

    @SerializedName("payload")
    public CvcqlPayload payload;

    @SerializedName("calendar_action")
    public CvcqlCalendarAction calendarAction;

    @SerializedName("journey_action")
    public CvcqlJourneyAction journeyAction;

    @SerializedName("woo_action")
    public CvcqlWooAction wooAction;

    public CvcqlPayload getPayload() {
        return payload;
    }

    public boolean isCalendarAction() {
        return calendarAction != null;
    }

    public boolean isJourneyAction() {
        return journeyAction != null;
    }

    public boolean isWooAction() {
        return wooAction != null;
    }

    public CvcqlCalendarAction getCalendarAction() {
        return calendarAction;
    }

    public CvcqlJourneyAction getJourneyAction() {
        return journeyAction;
    }

    public CvcqlWooAction getWooAction() {
        return wooAction;
    }

    @Override
    public String toString() {
        return "CvcqlNotification{" +
                "payload=" + payload +
                ", calendarAction=" + calendarAction +
                ", journeyAction=" + journeyAction +
                ", wooAction=" + wooAction +
                '}';
    }
}
