package com.norrilor.serendipity.internal.service;

import static com.norrilor.serendipity.internal.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import analytics.storage.ClientPoiStore;
import analytics.storage.ClusterDatabase;
import analytics.storage.LocationDatabase;
import analytics.storage.PoiDatabase;
import analytics.storage.ProfileDatabase;
import analytics.storage.VisitedClusterDatabase;
import app.clustering.ClusterTask;
import app.profile.eval.ProfileNameMatcher;
import app.storage.AppPreferences;
import haunt.home.HomeHauntDetector;

import com.norrilor.serendipity.internal.SdkTestSupport;
import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;
import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.lifecycle.cluster.VisitedCluster;
import com.norrilor.serendipity.internal.lifecycle.haunt.HauntManager;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import localserver.SdkBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's background jobs, as the system runs them: journey processing, the daily lifecycle
 * with clustering, haunts, classification and profiles, and the POI fetch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ServiceJobsTest.GeocoderService.class)
public class ServiceJobsTest {

    static final LatLng HOME = new LatLng(51.5186, -0.1439);
    static final LatLng STUDIO = new LatLng(51.5226, -0.1571);

    /** Plays the platform's geocoding service: every place is at the home postcode. */
    @Implements(Geocoder.class)
    public static class GeocoderService {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.UK);
            address.setPostalCode("W1A 1AA");
            return new ArrayList<>(Arrays.asList(address));
        }
    }

    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetProcessState();
        LocalServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = SdkTestSupport.started(app);
    }

    static Location fix(LatLng place, long time) {
        Location location = new Location("fused");
        location.setLatitude(place.latitude);
        location.setLongitude(place.longitude);
        location.setAccuracy(10f);
        location.setTime(time);
        return location;
    }

    /** Six fixes a few metres apart at the place, from the hour on each of the last days. */
    private void history(LatLng place, int hourOfDay, int days) {
        List<Location> fixes = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        for (int d = 1; d <= days; d++) {
            day.setTimeInMillis(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(d));
            day.set(Calendar.HOUR_OF_DAY, hourOfDay);
            day.set(Calendar.MINUTE, 0);
            for (int i = 0; i < 6; i++) {
                fixes.add(fix(new LatLng(place.latitude + i * 0.00002, place.longitude), day.getTimeInMillis() + i * 600000L));
            }
        }
        new LocationDatabase(app).insertLocations(fixes, System.currentTimeMillis(), 0L);
    }

    /** The service as the system creates it to run its queued work. */
    private static <T extends Service> T service(Class<T> service) {
        return Robolectric.buildService(service).create().get();
    }

    @Test
    public void storedLocationsGiveVisitsAndAnUploadedJourney() throws Exception {
        prefs.saveClusters(app, Arrays.asList(SdkTestSupport.cluster("v_0", HOME), SdkTestSupport.cluster("v_1", STUDIO)));
        long t0 = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(8);
        long hour = TimeUnit.HOURS.toMillis(1);
        new LocationDatabase(app).insertLocations(Arrays.asList(fix(HOME, t0), fix(HOME, t0 + hour), fix(HOME, t0 + 2 * hour),
                fix(new LatLng(51.5206, -0.1505), t0 + 2 * hour + 600000L), fix(STUDIO, t0 + 2 * hour + 1200000L),
                fix(STUDIO, t0 + 4 * hour), fix(new LatLng(51.60, -0.05), t0 + 5 * hour)), t0, 0L);

        service(LocationJobIntentService.class).onHandleWork(new Intent().putExtra("serialised_container_locations", 7));

        // the store hands back the latest visit, where the next journey starts
        VisitedCluster latest = new VisitedClusterDatabase(app).getVisitedClusters().get(0);
        assertEquals("v_1", latest.getClusterLabel());
        assertEquals(VisitedCluster.VisitedClusterType.VISITED, latest.getVisitedClusterType());
        SdkBackend.Framework framework = SdkBackend.framework(prefs.getFrameworkData().getFrameworkId());
        await(() -> framework.uploads("journeys").size() == 1);
        String journey = framework.uploads("journeys").get(0).toString();
        assertTrue(journey, journey.contains("v_0") && journey.contains("v_1"));
    }

    @Test
    public void dailyLifecycleRunsOnceADayClustersAndUploadsAnalytics() throws Exception {
        history(HOME, 1, 4);
        prefs.prefs.new Editor().putLong("PROCESSING_TIMESTAMP", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)).apply();
        Intent work = new Intent().putExtra("lifecycle_manager_timestamp", System.currentTimeMillis());

        service(LifeCycleJobIntentService.class).onHandleWork(work);

        SdkBackend.Framework framework = SdkBackend.framework(prefs.getFrameworkData().getFrameworkId());
        await(() -> framework.uploads("analytics").size() > 0);
        int analytics = framework.uploads("analytics").size();
        assertEquals(1, new ClusterDatabase(app).getClustersByType(Cluster.ClusterType.VANILLA).size());
        assertTrue(prefs.getLifeCycleTimestamp() > 0);

        service(LifeCycleJobIntentService.class).onHandleWork(work);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(analytics, framework.uploads("analytics").size());
    }

    @Test
    public void frequentPlacesBecomeVanillaClustersAndTheRestNoise() throws Exception {
        history(HOME, 1, 3);
        history(STUDIO, 11, 3);
        new LocationDatabase(app).insertLocations(Arrays.asList(fix(new LatLng(51.60, -0.05), System.currentTimeMillis() - 3600000L)), 0L, 0L);

        new ClusterTask(app, prefs, System.currentTimeMillis()).call();

        List<Cluster> vanilla = new ClusterDatabase(app).getClustersByType(Cluster.ClusterType.VANILLA);
        assertEquals(2, vanilla.size());
        assertEquals(18, vanilla.get(0).getPointsCount());
        assertEquals(1, new ClusterDatabase(app).getClustersByType(Cluster.ClusterType.NOISE).get(0).getPointsCount());
    }

    @Test
    public void homeHauntLabelsTheNightClusterAndClassifiesTheHomeArea() throws Exception {
        history(HOME, 1, 10);
        history(STUDIO, 11, 10);
        new ClusterTask(app, prefs, System.currentTimeMillis()).call();

        new HomeHauntDetector(app, prefs).buildHaunts(System.currentTimeMillis(), HauntManager.HauntType.HOME);

        Cluster home = new ClusterDatabase(app).getHomeCluster();
        assertEquals(HOME.latitude, home.getCentroid().latitude, 0.001);
        assertTrue(home.getTags().contains("home"));
        assertEquals("W1A1AA", prefs.getUserPostcode());
        assertEquals(1, prefs.getAcornCode());
        assertEquals("UKI32", prefs.getUserDistrict());
    }

    @Test
    public void poiJobFetchesThePublicPointsAroundTheUser() throws Exception {
        service(PoIJobIntentService.class).onHandleWork(new Intent().putExtra("poi_update", STUDIO));

        assertEquals(new HashSet<>(Arrays.asList("poi-station-kx", "poi-gym-soho")), new PoiDatabase(app).getAllGeohashes().keySet());
        assertEquals(String.valueOf(STUDIO.latitude), prefs.prefs.getString("POI_LAST_UPDATE_LAT", null));
    }

    @Test
    public void profilesAreMatchedAfterTheirClientPointsAreFetched() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        history(STUDIO, 11, 3);
        new ClusterTask(app, prefs, System.currentTimeMillis()).call();

        new ProfileNameMatcher(app, prefs).match();
        assertEquals(ProfileTrilean.INDETERMINATE, new ProfileDatabase(app).findBelongs("studio_visitor"));
        assertTrue(new ClientPoiStore(app).hasPoisForSet("studios"));
        assertTrue(new ClusterDatabase(app).getClustersByType(Cluster.ClusterType.VANILLA).get(0).getTags().contains("studios"));

        new ProfileNameMatcher(app, prefs).match();
        assertEquals(ProfileTrilean.TRUE, new ProfileNameMatcher(app, prefs).evaluateName("studio_visitor"));
        assertTrue(prefs.prefs.getString("AD_METADATA", "").contains("studio_visitor"));
        assertFalse(prefs.prefs.getString("AD_METADATA", "").contains("acorn_code"));
    }
}
