/*
 * Gathers media preferences for Gson deserialization: two strings, a length limit, a reading
 * speed, a nested MediaFormatPreference and a list of ConfigMediaOpportunity entries. Gson fills
 * the nested objects from their own annotated fields, and all values here are read through getters
 * only.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MediaConfig implements Serializable {

    private static final long serialVersionUID = 541564741237451672L;
    @SerializedName(value = "dl_type")
    private String dl_type;
    @SerializedName(value = "dl_mood")
    private String dl_mood;
    @SerializedName(value = "max_preference_length")
    private int max_preference_length;
    @SerializedName(value = "text_reading_speed")
    private double text_reading_speed;
    @SerializedName(value = "format_preference")
    private MediaFormatPreference format_preference;
    /**
     * Stored separately from media_opportunities; the class does not compare this count with the
     * list's size.
     */
    @SerializedName(value = "num_opportunities")
    private int num_opportunities;
    /**
     * Null when the key is absent; the getter returns this same list, so changes made through it
     * are visible to every holder.
     */
    @SerializedName(value = "media_opportunities")
    private List<ConfigMediaOpportunity> media_opportunities;

    public String getDl_mood() {
        return dl_mood;
    }

    public String getDl_type() {
        return dl_type;
    }

    public MediaFormatPreference getFormat_preference() {
        return format_preference;
    }

    public int getMax_preference_length() {
        return max_preference_length;
    }

    public List<ConfigMediaOpportunity> getMedia_opportunities() {
        return media_opportunities;
    }

    public int getNum_opportunities() {
        return num_opportunities;
    }

    public double getText_reading_speed() {
        return text_reading_speed;
    }

    @Override
    public String toString() {
        // ConfigMediaOpportunity and MediaFormatPreference have no toString overrides, so they
        // print as class name and hash code rather than field values.
        return "MediaConfig{" +
                "dl_type='" + dl_type + '\'' +
                ", dl_mood='" + dl_mood + '\'' +
                ", max_preference_length='" + max_preference_length + '\'' +
                ", text_reading_speed='" + text_reading_speed + '\'' +
                ", format_preference=" + format_preference +
                ", num_opportunities='" + num_opportunities + '\'' +
                ", media_opportunities=" + media_opportunities +
                '}';
    }
}
