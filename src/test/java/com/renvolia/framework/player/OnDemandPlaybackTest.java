package com.renvolia.framework.player;

import static com.renvolia.framework.player.PlayerHost.runFor;
import static com.renvolia.framework.player.PlayerHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyrolio.magicmyplayer.Application;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class OnDemandPlaybackTest {

    @Rule
    public final PlayerHost host = new PlayerHost();

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    private static OnDemandItem item(String id, int secs) {
        String url = PlayerHost.onDemandUrl(id, secs);
        return new OnDemandItem(id, url, url, "Episode " + id, "Show");
    }

    private static void near(String what, MainApplication app, int positionMs) {
        runUntil(what, () -> app.getOnDemandPosition() >= positionMs && app.getOnDemandPosition() < positionMs + 3000, 10000);
    }

    @Test
    public void playsAListPausesSeeksAndSkips() {
        Application app = host.app;
        PlayerHost.Events events = new PlayerHost.Events();
        app.addAudioEventListener(events);
        app.initOnDemand(new ArrayList<>(Arrays.asList(item("ep1", 600), item("ep2", 600))), 0, false);
        app.startOnDemand(0);
        runUntil("playing", () -> app.getOnDemandState() == PlayerState.PLAYING && app.getOnDemandPosition() > 0, 20000);
        assertEquals(600000, app.getOnDemandDuration());

        app.pauseResumeOnDemand();
        runUntil("paused", () -> app.isOnDemandPaused() && app.getOnDemandState() == PlayerState.PAUSED, 5000);
        int pausedAt = app.getOnDemandPosition();
        runFor(3000);
        assertTrue(app.getOnDemandPosition() < pausedAt + 1000);
        app.pauseResumeOnDemand();
        runUntil("resumed", () -> !app.isOnDemandPaused() && app.getOnDemandPosition() > pausedAt + 1000, 10000);

        app.seekOnDemand(60000);
        near("at 60 s", app, 60000);
        app.forward();
        near("5 minutes on", app, 360000);
        app.rewind();
        near("15 s back", app, 345000);

        app.nextOnDemand();
        runUntil("next item", () -> app.getOnDemandPlaylistIdx() == 1 && events.has(PlayerState.NEXT), 5000);
        runUntil("playing the next item from its start", () -> app.getOnDemandState() == PlayerState.PLAYING && app.getOnDemandPosition() < 3000, 20000);
        app.previousOnDemand();
        runUntil("previous item", () -> app.getOnDemandPlaylistIdx() == 0 && events.has(PlayerState.PREVIOUS), 5000);
        runUntil("playing again", () -> app.getOnDemandState() == PlayerState.PLAYING, 20000);
    }

    @Test
    public void movesOnWhenAnItemEndsAndCompletesAtTheEndOfTheList() {
        Application app = host.app;
        PlayerHost.Events events = new PlayerHost.Events();
        app.addAudioEventListener(events);
        app.initOnDemand(new ArrayList<>(Arrays.asList(item("clip1", 2), item("clip2", 2))), 0, false);
        app.startOnDemand(0);
        runUntil("the second item", () -> app.getOnDemandPlaylistIdx() == 1 && events.has(PlayerState.NEXT), 20000);
        runUntil("the end of the list", () -> events.has(PlayerState.COMPLETE), 20000);
        assertEquals(PlayerState.STOPPED, app.getOnDemandState());
    }

    @Test
    public void keepsTheResumePositionAndStartsFromIt() {
        Application app = host.app;
        app.initOnDemand(new ArrayList<>(Arrays.asList(item("ep7", 600))), 0, false);
        app.startOnDemand(0);
        runUntil("playing", () -> app.getOnDemandState() == PlayerState.PLAYING, 20000);
        app.seekOnDemand(90000);
        near("at 90 s", app, 90000);
        runFor(2000);
        app.stopOnDemand();
        runUntil("stopped", () -> app.getOnDemandState() == PlayerState.STOPPED, 5000);

        OnDemandInfo info = app.getOnDemandInfo("ep7");
        assertNotNull(info);
        assertEquals(600000, info.duration);
        assertTrue(info.toString(), info.position >= 91000 && info.position < 95000);

        app.startOnDemand(info.position);
        runUntil("playing from the saved position", () -> app.getOnDemandState() == PlayerState.PLAYING, 20000);
        near("at the saved position", app, info.position);
    }
}
