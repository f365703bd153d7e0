package com.bratebex.listen.controller.fragment;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.idle;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.listTexts;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.row;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.rowWithText;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.shown;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startAggregator;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startMain;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.started;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.texts;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.AgeGateActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.model.PageItemType;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Browsing the shows and podcasts, a show's episodes (seasons, more pages, preview, play, share),
 * the age gate, and search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class ShowsBrowseTest {

    /** Before the app is made, so its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        localserver.LocalServer.start();
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recItems);
    }

    /** The shows tab; its highlighted shows are in the sideways list of its first such row. */
    private static MainActivity showsTab() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.lytMenuShows).performClick();
        assertTrue(shown(main) instanceof ShowsFragment);
        waitForText(list(shown(main)), "All shows");
        return main;
    }

    /** Opens a podcast of the podcasts tab of an app with several brands and waits for its episodes. */
    private static AudiblesFragment openShow(MainActivity main, String title) throws Exception {
        main.findViewById(R.id.lytMenuShows).performClick();
        waitForText(list(shown(main)), title);
        rowWithText(list(shown(main)), title).findViewById(R.id.lytButton).performClick();
        waitFor("the show page", () -> shown(main) instanceof AudiblesFragment);
        AudiblesFragment show = (AudiblesFragment) shown(main);
        waitFor("the episodes", () -> list(show).getVisibility() == View.VISIBLE);
        return show;
    }

    @Test
    public void theShowsTabListsTheRegionsHighlightedShowsThenEveryShowAToZ() throws Exception {
        MainActivity main = showsTab();
        RecyclerView shows = list(shown(main));

        int at = 0;
        while (at < shows.getAdapter().getItemCount() && shows.getAdapter().getItemViewType(at) != PageItemType.SHOW_HIGHLIGHTED_LIST.getValue()) at++;
        assertTrue("no highlighted shows", at < shows.getAdapter().getItemCount());
        RecyclerView highlighted = row(shows, at).findViewById(R.id.recItems);
        assertTrue(listTexts(highlighted).containsAll(java.util.Arrays.asList("Breakfast with Sam and Priya", "Mind the Gap", "The Lighthouse")));

        java.util.List<String> texts = listTexts(shows);
        assertTrue(texts.containsAll(java.util.Arrays.asList("Shows", "Breakfast with Sam and Priya", "Mind the Gap", "The Lighthouse")));
        assertTrue(texts.lastIndexOf("Mind the Gap") < texts.lastIndexOf("The Lighthouse"));
    }

    @Test
    public void thePodcastsTabListsEveryPodcast() throws Exception {
        MainActivity main = startAggregator();
        main.findViewById(R.id.lytMenuShows).performClick();
        Fragment podcasts = shown(main);
        assertTrue(podcasts instanceof PodcastsFragment);
        waitForText(list(podcasts), "All podcasts");

        assertTrue(listTexts(list(podcasts)).containsAll(java.util.Arrays.asList("Mind the Gap", "True Stories", "The Chill Sessions")));
    }

    @Test
    public void aShowsEpisodesComeBySeasonAndPageByPage() throws Exception {
        AudiblesFragment show = openShow(startAggregator(), "Aurora Breakfast Podcast");
        RecyclerView episodes = list(show);
        RecyclerView seasons = seasonTabs(episodes);
        assertEquals(2, seasons.getAdapter().getItemCount());

        // The latest season shows first; the older one's episodes replace its
        TextView older = row(seasons, 0).findViewById(R.id.txtSeason);
        String newestEpisode = firstEpisodeTitle(episodes);
        older.performClick();
        idle(300);
        assertTrue(row(seasonTabs(episodes), 0).findViewById(R.id.txtSeason).isSelected());
        assertTrue(!newestEpisode.equals(firstEpisodeTitle(episodes)));

        // The next page brings the oldest season
        rowWithText(episodes, app().getLanguageString("audibles_load_more_button")).findViewById(R.id.txtTitle).performClick();
        waitFor("the next page", () -> {
            try {
                return seasonTabs(episodes).getAdapter().getItemCount() == 3;
            } catch (InterruptedException e) {
                return false;
            }
        });
    }

    private static RecyclerView seasonTabs(RecyclerView episodes) throws InterruptedException {
        for (int i = 0; i < episodes.getAdapter().getItemCount(); i++) {
            View row = row(episodes, i);
            if (row != null && row.findViewById(R.id.recSeasons) != null) return row.findViewById(R.id.recSeasons);
        }
        throw new AssertionError("no season tabs");
    }

    private static String firstEpisodeTitle(RecyclerView episodes) throws InterruptedException {
        for (int i = 0; i < episodes.getAdapter().getItemCount(); i++) {
            View row = row(episodes, i);
            if (row != null && row.findViewById(R.id.imgPlay) != null) return ((TextView) row.findViewById(R.id.txtTitle)).getText().toString();
        }
        throw new AssertionError("no episodes");
    }

    @Test
    public void anEpisodeIsPreviewedThenPlayed() throws Exception {
        MainActivity main = startAggregator();
        AudiblesFragment show = openShow(main, "Mind the Gap");
        RecyclerView episodes = list(show);
        View episodeRow = null;
        for (int i = 0; i < episodes.getAdapter().getItemCount() && episodeRow == null; i++) {
            View row = row(episodes, i);
            if (row != null && row.findViewById(R.id.imgPlay) != null) episodeRow = row;
        }
        assertNotNull(episodeRow);
        AudibleOnDemandItem episode = (AudibleOnDemandItem) episodeRow.findViewById(R.id.lytButton).getTag();

        episodeRow.findViewById(R.id.lytButton).performClick();
        idle(300);
        DialogFragment preview = (DialogFragment) show.getChildFragmentManager().findFragmentByTag("EpisodePreviewDialog");
        assertNotNull(preview);
        assertTrue(texts(preview.getDialog().getWindow().getDecorView()).contains(episode.title));
        // a podcast episode never expires, so neither its row nor its preview tells of an expiry
        assertEquals(View.GONE, preview.getDialog().findViewById(R.id.txtEpisodeExpiry).getVisibility());
        assertTrue(texts(episodeRow).stream().noneMatch(t -> t.contains(app().getLanguageString("later_expires_in"))));

        preview.getDialog().findViewById(R.id.imgPlay).performClick();
        idle(300);
        assertEquals(episode.id, app().playlist.get(0).id);
        assertTrue(app().isOnDemandSelected(episode));
    }

    @Test
    public void aShowIsSharedWithItsLink() throws Exception {
        MainActivity main = startAggregator();
        AudiblesFragment show = openShow(main, "Mind the Gap");

        show.getView().findViewById(R.id.btnShare).performClick();

        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://listen.example/s/15"));
    }

    @Test
    public void anAdultsOnlyShowOpensOnceTheAgeIsConfirmed() throws Exception {
        MainActivity main = startAggregator();
        app().showsFeed.getShowItem("12").isAdultsOnly = true;
        main.findViewById(R.id.lytMenuShows).performClick();
        Fragment podcasts = shown(main);
        waitForText(list(podcasts), "All podcasts");

        rowWithText(list(podcasts), "The Chill Sessions").findViewById(R.id.lytButton).performClick();
        Intent gate = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AgeGateActivity.class.getName(), gate.getComponent().getClassName());
        Activity ageGate = Robolectric.buildActivity(AgeGateActivity.class, gate).setup().get();
        ageGate.findViewById(R.id.btnAgeConfirm).performClick();
        assertTrue(ageGate.isFinishing());
        shadowOf(main).receiveResult(gate, Activity.RESULT_OK, shadowOf(ageGate).getResultIntent());
        idle(300);

        assertTrue(app().settings.contains("AgeOver18"));
        waitFor("the show page", () -> shown(main) instanceof AudiblesFragment);
        assertTrue(texts(main.findViewById(R.id.tlbMain)).contains("The Chill Sessions"));
    }

    @Test
    public void searchNeedsTwoLettersThenListsWhatMatchesByKind() throws Exception {
        MainActivity main = startMain();
        MenuItem search = ((Toolbar) main.findViewById(R.id.tlbMain)).getMenu().findItem(R.id.menSearchView);
        search.expandActionView();
        idle(300);
        assertTrue(shown(main) instanceof SearchFragment);
        search = ((Toolbar) main.findViewById(R.id.tlbMain)).getMenu().findItem(R.id.menSearchView);
        SearchView query = (SearchView) search.getActionView();

        query.setQuery("a", true);
        assertEquals(app().getLanguageString("search_query_short"), ShowToast.latest());

        query.setQuery("Aurora", true);
        Fragment all = main.getSupportFragmentManager().findFragmentByTag("f0");
        assertTrue(all instanceof SearchListFragment);
        waitForText(list(all), "Aurora FM");

        rowWithText(list(all), app().getLanguageString("search_more_results")).findViewById(R.id.txtTitle).performClick();
        idle(300);
        ViewPager2 pages = shown(main).getView().findViewById(R.id.pgrSearch);
        assertTrue(pages.getCurrentItem() > 0);
    }

    /** A logged in user: an account with a session, and the app's data loaded again for it. */
    private static void signIn() throws Exception {
        localserver.AppBackend.Account account = localserver.AppBackend.addAccount("carry@listen.example", "secret123", "Carry");
        app().setAuthorizationInfo(localserver.AppBackend.newSession(account), null, 0);
        app().startInitFeed((o, data) -> { });
        waitFor("the login", () -> app().isUserLoggedIn());
    }

    /** The text of the last toast. */
    private static final class ShowToast {
        static String latest() {
            return ShadowToast.getTextOfLatestToast();
        }
    }

    @Test
    public void theHomePageListsTheEpisodesToCarryOnWith() throws Exception {
        MainActivity main = startAggregator();
        AudiblesFragment show = openShow(main, "Mind the Gap");
        RecyclerView episodes = list(show);
        AudibleOnDemandItem episode = null;
        for (int i = 0; i < episodes.getAdapter().getItemCount() && episode == null; i++) {
            View row = row(episodes, i);
            if (row != null && row.findViewById(R.id.imgPlay) != null) episode = (AudibleOnDemandItem) row.findViewById(R.id.lytButton).getTag();
        }
        assertNotNull(episode);
        final AudibleOnDemandItem started = episode;
        signIn();

        // The user listened to it for two minutes (on this or another device)
        String body = APIManager.getAddSubscriptionBody("listened_until", 120, started.type, Integer.parseInt(started.id));
        okhttp3.Response saved = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(APIManager.getSubscriptionsUrl())
                .addHeader("Authorization", app().getAuthorizationToken())
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body)).build()).execute();
        assertTrue(saved.isSuccessful());
        ListeningManager.getInstance().startSubscriptionsFeed();
        waitFor("the episode in the list", () -> ListeningManager.getInstance().getAudible(started.id) != null);

        main.findViewById(R.id.lytMenuHome).performClick();
        RecyclerView home = list(shown(main));
        waitForText(home, app().getLanguageString("home_continue_listening_header"));
        View row = rowWithText(home, app().getLanguageString("home_continue_listening_header"));
        waitForText((RecyclerView) row.findViewById(R.id.recItems), started.title);
    }
}
