package com.norrilor.serendipity.internal.receiver;

import static com.norrilor.serendipity.internal.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import activity.transition.ActivityTransitionRegistry;
import analytics.storage.ActionDatabase;
import analytics.storage.BatteryHistoryDb;
import analytics.storage.EventDatabase;
import analytics.storage.LocationDatabase;
import analytics.storage.PoiDatabase;
import app.common.SdkDateUtils;
import app.common.GeoHash;
import app.location.callback.LocationRegistrar;
import app.storage.AppPreferences;
import geofence.GeofenceManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.gson.Gson;
import com.norrilor.serendipity.api.Serendipity;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.internal.PlayServicesHost;
import com.norrilor.serendipity.internal.SdkTestSupport;
import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlActionParent;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfileAction;
import com.norrilor.serendipity.internal.modules.poi.model.ContainerPOI;
import com.norrilor.serendipity.internal.storage.model.ActivityEvent;
import com.norrilor.serendipity.internal.storage.model.ContainerDeviceEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Tracking from the host's side: the SDK's start registers with Play services, which then
 * delivers location results and activity transitions to the SDK's receivers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {PlayServicesHost.ShadowAvailability.class,
        PlayServicesHost.ShadowLocationServices.class, PlayServicesHost.ShadowActivityRecognition.class})
public class LocationJobsTest {

    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        SdkTestSupport.resetProcessState();
        app = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(app);
        new Serendipity(app).consentsGranted(true);
        prefs.setFrameworkRegistered(true);
    }

    static Location fix(double lat, double lng, long time) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10f);
        location.setTime(time);
        return location;
    }

    private List<Integer> pendingJobs() {
        List<Integer> ids = new ArrayList<>();
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            ids.add(job.getId());
        }
        return ids;
    }

    @Test
    public void laterStartRegistersLocationAndActivityUpdatesAndRecordsTheLastLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        PlayServicesHost.lastLocation = fix(51.5226, -0.1571, System.currentTimeMillis());

        Serendipity.with(app, new ClientConfiguration("radio-app-android", "c0ntext-sdk-radio-app"));

        await(() -> PlayServicesHost.calls("requestLocationUpdates").size() == 2
                && PlayServicesHost.calls("requestActivityTransitionUpdates").size() == 1
                && new LocationDatabase(app).getUnseenLocations(false).size() == 1);
        Object[] batched = PlayServicesHost.calls("requestLocationUpdates").get(0);
        assertEquals(300000L, ((LocationRequest) batched[0]).getInterval());
        Intent delivery = shadowOf((PendingIntent) batched[1]).getSavedIntent();
        assertEquals(LocationReceiver.class.getName(), delivery.getComponent().getClassName());
        Intent transitions = shadowOf((PendingIntent) PlayServicesHost.calls("requestActivityTransitionUpdates").get(0)[1]).getSavedIntent();
        assertEquals(ActivityTransitionReceiver.class.getName(), transitions.getComponent().getClassName());
        assertEquals(51.5226, new LocationDatabase(app).getUnseenLocations(false).get(0).getLatitude(), 1e-9);
    }

    @Test
    public void locationResultsAreStoredAndRefreshGeofencesAndPois() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        long now = System.currentTimeMillis();
        new PoiDatabase(app).insertAll(Collections.singletonList(
                new ContainerPOI("poi-station-kx", GeoHash.encode(51.5308, -0.1238, 12), now)));

        Intent result = new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Arrays.asList(fix(51.5200, -0.1500, now - 60000), fix(51.5226, -0.1571, now))));
        new LocationRegistrar().getPendingIntent(app).send(app, 0, result);

        await(() -> new LocationDatabase(app).getUnseenLocations(false).size() == 2
                && PlayServicesHost.calls("addGeofences").size() == 1
                && pendingJobs().containsAll(Arrays.asList(7674, 7676)));
        assertTrue(prefs.prefs.getString("LATEST_LOCATION", "").contains("51.5226"));
        GeofencingRequest request = (GeofencingRequest) PlayServicesHost.calls("addGeofences").get(0)[0];
        assertEquals("poi-station-kx", request.getGeofences().get(0).getRequestId());
        Intent delivery = shadowOf((PendingIntent) PlayServicesHost.calls("addGeofences").get(0)[1]).getSavedIntent();
        assertEquals(GeofenceReceiver.class.getName(), delivery.getComponent().getClassName());
    }

    @Test
    public void activityTransitionsAreRecordedWithConnectivityAndBattery() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        long start = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtimeNanos();
        Intent result = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Arrays.asList(
                new ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, elapsed),
                new ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, elapsed))),
                result, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        new ActivityTransitionRegistry().getTransitionIntent(app).send(app, 0, result);

        await(() -> new EventDatabase(app).getActivityEvents(start - 1000, start + 60000).size() == 2
                && new BatteryHistoryDb(app).getDeviceEvents(start - 1000, start + 60000).size() == 1
                && prefs.prefs.getString("LAST_CONTAINER_CONNECTION", null) != null);
        List<ActivityEvent> activities = new EventDatabase(app).getActivityEvents(start - 1000, start + 60000);
        assertEquals(Arrays.asList("walking", "in_vehicle"), Arrays.asList(activities.get(0).getSubtype(), activities.get(1).getSubtype()));
        assertEquals(DetectedActivity.IN_VEHICLE, prefs.prefs.getInt("LAST_ACTIVITY_RECOGNITION", -1));
        ContainerDeviceEvent battery = new BatteryHistoryDb(app).getDeviceEvents(start - 1000, start + 60000).get(0);
        assertEquals(80, battery.getBatteryPercentage());
        assertEquals(4, battery.getBatteryStatus());
        assertTrue(new EventDatabase(app).getConnectivityEvents(start - 1000, start + 60000).size() > 0);
    }

    static byte[] parcelled(Geofence geofence) {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    @Test
    public void geofenceTransitionsAreStoredAndFireTheJourneyAction() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        SdkTestSupport.createChannel(app);
        long now = System.currentTimeMillis();
        CvcqlProfileAction homeward = new Gson().fromJson(SdkTestSupport.action("a-home", "", "2099-12-31T23:59:59Z",
                "\"journey_action\": {\"set_id\": \"home\", \"direction\": \"inbound\"}"), CvcqlActionParent.class).getProfileAction();
        prefs.addContainerAction(app, new ContainerAction(homeward, CvcqlAction.Type.JOURNEY, 0L, true, now));
        new PoiDatabase(app).insertAll(Collections.singletonList(
                new ContainerPOI("poi-station-kx", GeoHash.encode(51.5308, -0.1238, 12), now)));
        Intent event = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<>(Arrays.asList(
                        parcelled(fence("poi-station-kx", 51.5308, -0.1238)), parcelled(fence("ACTION:a-home", 51.5226, -0.1571)))))
                .putExtra("com.google.android.location.intent.extra.triggering_location", fix(51.5226, -0.1571, now));
        new GeofenceManager().getGeofenceIntent(app).send(app, 0, event);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> prefs.getAnalyticsCount(app, SdkDateUtils.getDayOfYear(now)).geofenceCount == 2
                && SdkTestSupport.shown(notifications).size() == 1);
        assertEquals("Show nearby", shadowOf(SdkTestSupport.shown(notifications).get(0)).getContentTitle());
        assertTrue(new ActionDatabase(app).getAction("a-home").isActionDisplayed());
    }

    static Geofence fence(String id, double lat, double lng) {
        return new Geofence.Builder().setRequestId(id).setCircularRegion(lat, lng, 150f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
    }
}
