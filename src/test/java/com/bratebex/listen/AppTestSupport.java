package com.bratebex.listen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.OblenoManager;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.SourcepointManager;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.model.search.SearchPageManager;
import com.bratebex.listen.model.video.VideoManager;
import com.bratebex.listen.model.welredor.WelredorManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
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

    /** The app's singletons: each test's app gets new ones, as a new process would. */
    private static final Class<?>[] SINGLETONS = {BookmarkManager.class, DeepLinkManager.class, ListeningManager.class,
            OblenoManager.class, RevenueCatManager.class, SourcepointManager.class, StationManager.class,
            SubscriptionsManager.class, SearchPageManager.class, VideoManager.class, WelredorManager.class,
            AlexaAccountManager.class, AnalyticsManager.class};

    /** The launcher started with the intent, and the next screen it hands on to. */
    public static Intent start(Intent launch) throws Exception {
        for (Class<?> type : SINGLETONS) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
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
