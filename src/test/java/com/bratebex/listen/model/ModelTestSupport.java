package com.bratebex.listen.model;

import com.bratebex.listen.AppTestSupport;
import static com.bratebex.listen.AppTestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cyrolio.magicmyplayer.BauerIntroActivity;
import com.cyrolio.magicmyplayer.BauerOnDemandService;
import com.cyrolio.magicmyplayer.BauerStreamingService;
import com.renvolia.framework.chromecast.AimChromecastService;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import localserver.AppBackend;
import localserver.LocalServer;
import localserver.ScreensBackend;

/**
 * The model tests' base: starts the app as the launcher does against the local server, with the server's accounts and lists
 * cleared and the model's singletons (which keep the application they were made with, while a test JVM
 * outlives its application) made anew, and waits on its feeds.
 */
public abstract class ModelTestSupport {

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    public static void freshStart() throws Exception {
        AppTestSupport.newProcess();
        AppBackend.reset();
        ScreensBackend.reset();
        LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> service : Arrays.asList(BauerStreamingService.class, BauerOnDemandService.class, AimChromecastService.class)) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                    new ComponentName(app, service), Robolectric.buildService(service).create().get().onBind(null));
        }
        Activity intro = Robolectric.buildActivity(BauerIntroActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        until("the first screen after the intro", () -> shadowOf(intro).peekNextStartedActivity() != null);
    }

    /** A signed-in listener: an account on the backend, its session held by the app, the init data reloaded. */
    public static void signIn(String email) throws InterruptedException {
        AppBackend.Account account = AppBackend.addAccount(email, "secret12", "Test Listener");
        app().setAuthorizationInfo(AppBackend.newSession(account), null, 0);
        load(app().initFeed, () -> app().startInitFeed((o, data) -> { }));
    }

    /** Starts the feed and returns what it tells its observers first. */
    public static Object load(Observable feed, Runnable start) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        Observer observer = (o, data) -> result.compareAndSet(null, data == null ? feed : data);
        feed.addObserver(observer);
        start.run();
        until("an answer to " + feed.getClass().getSimpleName(), () -> result.get() != null);
        feed.deleteObserver(observer);
        return result.get();
    }

    /** Runs the main looper until the feeds and the services have brought the app to the state looked for. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
