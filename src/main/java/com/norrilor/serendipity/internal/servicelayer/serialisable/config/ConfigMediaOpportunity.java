/*
 * Describes one media opportunity with deliver, start and end times plus the accepted media names;
 * Gson reads these from JSON as elements of MediaConfig's list.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Has no toString override, so it prints as class name and hash code.
 */
public class ConfigMediaOpportunity implements Serializable {

    private static final long serialVersionUID = 2464882291175136858L;
    @SerializedName(value = "t_deliver")
    private int t_deliver;
    @SerializedName(value = "t_start")
    private int t_start;
    @SerializedName(value = "t_end")
    private int t_end;
    /**
     * Has a getter but no setter, unlike the three times, which callers may overwrite after
     * loading.
     */
    @SerializedName(value = "accepted_media")
    private List<String> accepted_media;

    public List<String> getAccepted_media() {
        return accepted_media;
    }

    public int getT_deliver() {
        return t_deliver;
    }

    public int getT_end() {
        return t_end;
    }

    public int getT_start() {
        return t_start;
    }


    public void setT_deliver(int t_deliver) {
        this.t_deliver = t_deliver;
    }

    public void setT_end(int t_end) {
        this.t_end = t_end;
    }

    public void setT_start(int t_start) {
        this.t_start = t_start;
    }
}
