package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.idle;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.rowWithText;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startMain;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.started;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.texts;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.viewWithText;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.AppTestSupport;
import com.bratebex.listen.R;
import com.bratebex.listen.model.video.EventsVideo;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The video events on the home list, an event's page with its status, countdown and highlights, and
 * the player, which a highlight that needs an account opens only after a login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class VideoEventsTest {

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        localserver.LocalServer.start();
    }

    private static VideoEventActivity open(VideoEventItem event) throws InterruptedException {
        Intent intent = new Intent(app(), VideoEventActivity.class).putExtra("videoEventItem", event);
        VideoEventActivity page = Robolectric.buildActivity(VideoEventActivity.class, intent).setup().get();
        idle(200);
        return page;
    }

    @Test
    public void theLiveEventOnHomeOpensItsPageAndItsHighlightsAskForALoginFirst() throws Exception {
        MainActivity main = startMain();
        RecyclerView home = main.findViewById(R.id.recItems);
        waitForText(home, "Aurora Live Lounge");

        rowWithText(home, "Aurora Live Lounge").findViewById(R.id.lytButton).performClick();
        Intent next = started(main);
        assertEquals(VideoEventActivity.class.getName(), next.getComponent().getClassName());
        VideoEventActivity page = Robolectric.buildActivity(VideoEventActivity.class, next).setup().get();
        idle(200);
        List<String> shown = texts(page.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(app().getLanguageString("video_event_live")));
        assertTrue(shown.contains(app().getLanguageString("video_watch_live")));

        RecyclerView highlights = page.findViewById(R.id.recHighlightItems);
        rowWithText(highlights, "Backstage with The Lanterns").findViewById(R.id.lytButton).performClick();
        assertEquals(LoginActivity.class.getName(), started(page).getComponent().getClassName());

        app().initFeed.setUserId(String.valueOf(AppTestSupport.signIn("listener@example.org", "secret12").id));
        rowWithText(highlights, "Backstage with The Lanterns").findViewById(R.id.lytButton).performClick();
        Intent player = started(page);
        assertEquals(VideoPlayerTestActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Backstage with The Lanterns", ((EventsVideo) player.getSerializableExtra("videoHighlightItem")).getTitle());
    }

    @Test
    public void anEventComingUpCountsDownAndNeedsALoginToWatch() throws Exception {
        startMain();
        VideoEventItem comingUp = VideoManager.getInstance().getLivestreamEvents().get(0);
        VideoEventActivity page = open(comingUp);

        assertEquals(String.valueOf(comingUp.getCountdown().getDays()), ((android.widget.TextView) page.findViewById(R.id.txtDaysValue)).getText().toString());
        View signIn = viewWithText(page.findViewById(R.id.lytButton), app().getLanguageString("video_sign_in_before"));
        assertTrue(signIn != null && signIn.isShown());
        page.findViewById(R.id.lytButton).performClick();
        assertEquals(LoginActivity.class.getName(), started(page).getComponent().getClassName());
    }

    @Test
    public void anOnDemandEventPlaysItsHighlightsInOrder() throws Exception {
        startMain();
        VideoEventActivity page = open(VideoManager.getInstance().getOnDemandEvents().get(0));

        RecyclerView highlights = page.findViewById(R.id.recHighlightItems);
        ScreenTestSupport.row(highlights, 0).findViewById(R.id.lytButton).performClick();
        Intent player = started(page);
        assertEquals(VideoPlayerTestActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Winter Song", ((EventsVideo) player.getSerializableExtra("videoHighlightItem")).getTitle());

        // the player screen opens; without Play services' cast module it says casting is not available
        VideoPlayerTestActivity screen = Robolectric.buildActivity(VideoPlayerTestActivity.class, player).setup().get();
        assertTrue(texts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.ui_cast_error)));
    }
}
