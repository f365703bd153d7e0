package com.renvolia.framework.model.okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvolia.framework.controller.FrameworkStart;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.DynamicHostManager;

import localserver.ConfigBackend;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class FeedEngineTest {

    private static final String CONFIG = "GET apps1.config-host.example /startup/partner/stationapps/partner_app_android_config_9_0.xml -> ";

    private Context context;

    @Before
    public void setUp() {
        LocalServer.start();
        ConfigBackend.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /** The next test class finds the server as it started. */
    @After
    public void resetServer() {
        ConfigBackend.reset();
    }

    private String appName() {
        ConfigFeed feed = new ConfigFeed();
        assertTrue(feed.load(context, FrameworkStart.CONFIG_URL, -1, true));
        return feed.getValue("text", "appName");
    }

    @Test
    public void cachesTheConfigAndRevalidatesItWithIfModifiedSince() {
        ConfigBackend.setConfig(LocalServer.dataString("config/partner_app_android_config_9_0.xml")
                .replace("<appName>Listen</appName>", "<appName>First</appName>"));
        assertEquals("First", appName());

        // unchanged on the server: 304, the cached copy is used
        assertEquals("First", appName());
        assertEquals(CONFIG + "304", ConfigBackend.requests.get(ConfigBackend.requests.size() - 1));

        // server down: still the cached copy
        ConfigBackend.down = true;
        assertEquals("First", appName());

        // changed on the server: the new copy replaces the cached one
        ConfigBackend.down = false;
        ConfigBackend.setConfig(LocalServer.dataString("config/partner_app_android_config_9_0.xml"));
        assertEquals("Listen", appName());
        assertEquals(CONFIG + "200", ConfigBackend.requests.get(ConfigBackend.requests.size() - 1));
    }

    @Test
    public void swapsInTheFastestWorkingHostOfItsType() {
        DynamicHostManager hosts = DynamicHostManager.getInstance();
        hosts.initHosts(context);
        hosts.setResponseTime("advertHost", "https://slow-ads.example/v1/adverts", 900);
        hosts.setResponseTime("advertHost", "https://ads.listen.example/v1/adverts", 100);

        AimAdvertFeed feed = new AimAdvertFeed(context);
        feed.init(context);
        feed.setUrl("https://old-ads.example:8443/v1/adverts?country=gb");
        assertEquals("https://ads.listen.example:8443/v1/adverts?country=gb", feed.getUrl());

        hosts.setError("advertHost", "https://ads.listen.example/v1/adverts");
        feed.setUrl("https://old-ads.example/v1/adverts");
        assertEquals("https://slow-ads.example/v1/adverts", feed.getUrl());
    }
}
