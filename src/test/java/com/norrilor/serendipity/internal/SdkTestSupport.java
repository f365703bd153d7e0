package com.norrilor.serendipity.internal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import a.a.a.a.location.LocationTracker;
import activity.transition.ActivityTransitionRegistry;
import app.geo.projection.GeoProjection;
import app.location.callback.LocationRegistrar;
import app.storage.AppPreferences;
import app.sync.SyncState;
import geofence.GeofenceManager;

import com.norrilor.serendipity.api.Serendipity;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.dbscan.apache.Point;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Starting the SDK against the local server, and waiting for the SDK's threads.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** Clears the process-wide flags an earlier test may have left set. */
    public static void resetProcessState() {
        LocationTracker.setLocationDisabled(false);
        LocationTracker.setActivityDisabled(false);
        SyncState.running.set(false);
        PlayServicesHost.reset();
        // pending intents cached by an earlier test name that test's application
        LocationRegistrar.pendingIntent = null;
        ActivityTransitionRegistry.transitionIntent = null;
        GeofenceManager.geofenceIntent = null;
        GeofenceManager.inProgress.set(false);
    }

    /** Waits for the condition, running the main looper (Retrofit callbacks, broadcasts) meanwhile. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The "serendipity" member of a push payload: an action of the given id for everyone, with its notification. */
    public static String action(String actionId, String profileName, String expires, String notification) {
        return "{\"action\": {\"profile_name\": \"" + profileName + "\", \"cvcql_version\": \"1.1\", \"min_profile_version\": 0,"
                + " \"action_version\": 1, \"action_id\": \"" + actionId + "\", \"expires\": \"" + expires + "\","
                + " \"notification\": {\"payload\": {\"title\": \"Show nearby\", \"message\": \"Your station is on air\","
                + " \"deep_link\": \"radio://station/1\", \"buttons\": []}, " + notification + "}}}";
    }

    /**
     * The SDK's notifications (it posts them to be cancelled on a tap), not the ongoing one of a player that a test of
     * the app left running in this JVM.
     */
    public static List<Notification> shown(NotificationManager notifications) {
        List<Notification> shown = new ArrayList<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) shown.add(notification);
        }
        return shown;
    }

    /** The notification channel the app's manifest names for the SDK (the player creates it). */
    public static void createChannel(Application app) {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel("Radio", "Radio", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** A vanilla cluster of core points at the place, as clustering stores it. */
    public static Cluster cluster(String label, LatLng place, String... tags) {
        GeoProjection projection = new GeoProjection();
        Set<Point> points = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            Point point = new Point(new double[]{place.latitude, place.longitude}, i, new double[]{
                    projection.latToY(place.latitude), projection.lonToX(place.longitude)}, label + i, label);
            point.setStatus(Point.PointStatus.CORE_POINT);
            points.add(point);
        }
        return new Cluster(label, points, Cluster.ClusterType.VANILLA, 0, new ArrayList<>(Arrays.asList(tags)));
    }

    /** The app's start with consent: the framework registers with the local server and gets its config. */
    public static AppPreferences started(Application app) throws Exception {
        new Serendipity(app).consentsGranted(true);
        Serendipity.with(app, new ClientConfiguration("radio-app-android", "c0ntext-sdk-radio-app"));
        AppPreferences preferences = new AppPreferences(app);
        await(() -> preferences.isFrameworkRegistered() && preferences.getConfig() != null);
        return preferences;
    }
}
