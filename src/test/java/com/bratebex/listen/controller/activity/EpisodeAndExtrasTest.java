package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.idle;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.row;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.rowWithText;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.shown;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.signIn;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startAggregator;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startMain;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.started;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.texts;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.APIManager;
import com.renvolia.framework.player.PacedAudioTrack;
import com.renvolia.framework.player.PlayerHost;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;

/**
 * Now playing with an episode (seek, -30 s / +30 s, restart, tracklist), back to live on a
 * time-shifted station, and the extras of a station and of an episode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp", shadows = PacedAudioTrack.class)
public class EpisodeAndExtrasTest {

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Before
    public void setUp() {
        PlayerHost.registerRawDecoder();
    }

    /** Opens the show from the shows tab and plays its first episode from the episode row. */
    static AudibleOnDemandItem playEpisode(MainActivity main, String show) throws Exception {
        return playEpisode(main, show, 0);
    }

    /** Opens the show from the shows tab and plays the episode (0 the newest) from its row. */
    static AudibleOnDemandItem playEpisode(MainActivity main, String show, int index) throws Exception {
        main.findViewById(R.id.lytMenuShows).performClick();
        waitForText(shown(main).getView().findViewById(R.id.recItems), show);
        rowWithText(shown(main).getView().findViewById(R.id.recItems), show).findViewById(R.id.lytButton).performClick();
        waitFor("the show page", () -> shown(main) instanceof AudiblesFragment);
        RecyclerView episodes = shown(main).getView().findViewById(R.id.recItems);
        waitFor("the episodes", () -> episodes.getVisibility() == View.VISIBLE);
        for (int i = 0; i < episodes.getAdapter().getItemCount(); i++) {
            View episode = row(episodes, i);
            if (episode != null && episode.findViewById(R.id.imgPlay) != null && index-- == 0) {
                episode.findViewById(R.id.imgPlay).performClick();
                waitFor("the episode playing", () -> app().isOnDemandPlaying() && app().getOnDemandPosition() > 0);
                return (AudibleOnDemandItem) app().playlist.get(0);
            }
        }
        throw new AssertionError("no episodes");
    }

    /** Plays the station from the home page. */
    public static void playStation(MainActivity main, String station) throws Exception {
        RecyclerView home = main.findViewById(R.id.recItems);
        waitFor("the stations", () -> home.getAdapter().getItemCount() > 2);
        rowWithText(home, station).performClick();
        waitFor("the station playing", () -> app().isPlaying());
    }

    /** Opens now playing from the play bar. */
    static NowPlayingActivity nowPlaying(MainActivity main) throws Exception {
        main.findViewById(R.id.btnNowPlaying).performClick();
        Intent next = started(main);
        assertEquals(NowPlayingActivity.class.getName(), next.getComponent().getClassName());
        NowPlayingActivity nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class, next).setup().get();
        idle(300);
        return nowPlaying;
    }

    private static void near(String what, int ms) throws InterruptedException {
        waitFor(what, () -> app().getOnDemandPosition() >= ms && app().getOnDemandPosition() < ms + 10000);
    }

    @Test
    public void anEpisodeIsSeekedSkippedThirtySecondsAndRestarted() throws Exception {
        MainActivity main = startAggregator();
        playEpisode(main, "Mind the Gap");
        NowPlayingActivity nowPlaying = nowPlaying(main);
        assertEquals(View.VISIBLE, nowPlaying.findViewById(R.id.lytPodcastControls).getVisibility());

        SeekBar bar = nowPlaying.findViewById(R.id.skProgress);
        bar.setProgress(50);
        nowPlaying.seekBarChangeListener.onStopTrackingTouch(bar);
        near("half way", 900000);
        nowPlaying.findViewById(R.id.btnForward30Secs).performClick();
        near("30 s on", 930000);
        nowPlaying.findViewById(R.id.btnRewind).performClick();
        near("30 s back", 900000);
        nowPlaying.findViewById(R.id.btnRestart).performClick();
        waitFor("the start", () -> app().getOnDemandPosition() < 10000);
    }

    @Test
    public void aTimeShiftedStationGoesBackToLive() throws Exception {
        MainActivity main = startMain();
        playStation(main, "Aurora Chill");
        waitFor("a time-shift window", () -> app().getDuration() > 300000);
        app().seekTo((int) (app().getDuration() - 180000));
        waitFor("behind live", () -> !StationManager.getInstance().isLive());

        NowPlayingActivity nowPlaying = nowPlaying(main);
        assertEquals(View.VISIBLE, nowPlaying.findViewById(R.id.lytRadioSeekableControls).getVisibility());
        View live = nowPlaying.findViewById(R.id.btnRadioLive1);
        View badge = nowPlaying.findViewById(R.id.lytLiveSeekable);
        assertTrue(live.isShown());
        assertFalse(badge.isShown() || nowPlaying.findViewById(R.id.btnLive).isShown());
        live.performClick();
        waitFor("live again", () -> StationManager.getInstance().isLive() && !live.isShown() && badge.isShown());
        assertTrue(texts(badge).contains(app().getLanguageString("now_playing_live")));
    }

    @Test
    public void aListenAgainEpisodeShowsTheTracksItPlayed() throws Exception {
        MainActivity main = startMain();
        // yesterday's, which is over whatever the time of day
        playEpisode(main, "Breakfast with Sam and Priya", 1);
        NowPlayingActivity nowPlaying = nowPlaying(main);
        assertEquals(View.VISIBLE, nowPlaying.findViewById(R.id.lytTrackList).getVisibility());

        RecyclerView tracks = nowPlaying.findViewById(R.id.recTracklistItems);
        waitFor("the tracks", () -> tracks.getVisibility() == View.VISIBLE && tracks.getAdapter().getItemCount() > 3);
        waitForText(tracks, "Golden Hour");
        assertTrue(texts(rowWithText(tracks, "Golden Hour")).contains("The Lanterns"));
    }

    @Test
    public void theStationExtrasOpenTheScheduleMailTheStudioAndShare() throws Exception {
        MainActivity main = startMain();
        playStation(main, "Aurora Chill");
        NowPlayingActivity nowPlaying = nowPlaying(main);
        nowPlaying.findViewById(R.id.btnMore).performClick();
        Intent more = started(nowPlaying);

        StationMoreActivity extras = Robolectric.buildActivity(StationMoreActivity.class, more).setup().get();
        extras.findViewById(R.id.lytSchedule).performClick();
        Intent schedule = started(extras);
        assertEquals(BrowserActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals("https://www.listen.example/aurora_chill/schedule", schedule.getStringExtra("url"));
        assertTrue(extras.isFinishing());

        extras = Robolectric.buildActivity(StationMoreActivity.class, more).setup().get();
        extras.findViewById(R.id.lytPlaylist).performClick();
        assertEquals("Aurora Chill playlist", started(extras).getStringExtra("title"));

        extras = Robolectric.buildActivity(StationMoreActivity.class, more).setup().get();
        extras.findViewById(R.id.lytMessage).performClick();
        Intent mail = started(extras).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("studio@aurora-chill.listen.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        extras = Robolectric.buildActivity(StationMoreActivity.class, more).setup().get();
        extras.findViewById(R.id.txtShare).performClick();
        Intent chooser = started(extras);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://listen.example/s/aurora_chill"));
    }

    /** The signed-in user's list as the subscriptions service holds it. */
    private static String serverList() throws Exception {
        okhttp3.Response response = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(APIManager.getSubscriptionsUrl()).addHeader("Authorization", app().getAuthorizationToken()).build()).execute();
        return response.body().string();
    }

    private static boolean serverHas(String text) {
        try {
            return serverList().contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void theEpisodeExtrasFollowTheShowAndShareTheEpisode() throws Exception {
        MainActivity main = startAggregator();
        signIn();
        AudibleOnDemandItem episode = playEpisode(main, "Mind the Gap");
        NowPlayingActivity nowPlaying = nowPlaying(main);
        nowPlaying.findViewById(R.id.btnPodcastMore).performClick();
        Intent more = started(nowPlaying);
        assertEquals(OnDemandMoreActivity.class.getName(), more.getComponent().getClassName());

        OnDemandMoreActivity extras = Robolectric.buildActivity(OnDemandMoreActivity.class, more).setup().get();
        View subscribe = (View) extras.findViewById(R.id.txtSubscription).getParent();
        subscribe.performClick();
        waitFor("the show followed on the server", () -> {
            try {
                return serverList().contains("\"type\":\"subscribe\"");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(serverList().contains("\"entity_id\":15"));
        // the app reloads the list (and the followed shows' episodes) once the server has it
        waitFor("the list reloaded", () -> !SubscriptionsManager.getInstance().getAudibles().isEmpty());
        subscribe.performClick();
        waitFor("the show no longer followed", () -> {
            try {
                return !serverList().contains("\"type\":\"subscribe\"");
            } catch (Exception e) {
                return false;
            }
        });

        extras.findViewById(R.id.txtShare).performClick();
        Intent share = started(extras).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://listen.example/a/" + episode.id));
    }

    /** Unfollowed as soon as the server has the show, before the app has reloaded its list. */
    @Test
    public void anUnfollowRightAfterTheFollowRemovesTheShowOnTheServer() throws Exception {
        MainActivity main = startAggregator();
        signIn();
        playEpisode(main, "Aurora Breakfast Podcast");
        NowPlayingActivity nowPlaying = nowPlaying(main);
        nowPlaying.findViewById(R.id.btnPodcastMore).performClick();
        OnDemandMoreActivity extras = Robolectric.buildActivity(OnDemandMoreActivity.class, started(nowPlaying)).setup().get();
        TextView subscription = extras.findViewById(R.id.txtSubscription);
        ((View) subscription.getParent()).performClick();
        waitFor("the show followed on the server", () -> serverHas("\"entity_id\":11"));
        // and the app has read the server's answer, which gives its record the server's id
        java.lang.reflect.Field records = SubscriptionsManager.class.getDeclaredField("subscriptions");
        records.setAccessible(true);
        waitFor("the follow's answer", () -> {
            try {
                return ((java.util.List<?>) records.get(SubscriptionsManager.getInstance())).stream().allMatch(r -> ((com.bratebex.listen.model.Subscription) r).id > 0);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(app().getLanguageString("more_subscribed"), subscription.getText().toString());
        ((View) subscription.getParent()).performClick();
        waitFor("the show no longer followed on the server", () -> !serverHas("\"type\":\"subscribe\""));
        assertEquals(app().getLanguageString("more_subscribe"), subscription.getText().toString());
    }
}
