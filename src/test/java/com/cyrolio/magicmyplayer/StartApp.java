package com.cyrolio.magicmyplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.StationItem;
import com.renvolia.framework.chromecast.AimChromecastService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

/**
 * The start command, the host's part (not a test): starts the local server, then the app under
 * Robolectric as Android would, the Application first and then the launcher BauerIntroActivity,
 * and runs the main looper from screen to screen until the main screen is up. For each screen it
 * prints the texts on show and writes a screenshot. A login screen offered on the first run is
 * skipped, as a user who taps "skip" would. The JDK's TLS (not Robolectric's Conscrypt) is used, as
 * it trusts the local server's certificate through javax.net.ssl.trustStore.
 *
 * mvn -o -q -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false test
 * (-Dstart.link=URI starts from a link; screenshots go to -Dstart.out=DIR, else TMP/radio-start;
 * -Dstart.log=1 prints the app's log)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {

    private static final long SCREEN_TIMEOUT_MS = 60000;

    /** Before the app is made, so its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Test
    public void start() throws Exception {
        if (System.getProperty("start.log") != null) {
            ShadowLog.stream = System.out;
        }
        bindServices(RuntimeEnvironment.getApplication());
        File out = new File(System.getProperty("start.out", new File(System.getProperty("java.io.tmpdir"), "radio-start").getPath()));
        out.mkdirs();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("start.link") != null) {
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("start.link")));
        }
        Activity screen = Robolectric.buildActivity(BauerIntroActivity.class, launch).setup().get();
        show(screen, out);
        while (true) {
            Intent next = waitForNextScreen(screen);
            if (next == null) {
                System.out.println("No further screen within " + SCREEN_TIMEOUT_MS / 1000 + " s.");
                return;
            }
            if (screen instanceof BauerIntroActivity) {
                ListenMainApplication app = ListenMainApplication.getInstance();
                List<String> stations = new ArrayList<>();
                for (StationItem station : app.initFeed.stationItems) {
                    stations.add(station.getName());
                }
                System.out.println("Started: framework " + (app.frameworkInitialised ? "initialised" : "not initialised")
                        + ", app " + (app.isAppInitialised() ? "initialised" : "not initialised") + ", stations " + stations
                        + ", " + (app.isUserLoggedIn() ? "signed in" : "not signed in"));
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(type, next).setup().get();
            run(Duration.ofSeconds(3));
            show(screen, out);
            View skip = screen.findViewById(com.bratebex.listen.R.id.btnSkip);
            if (skip == null || skip.getVisibility() != View.VISIBLE) {
                return;
            }
            System.out.println("Skipping the login.");
            skip.performClick();
        }
    }

    /**
     * What Android does when the app binds its player and cast services: creates each service and
     * hands its binder to the caller.
     */
    public static void bindServices(Application app) {
        for (Class<? extends Service> type : Arrays.asList(BauerStreamingService.class, BauerOnDemandService.class, AimChromecastService.class)) {
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** Runs the main looper and the app's threads until the screen starts another one. */
    private static Intent waitForNextScreen(Activity screen) throws InterruptedException {
        long deadline = System.currentTimeMillis() + SCREEN_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            run(Duration.ofMillis(100));
        }
        return null;
    }

    /** Lets the given main-looper time pass while the feeds' threads run in real time. */
    private static void run(Duration duration) throws InterruptedException {
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Prints the screen's visible texts and writes its screenshot. */
    private static void show(Activity screen, File out) throws Exception {
        String name = screen.getClass().getSimpleName();
        View root = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("=== " + name + " ===");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
        }
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(out, name + ".png");
            try (FileOutputStream stream = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("  screenshot: " + png);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
