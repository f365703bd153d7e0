package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.idle;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.listTexts;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.rowWithText;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startMain;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.started;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Choosing the region of a station with regional versions, which its first play asks for: near the
 * user's position (or, without one, by the network's address), by postcode, or from the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp", shadows = {RegionActivityTest.PlayServicesLocation.class, RegionActivityTest.PostcodeGeocoder.class})
public class RegionActivityTest {

    /** Before the app is made, so its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        localserver.LocalServer.start();
    }

    /** Plays the device's location service: the last position, or none when it is not there. */
    @Implements(LocationServices.class)
    public static class PlayServicesLocation {
        static Location lastLocation;

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            return client();
        }

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return client();
        }

        private static FusedLocationProviderClient client() {
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                        if (method.getName().equals("getLastLocation")) {
                            return lastLocation != null ? Tasks.forResult(lastLocation) : Tasks.forException(new IllegalStateException("no location service"));
                        }
                        return null;
                    });
        }
    }

    /** Plays the geocoding service for one postcode, in Bristol. */
    @Implements(Geocoder.class)
    public static class PostcodeGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            if (!name.replace(" ", "").equalsIgnoreCase("BS14DJ")) return Collections.emptyList();
            Address address = new Address(Locale.UK);
            address.setLatitude(51.45);
            address.setLongitude(-2.58);
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() {
        PlayServicesLocation.lastLocation = null;
    }

    /** Taps the station with regional versions on the home page; it asks for the region first. */
    private Activity openRegions() throws Exception {
        MainActivity main = startMain();
        RecyclerView home = main.findViewById(R.id.recItems);
        waitFor("the stations", () -> home.getAdapter().getItemCount() > 2);
        rowWithText(home, "Aurora FM").performClick();
        Intent next = started(main);
        assertEquals(RegionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("aurora", app().initFeed.getStation(next.getStringExtra("stationId")).getRootAttribute("id"));
        Activity region = Robolectric.buildActivity(RegionActivity.class, next).setup().get();
        idle(200);
        return region;
    }

    private void choose(Activity region, RecyclerView list, String name) throws Exception {
        rowWithText(list, name).findViewById(R.id.lytButton).performClick();
        idle(300);
        assertTrue(region.isFinishing());
        assertEquals(name, app().currentStation.getName());
    }

    @Test
    public void nearTheUserTheNearestRegionComesFirstAndPlays() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location bristol = new Location("gps");
        bristol.setLatitude(51.46);
        bristol.setLongitude(-2.6);
        PlayServicesLocation.lastLocation = bristol;

        Activity region = openRegions();
        RecyclerView near = region.findViewById(R.id.recNearItems);
        waitFor("the regions near the user", () -> near.getAdapter().getItemCount() == 3);

        assertEquals("Aurora FM West", listTexts(near).get(0));
        choose(region, near, "Aurora FM West");
        assertEquals("aurora_west", app().locationSettings.getString("aurora"));
    }

    @Test
    public void withoutAPositionTheRegionsComeByTheNetworkAddress() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Activity region = openRegions();
        RecyclerView near = region.findViewById(R.id.recNearItems);
        waitFor("the regions by address", () -> near.getAdapter().getItemCount() == 3);

        assertEquals(java.util.Arrays.asList("Aurora FM North", "Aurora FM South", "Aurora FM West"), listTexts(near));
        choose(region, near, "Aurora FM South");
    }

    @Test
    public void aPostcodeFindsTheNearestRegionAndABadOneIsRefused() throws Exception {
        Activity region = openRegions();
        // Without the location permission the near tab asks for it
        assertEquals(android.view.View.VISIBLE, region.findViewById(R.id.lytGrantLocation).getVisibility());
        ((TabLayout) region.findViewById(R.id.lytTab)).getTabAt(1).select();
        idle(100);

        EditText postcode = region.findViewById(R.id.edtPostcode);
        postcode.setText("not a postcode");
        postcode.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(android.view.View.VISIBLE, region.findViewById(R.id.txtInvalidPostcode).getVisibility());

        postcode.setText("BS1 4DJ");
        postcode.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView found = region.findViewById(R.id.recSearchItems);
        waitFor("the regions near the postcode", () -> found.getAdapter().getItemCount() == 3);

        assertEquals("Aurora FM West", listTexts(found).get(0));
        choose(region, found, "Aurora FM West");
    }

    @Test
    public void theListOffersEveryRegionAToZ() throws Exception {
        Activity region = openRegions();
        ((TabLayout) region.findViewById(R.id.lytTab)).getTabAt(2).select();
        idle(100);

        RecyclerView all = region.findViewById(R.id.recAllItems);
        assertEquals(java.util.Arrays.asList("Aurora FM North", "Aurora FM South", "Aurora FM West"), listTexts(all));
        choose(region, all, "Aurora FM North");
        assertEquals("aurora_north", app().settings.getString("lastPlayedStationId"));
    }
}
