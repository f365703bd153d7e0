package com.renvolia.framework.controller;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.renvolia.framework.R;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.player.OnDemandService;
import com.renvolia.framework.player.StreamingService;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the framework the way the intro activity does and waits for its status, with the
 * player and cast services bound as Android binds them.
 */
public final class FrameworkStart {

    public static final String CONFIG_URL = "https://apps1.config-host.example/startup/partner/stationapps/partner_app_android_config_9_0.xml";

    private FrameworkStart() {
    }

    public static MainApplication.InitStatus init(MainApplication app) throws InterruptedException {
        return init(app, R.raw.bauer_mgc_android_config_9_0);
    }

    public static MainApplication.InitStatus init(MainApplication app, int configResId) throws InterruptedException {
        forgetMediaRouter();
        bindPlayerServices(app);
        ArrayBlockingQueue<MainApplication.InitStatus> status = new ArrayBlockingQueue<>(1);
        app.setConfigLocation(CONFIG_URL, configResId);
        app.initFramework((s, data) -> status.add(s));
        MainApplication.InitStatus s = status.poll(60, TimeUnit.SECONDS);
        assertNotNull("no start status", s);
        // the start thread forgets the listener just after calling it: let it, before a test starts again
        Thread.sleep(200);
        return s;
    }

    /**
     * A new process has no media router yet. Robolectric clears the platform router between tests, and a
     * router kept from an earlier test fails when it is next used.
     */
    public static void forgetMediaRouter() {
        try {
            Field router = androidx.mediarouter.media.MediaRouter.class.getDeclaredField("sGlobal");
            router.setAccessible(true);
            router.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void bindPlayerServices(MainApplication app) {
        // as on a device, unbinding does not report a disconnection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (Class<? extends Service> type : Arrays.asList(StreamingService.class, OnDemandService.class, AimChromecastService.class)) {
            Service service = Robolectric.buildService(type).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                    new ComponentName(app, type), service.onBind(null));
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }
}
