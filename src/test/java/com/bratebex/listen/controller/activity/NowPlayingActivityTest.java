package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.AppTestSupport.load;
import static com.bratebex.listen.AppTestSupport.signIn;
import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.idle;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.rowWithText;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startMain;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.started;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.texts;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.StationManager;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The now playing screen of a live station and the station's extras (more screen, sleep timer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class NowPlayingActivityTest {

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        localserver.LocalServer.start();
    }

    /** Plays a station from the home page and opens now playing from the play bar. */
    static NowPlayingActivity openNowPlaying() throws Exception {
        return openNowPlaying(startMain());
    }

    static NowPlayingActivity openNowPlaying(MainActivity main) throws Exception {
        RecyclerView home = main.findViewById(R.id.recItems);
        waitFor("the stations", () -> home.getAdapter().getItemCount() > 2);
        rowWithText(home, "Aurora Chill").performClick();
        waitFor("the station playing", () -> app().isPlaying());
        return EpisodeAndExtrasTest.nowPlaying(main);
    }

    /** Now playing shows the song the station's now-playing feed has from the server. */
    private static boolean showsTheSong(NowPlayingActivity nowPlaying) {
        NowPlayingItem song = app().nowPlayingStoppedFeed.getItem();
        return song != null && texts(nowPlaying.findViewById(R.id.lytInfo)).contains(song.eventSongTitle);
    }

    @Test
    public void nowPlayingShowsTheStationsSongAndNextChangesTheStation() throws Exception {
        MainActivity main = startMain();
        NowPlayingActivity nowPlaying = openNowPlaying(main);
        // while the station plays, the song the server names is on now playing, the play bar and the notification
        waitFor("the song from the server", () -> app().nowPlayingStoppedFeed.getItem() != null);
        idle(500);
        String song = app().nowPlayingStoppedFeed.getItem().getTrackInfo();
        waitFor("the song on now playing", () -> app().isPlaying() && showsTheSong(nowPlaying));
        waitFor("the song on the play bar", () -> texts(main.findViewById(R.id.lytPlaybarText)).contains(song));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the song in the notification", () -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> song.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));

        // In a premium app, changing station is for paying listeners (others are offered premium)
        signIn("pat@example.org", "password1").premiumState = "active";
        load(app().initFeed.premiumStatusFeed, () -> app().initFeed.startPremiumStatusFeed((o, data) -> { }));
        String before = app().currentStation.getId();
        nowPlaying.findViewById(R.id.btnNext).performClick();
        idle(300);
        assertNotEquals(before, app().currentStation.getId());
        waitFor("the new station's song", () -> showsTheSong(nowPlaying));
    }

    @Test
    public void skippingATrackOffersPremiumToAnUnpaidUserAndSkipsForAPaidOne() throws Exception {
        NowPlayingActivity nowPlaying = openNowPlaying();
        View skip = nowPlaying.findViewById(R.id.btnRadioSkip);
        assertTrue(skip.isShown());
        skip.performClick();
        idle(300);
        assertNotNull(nowPlaying.getSupportFragmentManager().findFragmentByTag("PremiumDialog"));
        assertTrue(app().isPlaying());

        signIn("pat@example.org", "password1").premiumState = "active";
        load(app().initFeed.premiumStatusFeed, () -> app().initFeed.startPremiumStatusFeed((o, data) -> { }));
        waitFor("a time-shift window", () -> app().getDuration() > 300000);
        app().seekTo((int) (app().getDuration() - 180000));
        waitFor("behind live", () -> !StationManager.getInstance().isLive());
        long before = app().getPosition();
        skip.performClick();
        waitFor("the track skipped", () -> app().getPosition() > before + 30000);
    }

    @Test
    public void theSleepTimerFromTheStationExtrasStopsPlayback() throws Exception {
        NowPlayingActivity nowPlaying = openNowPlaying();
        nowPlaying.findViewById(R.id.btnMore).performClick();
        Intent more = started(nowPlaying);
        assertEquals(StationMoreActivity.class.getName(), more.getComponent().getClassName());
        StationMoreActivity stationMore = Robolectric.buildActivity(StationMoreActivity.class, more).setup().get();
        idle(200);
        stationMore.findViewById(R.id.txtSleepTimer).performClick();
        Intent sleep = started(stationMore);
        assertEquals(SleepActivity.class.getName(), sleep.getComponent().getClassName());
        ActivityController<SleepActivity> sleepController = Robolectric.buildActivity(SleepActivity.class, sleep).setup();
        idle(200);
        // the screen made again, as after a rotation, shows the same dialog
        SleepActivity sleepActivity = sleepController.recreate().get();
        idle(200);
        DialogFragment dialog = (DialogFragment) sleepActivity.getSupportFragmentManager().findFragmentByTag("SleepDialog");
        assertEquals(app().getLanguageString("settings_sleep_timer"), shadowOf((AlertDialog) dialog.getDialog()).getTitle().toString());
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(sleepActivity.isFinishing());

        assertTrue(app().isPlaying());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(16));
        waitFor("the sleep timer", () -> app().getPlayerState() == PlayerState.STOPPED);
    }
}
