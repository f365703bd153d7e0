package com.bratebex.listen.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.storage.AppPreferences;

import com.bratebex.listen.AppTestSupport;


import localserver.ConfigBackend;
import localserver.LocalServer;
import localserver.SdkBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start hands the user's consent to the SDK and starts it with the client configured in
 * the app's config, which registers a framework on the SDK's server.
 */
@RunWith(RobolectricTestRunner.class)
public class SerendipityManagerTest {

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Test
    public void appStartStartsTheSdkWithTheConfiguredClient() throws Exception {
        String config = LocalServer.dataString("config/partner_app_android_config_9_0.xml");
        if (!config.contains("<serendipity>")) {
            ConfigBackend.setConfig(config.replace("</config>", "<serendipity><clientId>radio-app-android</clientId>"
                    + "<clientSecret>c0ntext-sdk-radio-app</clientSecret></serendipity></config>"));
        }
        AppTestSupport.newProcess();
        int before = SdkBackend.frameworks().size();
        AppTestSupport.start();
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 20000;
        while (!preferences.isFrameworkRegistered() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(preferences.isFrameworkRegistered());
        assertTrue(SdkBackend.frameworks().size() > before);
        assertNotNull(SdkBackend.framework(preferences.getFrameworkData().getFrameworkId()));
    }
}
