package com.renvolia.framework.model.okhttp3;

import com.bratebex.listen.AppTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvolia.framework.controller.FrameworkStart;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import localserver.ConfigBackend;
import localserver.LocalServer;
import localserver.StreamBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AimAdvertManagerTest {

    private MainApplication app;
    private AimAdvertManager manager;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        ConfigBackend.reset();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // the manager keeps the app it was made with; each test has a new app
        AppTestSupport.newProcess();
        manager = AimAdvertManager.getInstance();
        // the app is in the foreground, where feeds load
        Feed.background = false;
    }

    @Test
    public void picksThePreRollFromTheServedFeedFetchesItsAudioAndTracksIt() throws Exception {
        assertEquals(MainApplication.InitStatus.STATUS_INITIALISED, FrameworkStart.init(app));
        List<Object> audio = new ArrayList<>();
        app.aimAdverts.addObserver((o, data) -> audio.add(data));
        List<AimAdvert> started = new ArrayList<>();
        manager.setListener(new AimAdvertManager.AimAdvertManagerListener() {
            public void onPreRollStarted(AimAdvert ad) {
                started.add(ad);
            }

            public void onPreRollStopped(AimAdvert ad) {
            }
        });

        manager.startStreamingWithPreRollId("preroll");
        FrameworkStart.await("advert audio", () -> !audio.isEmpty());
        assertTrue(audio.get(0) instanceof String);
        assertTrue(new File((String) audio.get(0)).length() > 1000);

        // the player reports the pre-roll's start
        manager.audioEventReceived(new AudioEvent(this, PlayerState.PRE_ROLL_STARTED, AudioEvent.AudioType.LIVE));
        assertEquals("ad1", started.get(0).getId());
        FrameworkStart.await("impression calls", () -> StreamBackend.trackingCalls().contains("/track/ad1/impression")
                && StreamBackend.trackingCalls().contains("/track/ad1/start"));
    }

    @Test
    public void stopsOfferingAnAdvertOnceItsDailyCapIsReached() throws Exception {
        AimAdvertFeed feed = new AimAdvertFeed(app);
        feed.parseData(new JSONObject("{\"adUnits\":[{\"id\":\"u\",\"type\":\"preroll\",\"adverts\":["
                + "{\"id\":\"capped\",\"dailyThrottle\":\"2\",\"audioUrl\":\"https://stream.listen.example/adverts/c.wav\"},"
                + "{\"id\":\"expired\",\"endDate\":\"2001-01-01T00:00:00Z\"}]}]}"));
        manager.setAdvertFeed(feed);

        assertEquals("capped", manager.getAdvert("u").getId());
        assertEquals("capped", manager.getAdvertByType("preroll").getId());
        assertNull(manager.getAdvert("u"));
    }
}
