package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Shows the action at one absolute time, "yyyy-MM-dd'T'HH:mm:ss" in UTC.
 */
public class CvcqlCalendarAction implements Serializable {
    private static final long serialVersionUID = -7436702195734508118L;

    @SerializedName("absolute")
    public String absolute;

    public String getAbsolute() {
        return absolute;
    }

    @Override
    public String toString() {
        return "CvcqlCalendarAction{" + "absolute='" + absolute + '\'' + '}';
    }
}
