/*
 * Holds one haunt: a time span (start, end, duration, day of year) tagged with a
 * HauntManager.HauntType, plus coordinates that are set after construction. The constructor fills
 * only the time fields and the type, so y_latitude, x_longitude and latLng stay at 0.0, 0.0 and
 * null until their setters run. Gson takes JSON keys from the SerializedName strings, so a Java
 * field can be renamed without touching stored JSON, but changing an annotation string changes the
 * key. Instances sort by start time through compareTo.
 */
package com.norrilor.serendipity.internal.lifecycle.haunt.model;

import app.common.SdkDateUtils;

import com.norrilor.serendipity.internal.lifecycle.haunt.HauntManager;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class Haunt implements Serializable, Comparable<Haunt>
{
    private static final long serialVersionUID = -3317845275127793903L;

    @SerializedName( "startTime" )
    private long startTime;
    @SerializedName( "endTime" )
    private long endTime;
    @SerializedName( "duration" )
    private long duration;
    @SerializedName( "dayOfYear" )
    private int dayOfYear;
    /**
     * A plain coordinate pair kept beside latLng; this class does nothing to keep the two in step,
     * and each has its own setter.
     */
    @SerializedName( "y_latitude" )
    private double y_latitude;
    @SerializedName( "x_longitude" )
    private double x_longitude;
    @SerializedName( "latLng" )
    private LatLng latLng;
    @SerializedName( "hauntType" )
    private HauntManager.HauntType hauntType;

    public Haunt() {
    }

    public Haunt(long startTime, long endTime, long duration, int dayOfYear, HauntManager.HauntType hauntType) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.dayOfYear = dayOfYear;
        this.hauntType = hauntType;
    }

    /**
     * Orders by startTime alone, ascending; two haunts with the same start compare as 0 whatever
     * their other fields hold, and Long.compare gives the right sign across the whole long range
     * where a subtraction could overflow.
     */
    @Override
    public int compareTo(Haunt compareTagHistogram) {
        return Long.compare(this.startTime, compareTagHistogram.startTime);
    }

    public int getDayOfYear() {
        return dayOfYear;
    }

    public long getDuration() {
        return duration;
    }

    public long getEndTime() {
        return endTime;
    }

    public HauntManager.HauntType getHauntType() {
        return hauntType;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public long getStartTime() {
        return startTime;
    }

    public double getX_longitude() {
        return x_longitude;
    }

    public double getY_latitude() {
        return y_latitude;
    }

    public void setHauntType(HauntManager.HauntType hauntType) {
        this.hauntType = hauntType;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public void setX_longitude(double x_longitude) {
        this.x_longitude = x_longitude;
    }

    public void setY_latitude(double y_latitude) {
        this.y_latitude = y_latitude;
    }

    /**
     * Duration is shown in whole minutes, and TimeUnit truncates, so 150000 ms prints as 2;
     * hauntType and latLng are not part of the text.
     */
    @Override
    public String toString() {
        return "TagHistogram{" +
            "startTime=" + SdkDateUtils.formatMillis(startTime) +
            ", endTime=" + SdkDateUtils.formatMillis(endTime) +
            ", duration mins=" + TimeUnit.MILLISECONDS.toMinutes(this.duration) +
            ", dayOfYear=" + dayOfYear +
            ", y_latitude=" + y_latitude +
            ", x_longitude=" + x_longitude +
            '}';
    }
}
