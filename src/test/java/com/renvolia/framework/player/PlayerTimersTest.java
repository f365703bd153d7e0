package com.renvolia.framework.player;

import static com.renvolia.framework.player.PlayerHost.runFor;
import static com.renvolia.framework.player.PlayerHost.runUntil;
import static org.junit.Assert.assertEquals;

import com.cyrolio.magicmyplayer.Application;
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
public class PlayerTimersTest {

    @Rule
    public final PlayerHost host = new PlayerHost();

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Test
    public void alarmTimerStartsTheStationAndSleepTimerStopsIt() {
        Application app = host.app;
        app.initStream("Test FM", "Hits", PlayerHost.LIVE_WAV, PlayerHost.LIVE_WAV, true, true);

        app.setAlarmTimer(5000);
        runFor(4000);
        assertEquals(PlayerState.IDLE, app.getPlayerState());
        runUntil("woken by the alarm", () -> app.getPlayerState() == PlayerState.PLAYING, 20000);

        app.setSleepTimer(10000);
        runFor(8000);
        assertEquals(PlayerState.PLAYING, app.getPlayerState());
        runUntil("sent to sleep", () -> app.getPlayerState() == PlayerState.STOPPED, 10000);
    }
}
