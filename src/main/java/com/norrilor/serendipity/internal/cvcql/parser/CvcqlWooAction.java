/*
 * Carries values read from JSON: a start_or_end string, a display date string, integer offset and
 * index, and a list of ranges. It has no logic; Gson or the setters fill the fields, which are
 * also public.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CvcqlWooAction implements Serializable {

    private static final long serialVersionUID = -5573257686595407427L;

    @SerializedName("start_or_end")
    public String startEnd;

    @SerializedName("display_date")
    public String displayDate;

    @SerializedName("offset")
    public int offset;

    @SerializedName("index")
    public int index;

    /**
     * Starts as an empty list so a missing ranges key can be iterated without a null check. An
     * explicit JSON null replaces it with null.
     */
    @SerializedName("ranges")
    public List<CvcqlRange> ranges = new ArrayList<>();

    public String getDisplayDate() {
        return displayDate;
    }

    public int getIndex() {
        return index;
    }

    public int getOffset() {
        return offset;
    }

    public List<CvcqlRange> getRanges() {
        return ranges;
    }

    public String getStartEnd() {
        return startEnd;
    }

    public void setDisplayDate(String displayDate) {
        this.displayDate = displayDate;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setRanges(List<CvcqlRange> ranges) {
        this.ranges = ranges;
    }

    public void setStartEnd(String startEnd) {
        this.startEnd = startEnd;
    }
}
