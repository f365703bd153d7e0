/*
 * Holds one DBSCAN-style group of Points: a label, a type from ClusterType, a visit count, tags
 * and the set of member points. getCentroid averages the member coordinates into a LatLng, and the
 * getQuadTree methods turn that centroid into a tile quad key through GeoHash. Sorting uses point
 * count, largest first, while equals and hashCode depend only on the member points.
 */
package com.norrilor.serendipity.internal.dbscan.apache;

import app.common.GeoHash;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Cluster implements Serializable, Comparable<Cluster> {
  private static final long serialVersionUID = 1046574487396160795L;

  public enum ClusterType {
    UNKNOWN, NOISE, PROTO, VANILLA
  }

  @SerializedName("label")
  private String label;
  @SerializedName("points")
  private Set<Point> points = new HashSet<>();
  @SerializedName("type")
  private ClusterType type = ClusterType.UNKNOWN;
  @SerializedName("visitCount")
  private int visitCount;
  @SerializedName("tags")
  private List<String> tags = new ArrayList<>();

  public Cluster() {
  }

  /**
   * The constructors keep the caller's own set and list, so later additions through addPoint reach
   * the caller's set too; constructors without tags keep the default empty list.
   */
  public Cluster(String label, Set<Point> points, ClusterType type) {
    this.label = label;
    this.points = points;
    this.type = type;
  }

  public Cluster(String label, Set<Point> points, ClusterType type, int visitCount) {
    this.label = label;
    this.points = points;
    this.type = type;
    this.visitCount = visitCount;
  }

  public Cluster(String label, Set<Point> points, ClusterType type, int visitCount, List<String> tags) {
    this.label = label;
    this.points = points;
    this.type = type;
    this.visitCount = visitCount;
    this.tags = tags;
  }

  /**
   * Adding a point changes hashCode, so a Cluster held in a hash-based collection should be taken
   * out before and put back after.
   */
  public void addPoint(Point point) {
    this.points.add(point);
  }

  @Override
  public int compareTo(Cluster cluster) {
    // Arguments are reversed to sort by descending size: this with 5 points against one with 3
    // gives compare(3, 5) = -1, so this one comes first.
    return Integer.compare(cluster.getPointsCount(), this.getPointsCount());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Cluster)) {
      return false;
    }
    return this.hashCode() == o.hashCode();
  }

  public LatLng getCentroid() {
    if (this.points.isEmpty()) return null;

    // The dimension count comes from whichever point the set yields first; every other point must
    // have at least this many values, or the loop below reads past its array.
    double[] centroid = new double[this.points.iterator().next().getPoints().length];

    for (Point p : points) {
      double[] point = p.getPoints();
      // for each dimension
      for (int i = 0; i < centroid.length; i++) {
        centroid[i] += point[i];
      }
    }

    // Dividing the sums by the point count gives the mean: points (10, 20) and (12, 24) sum to
    // (22, 44), and dividing by 2 gives (11, 22).
    for (int i = 0; i < centroid.length; i++) {
      centroid[i] /= points.size();
    }

    // With fewer than two dimensions there is no latitude/longitude pair, so the result is null,
    // the same as for an empty cluster.
    if (centroid.length < 2) {
      return null;
    }
    // Note: Converting the axis to latitude and longitude.
    // these are to be stored in the same order.
    return new LatLng(centroid[0], centroid[1]);
  }

  public String getLabel() {
    return label;
  }

  public Set<Point> getPoints() {
    return points;
  }

  public int getPointsCount() {
    return points.size();
  }

  public String getQuadTree() {
    LatLng centroid = getCentroid();
    if (centroid == null) return null;
    // Uses a fixed precision of 10; use the overload to choose another. A null centroid gives null
    // rather than a key.
    return GeoHash.latLngToTile(centroid, 10).getQuadKey();
  }

  public String getQuadTree(int precision) {
    LatLng centroid = getCentroid();
    if (centroid == null) return null;
    return GeoHash.latLngToTile(centroid, precision).getQuadKey();
  }

  public List<String> getTags() {
    return tags;
  }

  public ClusterType getType() {
    return type;
  }

  public int getVisitCount() {
    return visitCount;
  }

  @Override
  public int hashCode() {
    // Hashes the points copied into a list in the set's iteration order; label, type, visitCount
    // and tags play no part.
    return new ArrayList<>(this.points).hashCode();
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setTags(List<String> tags) {
    this.tags = tags;
  }

  public void setType(ClusterType type) {
    this.type = type;
  }

  public void setVisitCount(int visitCount) {
    this.visitCount = visitCount;
  }

  @Override
  public String toString() {
    return "Cluster{" +
        "count='" + this.getPointsCount() + '\'' +
        ", type=" + this.type + '\'' +
        ", label='" + this.label + '\'' +
        ", visits='" + this.visitCount + '\'' +
        ", tags='" + this.tags + '\'' +
        ", points=" + this.points +
        '}';
  }
}
