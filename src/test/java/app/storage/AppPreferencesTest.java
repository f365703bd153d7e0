package app.storage;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.common.SdkDateUtils;
import app.network.KeyValueStore;

import com.google.gson.Gson;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The settings the SDK's classes write under one name and read under another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppPreferencesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dailyCountersAndApiErrorsAddUpUnderTheDayTheyAreReadBy() {
        AppPreferences preferences = new AppPreferences(app);
        long now = System.currentTimeMillis();
        int day = SdkDateUtils.getDayOfYear(now);
        preferences.saveStatus(app, day, "count_auth");
        preferences.saveCount(app, day, 3, "count_location");
        preferences.updateStatistics(app, day, 2, "count_location");
        preferences.incrementCount(app, SdkDateUtils.formatDay(now), "count_poi");
        String error = new Gson().toJson(new APIError("client_poi", 503, SdkDateUtils.formatMillis(now), 1));
        preferences.updateJourneyEvent(app, day, error);
        preferences.recordApiError(app, SdkDateUtils.formatDay(now), error);

        AppPreferences later = new AppPreferences(app);
        assertEquals(1, later.getAnalyticsCount(app, day).authFailCount);
        assertEquals(5, later.getAnalyticsCount(app, day).locationCount);
        assertEquals(1, later.getAnalyticsCount(app, day).poiCount);
        assertEquals(2, later.getApiErrors(app, day).get(0).getCount());
        assertEquals(0, later.getAnalyticsCount(app, SdkDateUtils.getDayOfYear(now - 86400000L)).locationCount);
    }

    @Test
    public void positionsAndTimestampsAreReadUnderTheKeysOfTheirReaders() {
        AppPreferences preferences = new AppPreferences(app);
        KeyValueStore store = preferences.store;
        preferences.setPoiLastUpdate(new LatLng(51.5, -0.12));
        preferences.setLocationEnter(new LatLng(51.6, -0.13), 1000L);
        preferences.setConfigTimestamp(2000L);
        preferences.prefs.new Editor().putLong("LIFE_CYCLE_TIMESTAMP", 3000L).apply();

        assertEquals(51.5, Double.parseDouble(store.getString("POI_LAST_UPDATE_LAT", null)), 1e-9);
        assertEquals(-0.13, preferences.getLocationEnter().getLongitude(), 1e-9);
        assertEquals(1000L, preferences.keyValueStore.getLong("LOCATION_ENTER_TIMESTAMP", 0L));
        assertEquals(2000L, preferences.prefs.getLong("CONFIG_TIMESTAMP", 0L));
        assertEquals(3000L, preferences.getLastLifecycleTimestamp());
    }
}
