package com.bratebex.listen.controller.fragment;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.idle;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.listTexts;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.rowWithText;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.shown;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startAggregator;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startMain;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.started;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.texts;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.MainAggregatorActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Browsing the stations: the home page, every station, a brand's page with its stations and shows,
 * and playing a station from a list with its premium and login gates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class StationsBrowseTest {

    /** Before the app is made, so its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        localserver.LocalServer.start();
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recItems);
    }

    @Test
    public void homeShowsThePromosTheFeaturedStationsAndTheBlocks() throws Exception {
        MainActivity main = startMain();
        RecyclerView home = list(shown(main));
        waitForText(home, "Win concert tickets");

        List<String> texts = listTexts(home);
        assertTrue(texts.containsAll(java.util.Arrays.asList("Aurora FM", "Aurora Chill", "Go Premium")));
        assertFalse(texts.contains("Aurora 80s"));
        // the highlighted block is the promo at the top
        assertEquals(com.bratebex.listen.model.PageItemType.PROMO_TOP.getValue(), home.getAdapter().getItemViewType(0));
    }

    @Test
    public void theStationsTabListsEveryStationAndPlaysOne() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.lytMenuStations).performClick();
        Fragment stations = shown(main);
        assertTrue(stations instanceof StationsFragment);
        RecyclerView list = list(stations);
        waitForText(list, "Nova Rock");

        assertTrue(listTexts(list).containsAll(java.util.Arrays.asList("Aurora 80s", "Something else", "All stations")));
        rowWithText(list, "Aurora 80s").performClick();
        idle(300);
        assertEquals("aurora_80s", app().currentStation.getId());
    }

    @Test
    public void aPremiumStationOffersPremiumInsteadOfPlaying() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.lytMenuStations).performClick();
        RecyclerView list = list(shown(main));
        waitFor("the stations", () -> list.getAdapter().getItemCount() > 4);

        rowWithText(list, "Aurora Soul").performClick();
        idle(300);

        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("PremiumDialog"));
        assertTrue(app().currentStation == null || !"aurora_soul".equals(app().currentStation.getId()));
    }

    @Test
    public void aStationForLoggedInUsersAsksForTheLoginFirst() throws Exception {
        MainActivity main = startMain();
        app().initFeed.getStation("aurora_80s").attributes.put("loginRequired", "yes");
        main.findViewById(R.id.lytMenuStations).performClick();
        RecyclerView list = list(shown(main));
        waitFor("the stations", () -> list.getAdapter().getItemCount() > 4);

        rowWithText(list, "Aurora 80s").performClick();
        idle(300);

        Intent login = started(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("fromStation", false));
        assertEquals("aurora_80s", app().postLoginStation.getId());
    }

    @Test
    public void aBrandPageListsItsStationsMoreStationsAndShows() throws Exception {
        MainAggregatorActivity main = startAggregator();
        RecyclerView home = list(shown(main));
        waitFor("the stations", () -> home.getAdapter().getItemCount() > 2);

        // A station of the home page plays and opens its brand's page
        rowWithText(home, "Aurora Chill").performClick();
        waitFor("the brand page", () -> shown(main) instanceof BrandFragment);
        assertEquals("aurora_chill", app().currentStation.getId());
        RecyclerView brand = list(shown(main));
        waitForText(brand, "Aurora All shows");
        assertTrue(listTexts(brand).containsAll(java.util.Arrays.asList("Aurora FM", "Aurora 80s")));

        // More stations: the brand's stations and the stations related to them
        rowWithText(brand, "Aurora").findViewById(R.id.btnMoreStations).performClick();
        Fragment more = shown(main);
        assertTrue(more instanceof BrandMoreStationsFragment);
        RecyclerView moreList = list(more);
        waitFor("the brand's stations", () -> moreList.getAdapter().getItemCount() > 2);
        List<String> moreTexts = listTexts(moreList);
        assertTrue(moreTexts.containsAll(java.util.Arrays.asList("Aurora FM", "Aurora 80s", "Something else", "Nova Rock")));
        main.closeFragmentOnTop();

        // Shows: the brand's shows
        rowWithText(list(shown(main)), "Aurora All shows").findViewById(R.id.lytButton).performClick();
        Fragment shows = shown(main);
        assertTrue(shows instanceof BrandShowsFragment);
        waitFor("the brand's shows", () -> list(shows).getAdapter().getItemCount() > 2);
        assertTrue(listTexts(list(shows)).contains("The Chill Sessions"));
    }

    @Test
    public void aBrandLinkOpensTheBrandsPageUnderItsName() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("radioapp://brand/aur")));
        waitFor("the brand page", () -> shown(main) instanceof BrandFragment);
        RecyclerView brand = list(shown(main));
        waitForText(brand, "More from Aurora");

        assertTrue(texts(main.findViewById(R.id.tlbMain)).contains("Aurora"));
        assertTrue(listTexts(brand).containsAll(java.util.Arrays.asList("Aurora", "Aurora All shows", "Aurora FM")));
    }

    @Test
    public void allStationsOfAnAppWithBrandsOpenFromTheHomePage() throws Exception {
        MainAggregatorActivity main = startAggregator();
        RecyclerView home = list(shown(main));
        waitFor("the stations", () -> home.getAdapter().getItemCount() > 2);

        rowWithText(home, "Home").findViewById(R.id.btnMoreStations).performClick();
        Fragment all = shown(main);
        assertTrue(all instanceof AllStationsFragment);
        waitFor("every station", () -> list(all).getAdapter().getItemCount() > 4);
        rowWithText(list(all), "Aurora 80s").performClick();
        waitFor("the brand page", () -> shown(main) instanceof BrandFragment);
        assertEquals("aurora_80s", app().currentStation.getId());
    }
}
