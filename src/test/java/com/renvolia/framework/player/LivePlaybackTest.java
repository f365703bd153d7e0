package com.renvolia.framework.player;

import static com.renvolia.framework.player.PlayerHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import localserver.StreamBackend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class LivePlaybackTest {

    @Rule
    public final PlayerHost host = new PlayerHost();

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Test
    public void playsTheSelectedStationAndPassesOnItsNowPlaying() {
        PlayerHost.Events events = new PlayerHost.Events();
        host.app.addAudioEventListener(events);

        host.app.initStream("Test FM", "Hits", PlayerHost.LIVE_WAV, PlayerHost.LIVE_WAV, true, true);
        host.app.startStreaming();
        runUntil("playing", () -> host.app.getPlayerState() == PlayerState.PLAYING, 20000);
        assertTrue(host.app.isPlaying());

        runUntil("stream metadata", () -> events.has(PlayerState.METADATA), 20000);
        String first = events.all(PlayerState.METADATA).get(0).data.getString("metadata");
        assertTrue(first, first.startsWith("StreamTitle='" + StreamBackend.titleFor("testfm", 0) + "'"));
        assertEquals(first, host.app.getMetadata());

        host.app.stopStreaming();
        runUntil("stopped", () -> host.app.getPlayerState() == PlayerState.STOPPED, 5000);
        assertFalse(host.app.isPlaying());
    }
}
