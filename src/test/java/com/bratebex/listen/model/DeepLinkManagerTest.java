package com.bratebex.listen.model;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.AppTestSupport.start;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.shown;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.texts;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.fragment.AudiblesFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.AppBackend;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkManagerTest {

    /** Before the app is made, so its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Before
    public void setUp() {
        AppBackend.reset();
        DeepLinkManager.getInstance().clearLink();
        DeepLinkManager.getInstance().setUniversalLinkId(null);
    }

    @Test
    public void anAppLinkIsKeptForTheMainScreenWhichOpensWithoutTheLoginOffer() throws Exception {
        Intent next = start(new Intent(Intent.ACTION_VIEW, Uri.parse("radioapp://aurora_chill")));

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        DeepLink link = DeepLinkManager.getInstance().getDeepLink();
        assertEquals(DeepLinkActionType.STATION_CODE, link.action);
        assertEquals("aurora_chill", link.segment1);
        assertTrue(link.play);
    }

    @Test
    public void aWebLinkGoesToTheBackendAsTheUniversalLinkIdAndOpensTheShowItStandsFor() throws Exception {
        Intent next = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://listen.example/s/11")));

        assertEquals("/s/11", DeepLinkManager.getInstance().getUniversalLinkId());
        assertTrue(app().initFeed.getUrl().contains(",/s/11/"));
        // the backend answers with the app link: a link, so the first run's login is not offered
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor("the show page", () -> shown(main) instanceof AudiblesFragment);
        assertTrue(texts(main.findViewById(R.id.tlbMain)).contains("Aurora Breakfast Podcast"));
    }

    @Test
    public void hostsMapToTheirActions() {
        DeepLinkManager links = DeepLinkManager.getInstance();
        links.setLink(Uri.parse("radioapp://podcast/123/456"));
        assertEquals(DeepLinkActionType.PODCAST, links.getDeepLink().action);
        assertEquals("123", links.getDeepLink().segment1);
        assertEquals("456", links.getDeepLink().segment2);
        assertFalse(links.getDeepLink().play);
        links.setLink(Uri.parse("radioapp://web?url=https://www.listen.example/a=b"));
        assertEquals(DeepLinkActionType.WEB, links.getDeepLink().action);
        assertEquals("https://www.listen.example/a=b", links.getDeepLink().getUrl());
        links.setLink(null);
        assertNull(links.getDeepLink());
    }
}
