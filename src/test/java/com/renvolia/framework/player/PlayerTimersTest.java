package com.renvolia.framework.player;

import static com.renvolia.framework.player.PlayerHost.runFor;
import static com.renvolia.framework.player.PlayerHost.runUntil;
import static org.junit.Assert.assertEquals;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class PlayerTimersTest {

    @Test
    public void alarmTimerStartsTheStationAndSleepTimerStopsIt() {
        PlayerHost host = PlayerHost.start();
        MainApplication app = host.app;
        app.initStream(new Station("Test FM", "Hits", PlayerHost.LIVE_WAV, PlayerHost.LIVE_WAV, null, "audio/wav", "audio/wav"), true, true);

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
