/*
 * Holds three double values, for video, audio and text, read by Gson from keys of the same names;
 * a missing key leaves 0.0, and nothing changes them afterwards.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MediaFormatPreference implements Serializable {

    private static final long serialVersionUID = -4698316719285702154L;
    @SerializedName(value = "video")
    private double video;
    @SerializedName(value = "audio")
    private double audio;
    @SerializedName(value = "text")
    private double text;

    public double getAudio() {
        return audio;
    }

    public double getText() {
        return text;
    }

    public double getVideo() {
        return video;
    }
}
