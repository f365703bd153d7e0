package haunt.home;

import analytics.storage.ClusterDatabase;
import analytics.storage.HauntDatabase;
import analytics.storage.LocationDatabase;
import analytics.storage.SyncLocks;
import app.common.AppConstants;
import app.common.SdkDateUtils;
import app.ralderen.RalderenClassifier;
import app.storage.AppPreferences;

import android.content.Context;
import android.util.Pair;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.dbscan.apache.Point;
import com.norrilor.serendipity.internal.lifecycle.haunt.HauntManager;
import com.norrilor.serendipity.internal.lifecycle.haunt.model.Haunt;
import com.norrilor.serendipity.internal.modules.location.model.ContainerLocation;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Finds where the user stays at home hours (00:00 to 06:00) or work hours (10:00 to 16:00 on
 * weekdays) on each day of the clustering horizon, stores those haunts, and gives the vanilla
 * cluster that holds most of them the label and tag "home" or "work".
 */
public class HomeHauntDetector {
    public final Context context;
    public final AppPreferences prefs;

    public HomeHauntDetector(Context context, AppPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    public void buildHaunts(long now, HauntManager.HauntType type) {
        final boolean home = type == HauntManager.HauntType.HOME;
        final long horizon = prefs.prefs.getLong("MAX_CLUSTER_LOCATIONS_DAYS_LABEL", AppConstants.MAX_CLUSTER_LOCATIONS_AGE);
        final int days = (int) TimeUnit.MILLISECONDS.toDays(horizon);

        List<Haunt> haunts = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        synchronized (SyncLocks.LOCATION_LOCK) {
            LocationDatabase locations = new LocationDatabase(context);
            try {
                locations.openReadableDatabase();
                for (int i = 0; i <= days; i++) {
                    int weekDay = day.get(Calendar.DAY_OF_WEEK);
                    day.set(Calendar.HOUR_OF_DAY, home ? 0 : 10);
                    day.set(Calendar.MINUTE, 0);
                    day.set(Calendar.SECOND, 0);
                    day.set(Calendar.MILLISECOND, 0);
                    long start = day.getTimeInMillis();
                    long end = start + TimeUnit.HOURS.toMillis(6);
                    day.add(Calendar.DAY_OF_YEAR, -1);
                    if (end > now || (!home && (weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY))) {
                        continue;
                    }
                    List<ContainerLocation> stay = locations.getLocationsBetween(start, end);
                    if (stay.isEmpty()) {
                        continue;
                    }
                    long first = stay.get(0).getTime();
                    long last = stay.get(stay.size() - 1).getTime();
                    double lat = 0, lng = 0, y = 0, x = 0;
                    for (ContainerLocation location : stay) {
                        lat += location.getLatitude();
                        lng += location.getLongitude();
                        y += location.getY_latitude();
                        x += location.getX_longitude();
                    }
                    Haunt haunt = new Haunt(first, last, last - first, SdkDateUtils.getDayOfYear(start), type);
                    haunt.setLatLng(new LatLng(lat / stay.size(), lng / stay.size()));
                    haunt.setY_latitude(y / stay.size());
                    haunt.setX_longitude(x / stay.size());
                    haunts.add(haunt);
                }
            } finally {
                try {
                    locations.close();
                } catch (Exception ignored) {
                }
            }
        }
        Collections.sort(haunts);
        HauntDatabase hauntDatabase = new HauntDatabase(context);
        hauntDatabase.clearHaunts();
        if (haunts.isEmpty()) {
            return;
        }
        hauntDatabase.insertHaunts(haunts);

        List<Cluster> clusters;
        synchronized (SyncLocks.CLUSTERS) {
            clusters = new ClusterDatabase(context).getClustersByType(Cluster.ClusterType.VANILLA);
        }
        // each haunt counts for the cluster with a core point within eps of it
        final int eps = prefs.getClusterEps();
        Cluster best = null;
        int bestCount = 0;
        for (Cluster cluster : clusters) {
            int count = 0;
            for (Haunt haunt : haunts) {
                for (Point point : cluster.getPoints()) {
                    if (Point.PointStatus.CORE_POINT.equals(point.getStatus())
                            && Math.hypot(haunt.getY_latitude() - point.getPointsAxis()[0],
                            haunt.getX_longitude() - point.getPointsAxis()[1]) <= eps) {
                        count++;
                        break;
                    }
                }
            }
            if (count > bestCount) {
                best = cluster;
                bestCount = count;
            }
        }
        if (best == null) {
            return;
        }
        String label = type.name().toLowerCase();
        List<String> tags = new ArrayList<>(best.getTags());
        if (!tags.contains(label)) {
            tags.add(label);
        }
        List<Pair<String, List<String>>> labelTags = new ArrayList<>();
        labelTags.add(new Pair<>(label, tags));
        synchronized (SyncLocks.CLUSTERS) {
            ClusterDatabase clusterDatabase = new ClusterDatabase(context);
            clusterDatabase.swapClusterLabels(best.getLabel(), label);
            clusterDatabase.updateTags(labelTags);
        }
        if (home) {
            // the home area's socio-economic classification follows the home cluster
            new RalderenClassifier(context, prefs).classifyClusters();
        }
    }
}
