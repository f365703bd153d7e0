/*
 * Represents one sample for clustering: a coordinate array read as latitude then longitude, a
 * separate two-value axis array, a time, a status from PointStatus, and its cluster and location
 * labels. Equality and hashing use the two axis values and the time, while sorting uses the time
 * alone.
 */
package com.norrilor.serendipity.internal.dbscan.apache;

import app.common.SdkDateUtils;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class Point implements Serializable, Comparable<Point> {
  private static final long serialVersionUID = -6942994292671238249L;

  public enum PointStatus {
    UNKNOWN, NOISE, BORDER_POINT, CORE_POINT
  }

  @SerializedName("points")
  private double[] points;
  @SerializedName("pointsAxis")
  private double[] pointsAxis;
  @SerializedName("status")
  private PointStatus status;
  @SerializedName("epochTime")
  private long epochTime;
  @SerializedName("clusterLabel")
  private String clusterLabel;
  @SerializedName("locationId")
  private String locationId;

  public Point() {
  }

  /**
   * Each point built here starts as UNKNOWN; points holds latitude at index 0 and longitude at 1,
   * and xyAxis holds the two axis values.
   */
  public Point(double[] points, long timeOfVisit, double[] xyAxis, String locationId, String label) {
    this.points = points;
    this.epochTime = timeOfVisit;
    this.status = PointStatus.UNKNOWN;
    this.pointsAxis = xyAxis;
    this.locationId = locationId;
    this.clusterLabel = label;
  }

  @Override
  public int compareTo(Point point) {
    // Orders ascending by time only, so two points with the same epochTime but different axes
    // compare as 0 even though equals says they differ.
    return Long.compare(epochTime, point.epochTime);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Point)) {
      return false;
    }
    // Equality is decided only by the axis values and the time, so the label, status
    // and latitude/longitude are ignored.
    Point other = (Point) o;
    return Double.compare(pointsAxis[0], other.pointsAxis[0]) == 0
        && Double.compare(pointsAxis[1], other.pointsAxis[1]) == 0
        && epochTime == other.epochTime;
  }

  public String getClusterLabel() {
    return clusterLabel;
  }

  public long getEpochTime() {
    return epochTime;
  }

  public LatLng getLatLng() {
    return new LatLng(points[0], points[1]);
  }

  public double getLatitude() {
    return points[0];
  }

  public String getLocationId() {
    return locationId;
  }

  public double getLongitude() {
    return points[1];
  }

  public double[] getPoints() {
    return points;
  }

  public double[] getPointsAxis() {
    return pointsAxis;
  }

  public PointStatus getStatus() {
    return status;
  }

  /**
   * X is the second axis value and Y the first, the reverse of the index order.
   */
  public double getX() {
    return pointsAxis[1];
  }

  public double getY() {
    return pointsAxis[0];
  }

  @Override
  public int hashCode() {
    // Sums the hashes of the same three values that equals compares, so equal points share a hash;
    // Double.compare and Double.hashCode both tell 0.0 from -0.0, keeping the two consistent.
    return Double.valueOf(pointsAxis[0]).hashCode() + Double.valueOf(pointsAxis[1]).hashCode() +
        Long.valueOf(epochTime).hashCode();
  }

  public void setClusterLabel(String clusterLabel) {
    this.clusterLabel = clusterLabel;
  }

  public void setLocationId(String locationId) {
    this.locationId = locationId;
  }

  public void setStatus(PointStatus pointStatus) {
    this.status = pointStatus;
  }

  /**
   * Replacing the axis array changes equals and hashCode for this point and for any Cluster
   * holding it.
   */
  public void setXY(double[] pointsAxis) {
    this.pointsAxis = pointsAxis;
  }

  @Override
  public String toString() {
    return Arrays.toString(points) + " : " + Arrays.toString(pointsAxis) + " : " +
        SdkDateUtils.formatMillis(epochTime) + " : " + status.name() + " : " + clusterLabel;
  }
}
