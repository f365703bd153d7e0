package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startMain;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.started;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.bratebex.listen.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;

/**
 * The car mode screen, opened from the station extras: the station's name and one play/stop button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class CarModeActivityTest {

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Test
    public void carModeShowsTheStationAndItsButtonStopsAndPlaysIt() throws Exception {
        MainActivity main = startMain();
        EpisodeAndExtrasTest.playStation(main, "Aurora Chill");
        NowPlayingActivity nowPlaying = EpisodeAndExtrasTest.nowPlaying(main);
        nowPlaying.findViewById(R.id.btnMore).performClick();
        StationMoreActivity extras = Robolectric.buildActivity(StationMoreActivity.class, started(nowPlaying)).setup().get();
        extras.findViewById(R.id.txtCarMode).performClick();
        Intent next = started(extras);
        assertEquals(CarModeActivity.class.getName(), next.getComponent().getClassName());

        CarModeActivity carMode = Robolectric.buildActivity(CarModeActivity.class, next).setup().get();
        assertEquals("Aurora Chill", ((TextView) carMode.findViewById(R.id.txtStation)).getText().toString());
        carMode.findViewById(R.id.btnPlayerPlayStop).performClick();
        waitFor("the station stopped", () -> !app().isPlaying());
        carMode.findViewById(R.id.btnPlayerPlayStop).performClick();
        waitFor("the station playing again", () -> app().isPlaying());
    }
}
