package com.norrilor.serendipity.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import analytics.storage.AnalyticsDatabase;
import analytics.storage.ConsumptionStore;
import analytics.storage.JourneyDatabase;
import analytics.storage.ProfileDatabase;
import analytics.storage.WooDatabase;
import app.storage.AppPreferences;
import app.sync.analytics.AnalyticsTask;
import app.sync.upload.FrameworkManager;

import com.norrilor.serendipity.api.consumption.Consumption;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.api.userdata.UserDataError;
import com.norrilor.serendipity.api.userdata.UserDataListener;
import com.norrilor.serendipity.internal.cvcql.profile.ContainerProfile;
import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;
import com.norrilor.serendipity.internal.journey.Journey;
import com.norrilor.serendipity.internal.lifecycle.woo.Woo;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;
import localserver.SdkBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SDK's jobs against the local server: start (register, authenticate, config), refusal
 * back-off, later starts, consumption tracking, daily analytics, upload and lockdown, export,
 * delete and metadata.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SerendipityJobsTest {

    private Application app;

    @Before
    public void setUp() {
        LocalServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Waits for the SDK's threads and Retrofit callbacks (which run on the main looper). */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private AppPreferences start(String clientId, String secret) throws Exception {
        new Serendipity(app).consentsGranted(true);
        Serendipity.with(app, new ClientConfiguration(clientId, secret));
        AppPreferences preferences = new AppPreferences(app);
        await(() -> preferences.isFrameworkRegistered());
        return preferences;
    }

    private AppPreferences started() throws Exception {
        return start("radio-app-android", "c0ntext-sdk-radio-app");
    }

    @Test
    public void firstStartRegistersAuthenticatesAndStoresTheConfig() throws Exception {
        AppPreferences preferences = started();
        FrameworkData data = preferences.getFrameworkData();
        SdkBackend.Framework framework = SdkBackend.framework(data.getFrameworkId());
        assertNotNull(framework);
        assertEquals(framework.token, data.getAuthenticationToken());
        assertEquals(3, preferences.getConfigVersion());
        assertTrue(preferences.isInitialised());
    }

    @Test
    public void refusedRegistrationBacksOffAndLaterStartsSendNothing() throws Exception {
        int before = SdkBackend.frameworks().size();
        Serendipity.with(app, new ClientConfiguration("retired-app", "retired-secret"));
        AppPreferences preferences = new AppPreferences(app);
        await(() -> preferences.preferences.getLong("TEAPOT_EXPIRY", 0L) > System.currentTimeMillis());
        long expiry = preferences.preferences.getLong("TEAPOT_EXPIRY", 0L);
        assertTrue(expiry >= System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2));
        // while backing off, not even a client the server would accept registers
        Serendipity.with(app, new ClientConfiguration("radio-app-android", "c0ntext-sdk-radio-app"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preferences.isFrameworkRegistered());
        assertEquals(before, SdkBackend.frameworks().size());
    }

    @Test
    public void laterStartMakesNoInitialisationRequests() throws Exception {
        AppPreferences preferences = started();
        SdkBackend.Framework framework = SdkBackend.framework(preferences.getFrameworkData().getFrameworkId());
        int frameworks = SdkBackend.frameworks().size();
        Serendipity.with(app, new ClientConfiguration("radio-app-android", "c0ntext-sdk-radio-app"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(frameworks, SdkBackend.frameworks().size());
        assertEquals(1, framework.configFetches);
    }

    @Test
    public void consumptionIsQueuedOnlyWithConsent() throws Exception {
        started();
        Serendipity serendipity = new Serendipity(app);
        AtomicReference<Object> result = new AtomicReference<>();
        SerendipityListener listener = new SerendipityListener() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onError(SerendipityError error, String message) {
                result.set(error);
            }
        };
        serendipity.notifyConsumption(new Consumption("episode-42", Consumption.Action.PLAY, Consumption.Delivery.STREAM,
                new Date(), 0, 1800000, new JSONObject()), listener);
        await(() -> new ConsumptionStore(app).count() == 1);
        assertEquals("ok", result.get());

        serendipity.consentsGranted(false);
        result.set(null);
        serendipity.notifyConsumption(new Consumption("episode-42", Consumption.Action.STOP, Consumption.Delivery.STREAM,
                new Date(), 60000, 1800000, null), listener);
        await(() -> result.get() != null);
        assertEquals(SerendipityError.USER_DID_NOT_CONSENT, result.get());
        assertEquals(1, new ConsumptionStore(app).count());
    }

    @Test
    public void dailyAnalyticsAreBuiltForEachPastDay() throws Exception {
        AppPreferences preferences = started();
        long now = System.currentTimeMillis();
        assertTrue(new AnalyticsTask(app, preferences, now - TimeUnit.DAYS.toMillis(3), now).call());
        assertEquals(3, new AnalyticsDatabase(app).countQueued());
    }

    /** Rows of a store's table marked sent (the stores are plain SQLite files here). */
    private long sent(String database, String table) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(database).getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.longForQuery(db, "select count(*) from " + table + " where sl_sent = 1", null);
        }
    }

    private void queueOneOfEach(AppPreferences preferences) throws Exception {
        long now = System.currentTimeMillis();
        new AnalyticsTask(app, preferences, now - TimeUnit.DAYS.toMillis(1), now).call();
        new WooDatabase(app).insertWoos(Collections.singletonList(new Woo(28800, 32400)));
        Journey journey = new Journey();
        journey.setJourneyId("journey-1");
        journey.setJourneyType("commute");
        journey.setStartTime("2024-05-01T08:00:00.000+0000");
        journey.setEndTime("2024-05-01T08:40:00.000+0000");
        new JourneyDatabase(app).insertJourneys(Collections.singletonList(journey));
        ContainerProfile profile = new ContainerProfile();
        profile.setProfileId("profile-studio-visitor");
        profile.setProfileName("studio_visitor");
        profile.setSerialisedProfile("{}");
        profile.setCvcqlVersion("1.1");
        profile.setBelongs(ProfileTrilean.TRUE);
        profile.setProfileDependencies(new ArrayList<>());
        profile.setPoiDependencies(new ArrayList<>());
        new ProfileDatabase(app).insertProfile(profile);
        new Serendipity(app).notifyConsumption(new Consumption("episode-7", Consumption.Action.PLAY,
                Consumption.Delivery.DOWNLOAD, new Date(), 0, 600000, new JSONObject()), null);
        await(() -> new ConsumptionStore(app).count() == 1);
    }

    @Test
    public void refreshUploadsEveryQueueAndMarksTheRowsSent() throws Exception {
        AppPreferences preferences = started();
        queueOneOfEach(preferences);
        new FrameworkManager().refresh(app, preferences);
        SdkBackend.Framework framework = SdkBackend.framework(preferences.getFrameworkData().getFrameworkId());
        await(() -> framework.uploads("analytics").size() == 1 && framework.uploads("woos").size() == 1
                && framework.uploads("journeys").size() == 1 && framework.uploads("profiles").size() == 1
                && framework.uploads("consumptions").size() == 1);
        assertEquals("episode-7", framework.uploads("consumptions").get(0).getAsJsonObject().get("media_asset_id").getAsString());
        await(() -> sent("analytics_serialised.db", "analytics_serialised_table") == 1 && sent("woo_cvc.db", "woo_cvc_table") == 1
                && sent("journey_cvc.db", "journey_cvc_table") == 1 && sent("norrilor_profile.db", "norrilor_profile_table") == 1
                && sent("consumption.db", "consumption_table") == 1);
        assertFalse(preferences.isLockedDown());
    }

    @Test
    public void rejectedUploadLocksDownAndKeepsTheRowsUnsent() throws Exception {
        AppPreferences preferences = started();
        FrameworkData data = preferences.getFrameworkData();
        data.setAuthenticationToken("revoked-token");
        preferences.saveFrameworkData(data);
        long now = System.currentTimeMillis();
        new AnalyticsTask(app, preferences, now - TimeUnit.DAYS.toMillis(1), now).call();
        new FrameworkManager().refresh(app, preferences);
        await(() -> preferences.isLockedDown() && new AnalyticsDatabase(app).countQueued() == 1);
        assertTrue(SdkBackend.framework(data.getFrameworkId()).uploads("analytics").isEmpty());
    }

    @Test
    public void expiredTokenIsRenewedBeforeTheUpload() throws Exception {
        AppPreferences preferences = started();
        String oldToken = preferences.getFrameworkData().getAuthenticationToken();
        preferences.setTokenExpiry(0);
        long now = System.currentTimeMillis();
        new AnalyticsTask(app, preferences, now - TimeUnit.DAYS.toMillis(1), now).call();
        new FrameworkManager().refresh(app, preferences);
        SdkBackend.Framework framework = SdkBackend.framework(preferences.getFrameworkData().getFrameworkId());
        await(() -> framework.uploads("analytics").size() == 1);
        assertFalse(oldToken.equals(framework.token));
        assertEquals(framework.token, new AppPreferences(app).getFrameworkData().getAuthenticationToken());
    }

    private static final class Outcome implements UserDataListener {
        volatile String id;
        volatile UserDataError error;

        @Override
        public void onSuccess(String exportId) {
            id = exportId;
        }

        @Override
        public void onError(UserDataError error, String message) {
            this.error = error;
        }
    }

    @Test
    public void exportReturnsTheServersExportId() throws Exception {
        started();
        Outcome outcome = new Outcome();
        new Serendipity(app).exportUserData(outcome);
        await(() -> outcome.id != null || outcome.error != null);
        assertNotNull(SdkBackend.export(outcome.id));
    }

    @Test
    public void deleteRemovesTheFrameworkAndClearsTheSettings() throws Exception {
        AppPreferences preferences = started();
        String frameworkId = preferences.getFrameworkData().getFrameworkId();
        Outcome outcome = new Outcome();
        new Serendipity(app).deleteUserData(outcome);
        await(() -> outcome.id != null || outcome.error != null);
        assertEquals("", outcome.id);
        assertNull(SdkBackend.framework(frameworkId));
        assertFalse(new AppPreferences(app).isFrameworkRegistered());
    }

    @Test
    public void userMetadataIsKeptOnlyOnceStartedAndAdMetadataIsReturned() throws Exception {
        Serendipity serendipity = new Serendipity(app);
        serendipity.updateMetadata(new JSONObject().put("subscription", "premium"));
        assertNull(new AppPreferences(app).getUserMetadata());
        AppPreferences preferences = started();
        serendipity.updateMetadata(new JSONObject().put("subscription", "premium"));
        assertEquals("premium", new JSONObject(preferences.getUserMetadata()).getString("subscription"));
        preferences.addAdMetadata(Collections.singletonMap("studio_visitor", "true"));
        Map<String, String> meta = serendipity.getAdMeta();
        assertEquals("true", meta.get("studio_visitor"));
    }
}
