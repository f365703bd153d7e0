/*
 * Extends Event with the details of a geofence crossing: a direction, a geofence id, a geohash,
 * and speed, heading and altitude values. Every added field has a getter and a setter, and events
 * sort by the inherited timestamp. toString picks an enter or an exit label from the direction.
 */
package com.norrilor.serendipity.internal.storage.model;

import app.common.SdkDateUtils;

public class GeofenceEvent extends Event implements Comparable<GeofenceEvent> {


    private static final long serialVersionUID = 5705908439517183718L;

    public GeofenceEvent(String type, String subtype, String direction, String geofence_id, String geohash,
                         double speed, double heading, double altitude, long timestamp, long offset) {
        super(type, subtype, timestamp, offset);
        this.direction = direction;
        this.geofence_id = geofence_id;
        this.geohash = geohash;
        this.speed = speed;
        this.heading = heading;
        this.altitude = altitude;

    }

    /**
     * Long.compare gives the sign of this timestamp minus the other without overflow. For example,
     * 100 against 200 gives a negative result, and equal timestamps give 0.
     */
    public int compareTo(GeofenceEvent b) {
        return Long.compare(this.getTimestamp(), b.getTimestamp());
    }

    public double getAltitude() {
        return altitude;
    }

    public String getDirection() {
        return direction;
    }

    public String getGeofence_id() {
        return geofence_id;
    }

    public String getGeohash() {
        return geohash;
    }

    public double getHeading() {
        return heading;
    }

    public double getSpeed() {
        return speed;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setGeofence_id(String geofence_id) {
        this.geofence_id = geofence_id;
    }

    public void setGeohash(String geohash) {
        this.geohash = geohash;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    @Override
    public String toString()
    {
        // Only the exact lower-case string "entry" gives geo_enter. "ENTRY", "exit" or any other
        // value falls through to geo_exit, and a null direction throws NullPointerException here.
        // Neither line shows speed, heading or altitude.
        if (getDirection().equals("entry")) {
            return SdkDateUtils.formatDateTimeWithOffset(getTimestamp(), getOffset()) + ", geo_enter: " +
                    getGeofence_id()+" "+getGeohash();
        } else {
            return SdkDateUtils.formatDateTimeWithOffset(getTimestamp(), getOffset()) + ", geo_exit: " +
                    getGeofence_id()+" "+getGeohash();
        }
    }

    private String direction;
    private String geofence_id;
    private String geohash;
    private double speed;
    private double heading;
    private double altitude;
}
