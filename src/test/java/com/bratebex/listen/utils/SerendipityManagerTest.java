package com.bratebex.listen.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import app.storage.AppPreferences;

import com.bratebex.listen.AppTestSupport;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.ScreenTestSupport;
import com.norrilor.serendipity.internal.PlayServicesHost;
import com.norrilor.serendipity.internal.SdkTestSupport;
import com.sourcepoint.cmplibrary.creation.FactoryKt;

import localserver.AppBackend;
import localserver.ConfigBackend;
import localserver.LocalServer;
import localserver.SdkBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start hands the user's consent to the SDK and starts it with the client configured in
 * the app's config, which registers a framework on the SDK's server; consent given later in the same
 * run starts the SDK's tracking.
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

    @Test
    @Config(shadows = {PlayServicesHost.ShadowAvailability.class, PlayServicesHost.ShadowLocationServices.class,
            PlayServicesHost.ShadowActivityRecognition.class})
    public void consentGivenInTheConsentMessageStartsLocationAndActivityUpdatesInTheSameRun() throws Exception {
        SdkTestSupport.resetProcessState();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
        AppBackend.reset();
        AppTestSupport.app().settings.set("userIdv9", "-1");
        AppTestSupport.app().settings.set("RequestedLocationPermission", true);
        AppTestSupport.app().settings.save();
        Intent main = AppTestSupport.start(new Intent(Intent.ACTION_MAIN));
        // the SDK starts before the user has answered, and tracks no one
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        ScreenTestSupport.waitFor("the SDK", () -> preferences.isFrameworkRegistered() && preferences.getConfig() != null);
        assertTrue(PlayServicesHost.calls("requestLocationUpdates").isEmpty());

        // the main screen asks for consent, and the user gives it
        FactoryKt.keptConsent = "CPlisten1";
        try {
            Robolectric.buildActivity(MainActivity.class, main).setup();
            ScreenTestSupport.waitFor("the updates", () -> PlayServicesHost.calls("requestLocationUpdates").size() >= 2
                    && !PlayServicesHost.calls("requestActivityTransitionUpdates").isEmpty());
        } finally {
            FactoryKt.keptConsent = null;
        }
    }
}
