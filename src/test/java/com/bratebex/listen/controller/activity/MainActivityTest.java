package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.idle;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.listTexts;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.rowWithText;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.shown;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startMain;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.texts;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.viewWithText;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.controller.fragment.ShowsFragment;
import com.renvolia.framework.chromecast.AimChromecast;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class MainActivityTest {

    /** Before the app is made, so its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        localserver.LocalServer.start();
    }

    @Test
    public void theStartEndsOnTheHomeTabWithTheFeaturedStations() throws Exception {
        MainActivity main = startMain();

        assertTrue(shown(main) instanceof HomeFragment);
        RecyclerView home = main.findViewById(R.id.recItems);
        waitFor("the stations", () -> home.getAdapter().getItemCount() > 2);
        assertTrue(listTexts(home).contains("Aurora FM"));
        assertTrue(listTexts(home).contains("Aurora Chill"));
        assertEquals("Home", ((android.widget.TextView) main.findViewById(R.id.txtMenuHome)).getText().toString());
        assertEquals("My list", ((android.widget.TextView) main.findViewById(R.id.txtMenuLater)).getText().toString());
        assertEquals("Settings", ((android.widget.TextView) main.findViewById(R.id.txtMenuSettings)).getText().toString());
        assertEquals("Settings, tab", main.findViewById(R.id.lytMenuSettings).getContentDescription().toString());
    }

    @Test
    public void theCastButtonOffersTheCastDeviceAndConnectsToIt() throws Exception {
        MainActivity main = startMain();
        MediaRouteButton cast = (MediaRouteButton) ((Toolbar) main.findViewById(R.id.tlbMain)).getMenu()
                .findItem(R.id.media_route_menu_item).getActionView();
        assertTrue(cast.isShown());

        cast.performClick();
        idle(300);
        // the device chooser lists the cast device; choosing it connects
        View device = viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cast device");
        assertNotNull(device);
        while (!(device.getParent() instanceof AdapterView)) device = (View) device.getParent();
        AdapterView<?> devices = (AdapterView<?>) device.getParent();
        devices.performItemClick(device, devices.getPositionForView(device), 0);
        waitFor("the cast device", () -> AimChromecast.getInstance().isConnected());
    }

    @Test
    public void anAppLinkOpensTheShowItNames() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("radioapp://podcast/11")));

        waitFor("the show page", () -> shown(main) instanceof AudiblesFragment);
        assertTrue(texts(main.findViewById(R.id.tlbMain)).contains("Aurora Breakfast Podcast"));
    }

    @Test
    public void aNotificationLinkOpensItsTab() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN).putExtra("url", "radioapp://shows"));

        waitFor("the shows tab", () -> shown(main) instanceof ShowsFragment);
        assertTrue(main.findViewById(R.id.lytMenuShows).isSelected());
    }

    @Test
    public void losingTheNetworkShowsANoticeUntilItIsBack() throws Exception {
        MainActivity main = startMain();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();

        shadowOf(cm).setActiveNetworkInfo(null);
        idle(5500);
        assertTrue(texts(main.getWindow().getDecorView()).contains("No internet connection"));

        shadowOf(cm).setActiveNetworkInfo(network);
        idle(5500);
        assertTrue(!texts(main.getWindow().getDecorView()).contains("No internet connection"));
    }

    @Test
    public void theFirstPlayAsksForTheLocationOnceThenPlays() throws Exception {
        MainActivity main = startMain();
        app().settings.delete("RequestedLocationPermission");
        RecyclerView home = main.findViewById(R.id.recItems);
        waitFor("the stations", () -> home.getAdapter().getItemCount() > 2);

        rowWithText(home, "Aurora Chill").performClick();
        idle(200);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(texts(dialog.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Your location",
                "We use your location to find your local station.")));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(500);

        assertEquals("aurora_chill", app().currentStation.getId());
        assertEquals("aurora_chill", app().settings.getString("lastPlayedStationId"));
        assertTrue(app().settings.contains("RequestedLocationPermission"));
    }
}
