package com.renvolia.framework.player;

import static com.renvolia.framework.player.PlayerHost.runUntil;
import static org.junit.Assert.assertTrue;

import com.cyrolio.magicmyplayer.Application;
import com.renvolia.framework.player.AudioEvent.AudioType;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class TimeShiftTest {

    @Rule
    public final PlayerHost host = new PlayerHost();

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Test
    public void pausesAndShiftsTheWindowOfASeekableLiveStream() {
        Application app = host.app;
        PlayerHost.Events events = new PlayerHost.Events();
        app.addAudioEventListener(events);
        app.initStream("Test FM", "Hits", PlayerHost.LIVE_HLS, PlayerHost.LIVE_HLS, true, true);
        app.startStreaming();
        runUntil("playing", () -> app.getPlayerState() == PlayerState.PLAYING, 20000);
        runUntil("a seekable window", () -> events.all(PlayerState.PROGRESS).stream().anyMatch(e -> e.type == AudioType.LIVE_SEEKABLE), 20000);

        app.pauseResumeLive();
        runUntil("paused", () -> app.isLivePaused() && app.getPlayerState() == PlayerState.PAUSED, 5000);
        assertTrue(app.isPlaying());
        app.pauseResumeLive();
        runUntil("resumed", () -> !app.isLivePaused() && app.getPlayerState() == PlayerState.PLAYING, 10000);

        app.seekTo(500000);
        runUntil("moved back to 500 s", () -> Math.abs(app.getPosition() - 500000) < 2000, 5000);
        app.forwardLive();
        runUntil("40 s forward", () -> Math.abs(app.getPosition() - 540000) < 2000, 5000);
        app.rewindLive();
        runUntil("10 s back", () -> Math.abs(app.getPosition() - 530000) < 2000, 5000);
        app.forwardToLive();
        long liveEdge = app.getDuration() - 3 * 10000;
        runUntil("at the live edge", () -> Math.abs(app.getPosition() - liveEdge) < 2000, 5000);
        runUntil("playing at the live edge", () -> app.getPlayerState() == PlayerState.PLAYING, 20000);
    }
}
