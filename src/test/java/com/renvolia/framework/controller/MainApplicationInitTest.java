package com.renvolia.framework.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.renvolia.framework.controller.MainApplication.InitStatus;

import localserver.ConfigBackend;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MainApplicationInitTest {

    private MainApplication app;

    @Before
    public void setUp() {
        LocalServer.start();
        ConfigBackend.reset();
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** The next test class finds the server as it started. */
    @After
    public void resetServer() {
        ConfigBackend.reset();
    }

    private static String servedConfig() {
        return LocalServer.dataString("config/partner_app_android_config_9_0.xml");
    }

    @Test
    public void startsWithTheServedConfigAndPreloadsTheAdverts() throws Exception {
        ConfigBackend.setConfig(servedConfig().replace("<appName>Listen</appName>", "<appName>Served</appName>"));

        assertEquals(InitStatus.STATUS_INITIALISED, FrameworkStart.init(app));

        assertTrue(app.frameworkInitialised);
        assertEquals("Served", app.config.getValue("text", "appName"));
        assertTrue(ConfigBackend.requests.contains("GET apps1.config-host.example " + "/startup/partner/stationapps/partner_app_android_config_9_0.xml -> 200"));
        assertEquals("preroll", app.aimAdverts.getAdUnits().get(0).getId());
    }

    @Test
    public void startsFromTheBundledConfigWhenTheServerIsDown() throws Exception {
        ConfigBackend.down = true;

        assertEquals(InitStatus.STATUS_INITIALISED, FrameworkStart.init(app));

        assertTrue(ConfigBackend.requests.contains("GET apps1.config-host.example " + "/startup/partner/stationapps/partner_app_android_config_9_0.xml -> 503"));
        assertEquals("Listen", app.config.getValue("text", "appName"));
        assertEquals("https://api.listen.example/", app.config.getValue("all", "apiSslUrl"));
    }

    @Test
    public void reportsNoConfigWhenNothingCanBeRead() throws Exception {
        ConfigBackend.down = true;

        assertEquals(InitStatus.STATUS_NO_CONFIG, FrameworkStart.init(app, -1));
    }

    @Test
    public void forcesAnUpdateBelowTheMinimumVersionAndHonoursTheKillSwitch() throws Exception {
        String forced = servedConfig().replace("<forceUpdate>false</forceUpdate>", "<forceUpdate>true</forceUpdate>");
        // the app is 9.15.499.1711: versions compare part by part as numbers
        ConfigBackend.setConfig(forced.replace("9.0.0</forceUpdateMin", "9.9</forceUpdateMin"));
        assertEquals(InitStatus.STATUS_INITIALISED, FrameworkStart.init(app));

        ConfigBackend.setConfig(forced.replace("9.0.0</forceUpdateMin", "9.16</forceUpdateMin"));
        assertEquals(InitStatus.STATUS_FORCE_UPDATE, FrameworkStart.init(app));

        ConfigBackend.setConfig(servedConfig().replace("<disableApp>false</disableApp>", "<disableApp>true</disableApp>"));
        assertEquals(InitStatus.STATUS_DISABLED, FrameworkStart.init(app));
    }

    @Test
    public void reportsNoNetworkOrTimesOutWithoutAConnection() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        assertEquals(InitStatus.STATUS_NO_NETWORK, FrameworkStart.init(app));

        // the 60 s start timer fires while the start is still waiting for a network
        ArrayBlockingQueue<InitStatus> status = new ArrayBlockingQueue<>(2);
        FrameworkStart.bindPlayerServices(app);
        app.initFramework((s, data) -> status.add(s));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(InitStatus.STATUS_TIMEOUT, status.poll(15, TimeUnit.SECONDS));
        assertNull("reported once only", status.poll(12, TimeUnit.SECONDS));
    }

    @Test
    public void sendsTheStoredCrashReportAtTheNextStart() throws Exception {
        // the platform's handler, which the app's hands the crash on to, would end the process here
        Field platformHandler = MainApplication.class.getDeclaredField("defaultHandler");
        platformHandler.setAccessible(true);
        platformHandler.set(null, (Thread.UncaughtExceptionHandler) (thread, e) -> { });
        // (any thread of the process counts: start from no stored crash)
        app.settings.delete("CrashReportStackTrace");
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom at start");
        });
        crashing.start();
        crashing.join();
        assertTrue(app.settings.contains("CrashReportStackTrace"));

        assertEquals(InitStatus.STATUS_INITIALISED, FrameworkStart.init(app));

        FrameworkStart.await("crash report", () -> !ConfigBackend.crashReports.isEmpty());
        Map<String, String> report = ConfigBackend.crashReports.get(0);
        assertTrue(report.get("STACK_TRACE").contains("boom at start"));
        assertEquals("9.15.499.1711", report.get("APP_VERSION_NAME"));
        assertEquals(app.getPackageName(), report.get("PACKAGE_NAME"));
        assertFalse(app.settings.contains("CrashReportStackTrace"));
    }
}
