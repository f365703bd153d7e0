/*
 * Holds three integer history settings, for journey, activity and connectivity, read by Gson from
 * JSON keys of the same names and exposed only through getters.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HistoryConfig implements Serializable {

    private static final long serialVersionUID = -6418500684682230158L;
    @SerializedName(value = "journey")
    private int journey;
    /**
     * An absent key leaves its field at 0, which toString prints quoted, as in activity='0'.
     */
    @SerializedName(value = "activity")
    private int activity;
    @SerializedName(value = "connectivity")
    private int connectivity;

    public int getActivity() {
        return activity;
    }

    public int getConnectivity() {
        return connectivity;
    }

    public int getJourney() {
        return journey;
    }

    @Override
    public String toString() {
        return "HistoryConfig{" +
                "journey='" + journey + '\'' +
                ", activity='" + activity + '\'' +
                ", connectivity='" + connectivity + '\'' +
                '}';
    }
}
