package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A span of the day, start and end in seconds of the day.
 */
public class CvcqlRange implements Serializable {
    private static final long serialVersionUID = -3385412262470117207L;

    @SerializedName("start")
    public int start;

    @SerializedName("end")
    public int end;

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
