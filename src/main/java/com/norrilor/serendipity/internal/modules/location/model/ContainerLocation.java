/*
 * Holds one location fix together with the clustering and comparison results attached to it. The
 * constructor fixes the raw reading (provider, times, coordinates, altitude, speed, bearing, the
 * accuracy values and offset), plus projected y/x coordinates and a starting cluster label,
 * cluster type and point status. Those three clustering fields, the new, visited and accurate
 * flags, and the previous-fix figures can change later through setters. convert rebuilds an
 * android.location.Location from the stored reading, and compareTo orders fixes by alertTime. The
 * SerializedName strings fix the JSON keys Gson uses.
 */
package com.norrilor.serendipity.internal.modules.location.model;

import android.location.Location;
import android.os.Build;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.dbscan.apache.Point;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContainerLocation implements Serializable, Comparable<ContainerLocation>
{
    private static final long serialVersionUID = 7427144941248654307L;

    @SerializedName( "location_id" )
    private final String locationId;
    /**
     * Sort key for compareTo; it is separate from time, which is the fix time that convert copies
     * into the Location.
     */
    @SerializedName( "alertTime" )
    private final long alertTime;
    @SerializedName( "provider" )
    private final String provider;
    @SerializedName( "time" )
    private final long time;
    @SerializedName( "elapsedRealTimeNanos" )
    private final long elapsedRealTimeNanos;
    @SerializedName( "latitude" )
    private final double latitude;
    @SerializedName( "longitude" )
    private final double longitude;

    /**
     * Given to the constructor as its y and x arguments and stored beside latitude and longitude;
     * this class never derives one pair from the other.
     */
    @SerializedName( "y_latitude" )
    private final double y_latitude;
    @SerializedName( "x_longitude" )
    private final double x_longitude;
    /**
     * Not final, unlike the reading fields: clusterLabel, clusterType and pointStatus start from
     * the constructor values and may be replaced later through their setters.
     */
    @SerializedName( "cluster_label" )
    private String clusterLabel;
    @SerializedName( "cluster_type" )
    private Cluster.ClusterType clusterType;
    @SerializedName( "point_status" )
    private Point.PointStatus   pointStatus;

    @SerializedName( "altitude" )
    private final double altitude;
    @SerializedName( "speed" )
    private final float speed;
    @SerializedName( "bearing" )
    private final float bearing;
    /**
     * Passed to Location.setAccuracy by convert, on every API level.
     */
    @SerializedName( "horizontalAccuracyMeters" )
    private final float horizontalAccuracyMeters;
    /**
     * This and the next two accuracy values reach the Location only on API 26 and later; on older
     * devices convert leaves them out.
     */
    @SerializedName( "verticalAccuracyMeters" )
    private final float verticalAccuracyMeters;
    @SerializedName( "speedAccuracyMetersPerSecond" )
    private final float speedAccuracyMetersPerSecond;
    @SerializedName( "bearingAccuracyDegrees" )
    private final float bearingAccuracyDegrees;
    @SerializedName( "offset" )
    private final long offset;

    /**
     * Whether this ContainerLocation is flagged as new
     */
    @SerializedName( "isNewLocation" )
    private boolean isNewLocation;
    /**
     * Defaults to false, as do isNewLocation and isAccurate, until the matching setter is called.
     */
    @SerializedName( "isLocationVisited" )
    private boolean isLocationVisited;

    /**
     * toString shows this flag only when comparedLocation is set; otherwise it prints N/A in its
     * place.
     */
    @SerializedName( "isAccurate" )
    private boolean isAccurate;
    /**
     * Set together with comparedLocationDate through setComparedLocation, and null until that
     * call.
     */
    @SerializedName( "comparedLocation" )
    private LatLng comparedLocation;
    @SerializedName( "comparedLocationDate" )
    private String comparedLocationDate;
    /**
     * The previous-fix distance, speed and time delta default to 0 until their setters run; the
     * class does not compute them itself.
     */
    @SerializedName( "previousLocationDistance" )
    private double previousLocationDistance;
    @SerializedName( "previousLocationSpeed" )
    private double previousLocationSpeed;
    @SerializedName( "previousLocationTimeDelta" )
    private long previousLocationTimeDelta;

    /**
     * The parameter order puts y before x, and they are stored in y_latitude and x_longitude; both
     * are doubles, so the compiler will not catch the two being swapped at a call site.
     */
    public ContainerLocation(String locationId, long alertTime, String provider, long time, long elapsedRealTimeNanos,
                             double latitude, double longitude, double y, double x, String clusterLabel, Cluster.ClusterType clusterType, Point.PointStatus pointStatus,
                             double altitude, float speed, float bearing, float horizontalAccuracyMeters, float verticalAccuracyMeters, float speedAccuracyMetersPerSecond,
                             float bearingAccuracyDegrees, long offset) {
        this.locationId = locationId;
        this.alertTime = alertTime;
        this.provider = provider;
        this.time = time;
        this.elapsedRealTimeNanos = elapsedRealTimeNanos;
        this.latitude = latitude;
        this.longitude = longitude;
        this.x_longitude = x;
        this.y_latitude = y;
        this.clusterLabel = clusterLabel;
        this.clusterType = clusterType;
        this.pointStatus = pointStatus;
        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;
        this.horizontalAccuracyMeters = horizontalAccuracyMeters;
        this.verticalAccuracyMeters = verticalAccuracyMeters;
        this.speedAccuracyMetersPerSecond = speedAccuracyMetersPerSecond;
        this.bearingAccuracyDegrees = bearingAccuracyDegrees;
        this.offset = offset;
    }

    /**
     * Ascending by alertTime; two fixes with equal alertTime compare as 0 even when other fields
     * differ.
     */
    @Override
    public int compareTo(ContainerLocation containerLocation) {
        return Long.compare(this.alertTime, containerLocation.alertTime);
    }

    /**
     * Builds a new Location each call: the provider name is read from the argument, while time,
     * coordinates and every other value are read from this instance.
     */
    public Location convert(ContainerLocation containerLocation) {
        Location location = new Location(containerLocation.getProvider());
        location.setTime(this.time);
        location.setElapsedRealtimeNanos(this.elapsedRealTimeNanos);
        location.setLatitude(this.latitude);
        location.setLongitude(this.longitude);
        location.setAltitude(this.altitude);
        location.setSpeed(this.speed);
        location.setBearing(this.bearing);
        location.setAccuracy(this.horizontalAccuracyMeters);
        // The vertical, speed and bearing accuracy setters exist on Location only from API 26
        // (Android O), so the check keeps older devices from calling them.
        if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ) {
            location.setVerticalAccuracyMeters(this.verticalAccuracyMeters);
            location.setSpeedAccuracyMetersPerSecond(this.speedAccuracyMetersPerSecond);
            location.setBearingAccuracyDegrees(this.bearingAccuracyDegrees);
        }

        return location;
    }

    public long getAlertTime() {
        return alertTime;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getBearing() {
        return bearing;
    }

    public float getBearingAccuracyDegrees() {
        return bearingAccuracyDegrees;
    }

    public String getClusterLabel() {
        return clusterLabel;
    }

    public Cluster.ClusterType getClusterType() {
        return clusterType;
    }

    public LatLng getComparedLocation() {
        return comparedLocation;
    }

    public String getComparedLocationDate() {
        return comparedLocationDate;
    }

    public long getElapsedRealTimeNanos() {
        return elapsedRealTimeNanos;
    }

    public float getHorizontalAccuracyMeters() {
        return horizontalAccuracyMeters;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLocationId() {
        return locationId;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getOffset() {
        return offset;
    }

    public Point.PointStatus getPointStatus() {
        return pointStatus;
    }

    public double getPreviousLocationDistance() {
        return previousLocationDistance;
    }

    public double getPreviousLocationSpeed() {
        return previousLocationSpeed;
    }

    public long getPreviousLocationTimeDelta() {
        return previousLocationTimeDelta;
    }

    public String getProvider() {
        return provider;
    }

    public float getSpeed() {
        return speed;
    }

    public float getSpeedAccuracyMetersPerSecond() {
        return speedAccuracyMetersPerSecond;
    }

    public long getTime() {
        return time;
    }

    public float getVerticalAccuracyMeters() {
        return verticalAccuracyMeters;
    }

    public double getX_longitude() {
        return x_longitude;
    }

    public double getY_latitude() {
        return y_latitude;
    }

    public boolean isAccurate() {
        return isAccurate;
    }

    public boolean isLocationVisited() {
        return isLocationVisited;
    }

    public boolean isNewLocation() {
        return isNewLocation;
    }

    public void setAccurate(boolean accurate) {
        isAccurate = accurate;
    }

    public void setClusterLabel(String clusterLabel) {
        this.clusterLabel = clusterLabel;
    }

    public void setClusterType(Cluster.ClusterType clusterType) {
        this.clusterType = clusterType;
    }

    /**
     * Location and date are set as a pair, so toString can print them together on its last line.
     */
    public void setComparedLocation(LatLng comparedLocation, String comparedLocationDate) {
        this.comparedLocation = comparedLocation;
        this.comparedLocationDate = comparedLocationDate;
    }

    public void setLocationVisited(boolean locationVisited) {
        isLocationVisited = locationVisited;
    }

    public void setNewLocation(boolean newLocation) {
        isNewLocation = newLocation;
    }

    public void setPointStatus(Point.PointStatus pointStatus) {
        this.pointStatus = pointStatus;
    }

    public void setPreviousLocationDistance(double previousLocationDistance) {
        this.previousLocationDistance = previousLocationDistance;
    }

    public void setPreviousLocationSpeed(double previousLocationSpeed) {
        this.previousLocationSpeed = previousLocationSpeed;
    }

    public void setPreviousLocationTimeDelta(long previousLocationTimeDelta) {
        this.previousLocationTimeDelta = previousLocationTimeDelta;
    }

    @Override
    public String toString() {
        // Both texts default to N/A and are filled only when a compared location exists.
        String accuracyCheck = "N/A";
        String prevLocation = "N/A";
        if( comparedLocation != null ) {
            prevLocation = comparedLocation.toString() + " : " + comparedLocationDate;
            accuracyCheck = String.valueOf(isAccurate);
        }

        // A multi-line dump of every field. comparedLocation appears twice: once on its own line
        // and once, with its date, on the tab-indented line at the end.
        return "ContainerLocation{\n" +
            "locationId='" + locationId + '\'' + "\n" +
            "alertTime=" + alertTime + "\n" +
            "provider='" + provider + '\'' + "\n" +
            "time=" + time + "\n" +
            "elapsedRealTimeNanos=" + elapsedRealTimeNanos + "\n" +
            "latitude=" + latitude + "\n" +
            "longitude=" + longitude + "\n" +
            "y_latitude=" + y_latitude + "\n" +
            "x_longitude=" + x_longitude + "\n" +
            "clusterLabel='" + clusterLabel + '\'' + "\n" +
            "clusterType='" + clusterType + '\'' + "\n" +
            "pointStatus='" + pointStatus + '\'' + "\n" +
            "altitude=" + altitude + "\n" +
            "speed=" + speed + "\n" +
            "bearing=" + bearing + "\n" +
            "horizontalAccuracyMeters=" + horizontalAccuracyMeters + "\n" +
            "verticalAccuracyMeters=" + verticalAccuracyMeters + "\n" +
            "speedAccuracyMetersPerSecond=" + speedAccuracyMetersPerSecond + "\n" +
            "bearingAccuracyDegrees=" + bearingAccuracyDegrees + "\n" +
            "isNewLocation=" + isNewLocation + "\n" +
            "isLocationVisited=" + isLocationVisited + "\n" +
            "isAccurate: " + accuracyCheck + "\n" +
            "comparedLocation=" + comparedLocation + "\n" +
            "comparedLocationDate='" + comparedLocationDate + '\'' + "\n" +
            "previousLocationDistance=" + previousLocationDistance + "\n" +
            "previousLocationSpeed=" + previousLocationSpeed + "\n" +
            "previousLocationTimeDelta=" + previousLocationTimeDelta + "\n" +
            "offset=" + offset + "\n" +
            "\tcomparedLocation: " + prevLocation + "\n" +
            ']';
    }
}
