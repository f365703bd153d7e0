package com.renvolia.framework.player;

import static com.renvolia.framework.player.PlayerHost.runUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrolio.magicmyplayer.Application;
import com.renvolia.framework.model.okhttp3.AimAdvertManager;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import localserver.LocalServer;
import localserver.StreamBackend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class PreRollTest {

    @Rule
    public final PlayerHost host = new PlayerHost();

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Test
    public void playsTheAdvertBeforeTheStationAndReportsItsProgress() {
        // Robolectric's MediaPlayer plays nothing itself: it is told the length of the cached advert file.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
                (int) ((new File((String) ReflectionHelpers.getField(dataSource, "dataSource")).length() - 44) * 1000
                        / (StreamBackend.SAMPLE_RATE * 2)), 0));
        Application app = host.app;
        PlayerHost.Events events = new PlayerHost.Events();
        app.addAudioEventListener(events);
        app.initStream("Test FM", "Hits", PlayerHost.LIVE_WAV, PlayerHost.LIVE_WAV, true, true);

        AimAdvertManager.getInstance().startStreamingWithPreRollType("preroll");
        runUntil("advert started", () -> events.has(PlayerState.PRE_ROLL_STARTED) && app.isPreRollPlaying(), 20000);
        runUntil("advert complete", () -> events.has(PlayerState.PRE_ROLL_COMPLETE), 30000);
        runUntil("station playing after the advert", () -> !app.isPreRollPlaying() && app.getPlayerState() == PlayerState.PLAYING, 20000);
        assertTrue(events.has(PlayerState.PRE_ROLL_MIDPOINT));

        runUntil("tracking calls", () -> StreamBackend.trackingCalls().containsAll(Arrays.asList("/track/ad1/impression",
                "/track/ad1/start", "/track/ad1/firstQuartile", "/track/ad1/midpoint", "/track/ad1/thirdQuartile",
                "/track/ad1/complete")), 10000);
        assertFalse(app.isPreRollPlaying());
    }
}
