package com.bratebex.listen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.controller.FrameworkStart;
import com.renvolia.framework.model.okhttp3.Feed;
import com.cyrolio.magicmyplayer.BauerIntroActivity;
import com.cyrolio.magicmyplayer.StartApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.AppBackend;
import localserver.LocalServer;

/**
 * Starts the app as the launcher does, against the local server, and waits on its screens and
 * feeds.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static ListenMainApplication app() {
        return ListenMainApplication.getInstance();
    }

    /** The singletons of the app, its framework and the cast library: each test's app gets new ones, as a new process would. */
    private static final String[] SINGLETONS = {"app.webapi.WebApiClient", "com.renvolia.framework.model.DynamicHostManager",
            "com.renvolia.framework.model.okhttp3.AimAdvertManager", "com.renvolia.framework.model.okhttp3.SharedSettingsManager",
            "com.renvolia.framework.chromecast.AimChromecast", "com.renvolia.framework.player.AimLoadControl",
            "com.renvolia.framework.player.OnDemandInfoManager", "com.renvolia.framework.utils.MediaSessionHandler",
            "com.renvolia.framework.utils.FileDownloadManager", "com.renvolia.framework.utils.AimShakeDetector",
            "com.renvolia.framework.utils.AimDebugReportManager", "com.renvolia.framework.utils.BitmapCacheManager",
            "com.renvolia.framework.androidauto.tts.TextToSpeechManager",
            "com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager",
            "com.bratebex.listen.model.BookmarkManager", "com.bratebex.listen.model.DeepLinkManager",
            "com.bratebex.listen.model.ListeningManager", "com.bratebex.listen.model.OldListeningManager",
            "com.bratebex.listen.model.OblenoManager", "com.bratebex.listen.model.RevenueCatManager",
            "com.bratebex.listen.model.SourcepointManager", "com.bratebex.listen.model.StationManager",
            "com.bratebex.listen.model.StationSkipManager", "com.bratebex.listen.model.SubscriptionsManager",
            "com.bratebex.listen.model.search.SearchPageManager", "com.bratebex.listen.model.video.VideoManager",
            "com.bratebex.listen.model.welredor.WelredorManager", "com.bratebex.listen.utils.AlexaAccountManager",
            "com.bratebex.listen.utils.AnalyticsManager", "com.bratebex.listen.utils.SerendipityManager",
            "com.bratebex.listen.controller.activity.ListenActivity"};

    /** Forgets what an earlier test's application left in static fields. */
    public static void newProcess() {
        try {
            for (String type : SINGLETONS) {
                Field instance = Class.forName(type).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        FrameworkStart.forgetMediaRouter();
        com.renvolia.framework.chromecast.AimChromecast.castVersion = com.renvolia.framework.chromecast.AimChromecast.CastVersionType.V2;
    }

    /** The launcher started with the intent, and the next screen it hands on to. */
    public static Intent start(Intent launch) throws Exception {
        newProcess();
        LocalServer.start();
        StartApp.bindServices(RuntimeEnvironment.getApplication());
        Activity intro = Robolectric.buildActivity(BauerIntroActivity.class, launch).setup().get();
        return nextScreen(intro, 60000);
    }

    public static Intent start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Runs the main looper (and the feeds' threads) until the activity starts another screen. */
    public static Intent nextScreen(Activity activity, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return null;
    }

    /** A signed-in session: an account on the backend and its token held by the app. */
    public static AppBackend.Account signIn(String email, String password) {
        AppBackend.Account account = AppBackend.account(email);
        if (account == null) {
            account = AppBackend.addAccount(email, password, "Test Listener");
        }
        app().setAuthorizationInfo(AppBackend.newSession(account), null, 0);
        return account;
    }

    /** Starts the feed and returns what it tells its observers first. */
    public static Object load(Observable feed, Runnable start) throws InterruptedException {
        final Object[] result = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        Observer observer = (o, data) -> {
            result[0] = data;
            done.countDown();
        };
        feed.addObserver(observer);
        if (feed instanceof Feed) {
            ((Feed) feed).stopFeed();
        }
        start.run();
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("no answer from " + feed.getClass().getSimpleName());
        }
        feed.deleteObserver(observer);
        return result[0];
    }
}
