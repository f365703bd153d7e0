package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.idle;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.settingsTab;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.shown;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.signIn;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startMain;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.ContinueListeningFragment;
import com.bratebex.listen.controller.fragment.MyListScreensTest;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ListeningManager;
import com.renvolia.framework.player.PacedAudioTrack;
import com.renvolia.framework.player.PlayerHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * The settings tab (switches, log out) and the my list tab (continue listening).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp", shadows = PacedAudioTrack.class)
public class SettingsAndMyListTest {

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        localserver.LocalServer.start();
    }

    @Test
    public void theAutoplaySwitchIsKept() throws Exception {
        MainActivity main = startMain();
        settingsTab(main);
        CompoundButton autoplay = main.findViewById(R.id.swiAutoplay);
        boolean before = app().isAutoPlay();
        autoplay.performClick();
        idle(100);
        assertEquals(!before, app().isAutoPlay());
        assertEquals(!before, app().settings.getBoolean("autoplay"));
    }

    @Test
    public void loggingOutFromTheSettingsEndsTheSession() throws Exception {
        MainActivity main = startMain();
        signIn();
        settingsTab(main);
        assertTrue(app().isUserLoggedIn());
        main.findViewById(R.id.btnAccountLogout).performClick();
        idle(200);
        DialogFragment dialog = (DialogFragment) shown(main).getChildFragmentManager().findFragmentByTag("LogoutCheckDialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the logout", () -> !app().isUserLoggedIn());
    }

    @Test
    public void anEpisodeStoppedOnNowPlayingIsListedResumedAndSwipedAway() throws Exception {
        PlayerHost.registerRawDecoder();
        MainActivity main = startMain();
        signIn();
        AudibleOnDemandItem episode = EpisodeAndExtrasTest.playEpisode(main, "Mind the Gap");
        // now playing covers the main screen, which Android stops until it comes back
        main.findViewById(R.id.btnNowPlaying).performClick();
        ScreenTestSupport.mainController.pause();
        ActivityController<NowPlayingActivity> nowPlayingController = Robolectric.buildActivity(NowPlayingActivity.class, ScreenTestSupport.started(main)).setup();
        ScreenTestSupport.mainController.stop();
        NowPlayingActivity nowPlaying = nowPlayingController.get();
        SeekBar bar = nowPlaying.findViewById(R.id.skProgress);
        bar.setProgress(50);
        nowPlaying.seekBarChangeListener.onStopTrackingTouch(bar);
        waitFor("half way", () -> app().getOnDemandPosition() >= episode.getDurationMs() / 2);
        ListeningManager listening = ListeningManager.getInstance();
        // the progress is sent at most every 10 s of wall time, and the list takes the episode from the server's answer
        waitFor("the progress on the server", () -> !listening.getAudibles().isEmpty());
        idle(3000);
        nowPlaying.findViewById(R.id.btnPodcastPlayerPlayStop).performClick();
        waitFor("paused", () -> app().isOnDemandPaused());
        int stoppedAt = app().getOnDemandPosition();
        nowPlaying.finish();
        nowPlayingController.pause();
        ScreenTestSupport.mainController.restart().resume();
        nowPlayingController.stop().destroy();

        RecyclerView list = MyListScreensTest.myListPage(main, 0, ContinueListeningFragment.class).getView().findViewById(R.id.recItems);
        waitFor("the episode in progress", () -> list.getAdapter().getItemCount() > 0);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getItemCount() && position < 0; i++) {
            View row = ScreenTestSupport.row(list, i);
            if (row != null && ScreenTestSupport.texts(row).toString().contains(episode.title)) position = i;
        }
        assertTrue("the episode is listed", position >= 0);

        ScreenTestSupport.row(list, position).findViewById(R.id.imgPlay).performClick();
        waitFor("playing again", () -> app().isOnDemandPlaying() && app().getOnDemandPosition() > 0);
        assertTrue(app().getOnDemandPosition() + " near " + stoppedAt, Math.abs(app().getOnDemandPosition() - stoppedAt) < 30000);
        app().stopOnDemand();

        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        waitFor("the episode off the list", () -> listening.getAudibles().isEmpty());
        idle(500);
        assertFalse(ScreenTestSupport.listTexts(list).toString().contains(episode.title));
        // the server's list, loaded again, no longer holds it
        listening.startSubscriptionsFeed();
        idle(2000);
        assertFalse(listening.containsAudible(episode.id));
    }
}
