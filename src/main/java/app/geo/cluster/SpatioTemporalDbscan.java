package app.geo.cluster;

import app.common.AppConstants;
import app.storage.AppPreferences;

import android.util.Pair;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.dbscan.apache.Point;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Spatio-temporal variant of the DBSCAN algorithm with a configurable time window,
 * or without the time dimension altogether for plain spatial clustering.
 */
public class SpatioTemporalDbscan {

    public final long epochWindow;
    public final int radiusMeters;
    public final boolean useTime;
    public final int minPoints;

    /**
     * The time window and the radius come from the same settings in both modes. Only minPoints
     * differs between them.
     */
    public SpatioTemporalDbscan(AppPreferences settings, boolean useTime) {
        this.epochWindow = settings.getClusterProtoDuration();
        this.radiusMeters = settings.getClusterEps();
        this.useTime = useTime;
        this.minPoints = useTime
            ? settings.getClusterProtoMinPoints()
            : settings.getClusterVanillaMinPoints();
    }

    /**
     * Runs the clustering algorithm over the given collection of {@link Point}
     * and returns the computed cluster+noise {@link Point}
     *
     * @param points collection of {@link Point}
     * @return {@link Pair} of cluster and collection of noise {@link Point}
     */
    public Pair<List<Cluster>, Set<Point>> cluster(Set<Point> points) {

        // Statuses are stored on the Point objects themselves, so this method mutates the input.
        // Only points that are still UNKNOWN act as seeds, so points already labelled by an
        // earlier call are skipped.
        List<Cluster> clusters = new ArrayList<Cluster>();
        Set<Point> noise = new HashSet<Point>();

        if (points.isEmpty()) {
            return new Pair<List<Cluster>, Set<Point>>(clusters, noise);
        }
        Set<Point> visited = new HashSet<Point>();
        Set<Point> newNeighbors = new HashSet<Point>();
        Set<Point> neighbors = new HashSet<Point>();

        for (Point point : points) {
            if (point.getStatus() != Point.PointStatus.UNKNOWN) {
                continue;
            }

            // get all neighbours and update the point to cluster visited
            neighbors.clear();

            // A point that is compared with itself always has a time difference of 0. It is
            // therefore its own neighbour only in the spatial mode.
            for (Point second : points) {
                // if time is being considered, only points further apart in time than the epoch window are added
                boolean addTemporalPoints = (
                        useTime && Math.abs(second.getEpochTime() - point.getEpochTime()) > epochWindow
                                && (Math.sqrt(Math.pow(second.getPointsAxis()[0] - point.getPointsAxis()[0], 2)
                                + Math.pow(second.getPointsAxis()[1] - point.getPointsAxis()[1], 2)) <= radiusMeters)
                );
                if (addTemporalPoints || (!useTime
                        && (Math.sqrt(Math.pow(second.getPointsAxis()[0] - point.getPointsAxis()[0], 2)
                        + Math.pow(second.getPointsAxis()[1] - point.getPointsAxis()[1], 2)) <= radiusMeters))) {
                    neighbors.add(second);
                }
            }

            // The neighbour count is compared against minPoints directly. In the spatial mode that
            // count includes the point itself.
            if (neighbors.size() >= minPoints) {
                Cluster cluster = new Cluster();
                clusters.add(cluster);
                point.setStatus(Point.PointStatus.CORE_POINT);
                // add the seed point
                
                cluster.addPoint(point);

                // process all neighbors for the seed point
                visited.clear();
                // The neighbour set grows while it is being drained, and each expanded core point
                // adds its unvisited neighbours. The visited set keeps a point from being queued
                // again within this cluster.
                while (!neighbors.isEmpty()) {
                    // remove the first point from the list of neighbors
                    Point current = neighbors.iterator().next();
                    neighbors.remove(current);
                    visited.add(current);

                    // if the current point is a noise point
                    if (current.getStatus() == Point.PointStatus.NOISE) {
                        // A point that was marked noise earlier is reclaimed as a border point
                        // without being expanded.
                        current.setStatus(Point.PointStatus.BORDER_POINT);
                        cluster.addPoint(current);
                    }

                    // if the current point is UNKNOWN

                    if (current.getStatus() == Point.PointStatus.UNKNOWN) {
                        // get a list of all neighbors for the points in current
                        newNeighbors.clear();
                        for (Point second2 : points) {
                            boolean addTemporalPoints2 = (
                                    useTime && (
                                            Math.abs(second2.getEpochTime() - current.getEpochTime()) > epochWindow
                                                    && (Math.sqrt(
                                                    Math.pow(second2.getPointsAxis()[0]
                                                                    - current.getPointsAxis()[0],
                                                            2)
                                                              + Math.pow(second2.getPointsAxis()[1]
                                                                            - current.getPointsAxis()[1],
                                                                    2)) <= radiusMeters)))   ;

                            if (addTemporalPoints2 || (!useTime
                                    && (Math.sqrt(Math.pow(second2.getPointsAxis()[0] - current.getPointsAxis()[0],
                                    2) + Math.pow(second2.getPointsAxis()[1] - current.getPointsAxis()[1], 2))
                                    <= radiusMeters))) {
                                newNeighbors.add(second2);
                            }
                        }

                        // do we have at least minPoints neighbors here?
                        if (newNeighbors.size() >= minPoints) {
                            // unknown becomes a core point
                            current.setStatus(Point.PointStatus.CORE_POINT);

                            // remove all previously visited points from newNeighbors
                            newNeighbors.removeAll(visited);
                            // add unvisited neighbors of the current point to the current neighbors
                            neighbors.addAll(newNeighbors);
                        } else {
                            // A reachable point with too few neighbours still joins the cluster,
                            // but its own neighbours are not followed.
                            current.setStatus(Point.PointStatus.BORDER_POINT);
                        }

                        // add the current point to the cluster
                        cluster.addPoint(current);

                    }
                }
            } else {
                // A point marked NOISE can still become a border point of a cluster found later in
                // this loop.
                point.setStatus(Point.PointStatus.NOISE);
            }
        }

        // Any undefined points are noise points.  Pick these up and stick them in a list to return.
        for (Point point : points) {
            if (Point.PointStatus.NOISE == point.getStatus()) {
                noise.add(point);
            }
        }

        int shortBreak = AppConstants.MSG_SHORT_BREAK;

        return new Pair<>(clusters, noise);
    }
}
