package com.bratebex.listen.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.bratebex.listen.AppTestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.controller.fragment.SettingsFragment;
import com.bratebex.listen.AppTestSupport;
import com.bratebex.listen.model.StationListFeed;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.AppBackend;

/**
 * Drives the app's screens in tests: starts the app to its main screen, runs the main looper while
 * the feeds load, and finds rows and texts on screen.
 */
public final class ScreenTestSupport {

    /** The main screen's lifecycle, for steps that cover it with another screen as Android does. */
    public static ActivityController<MainActivity> mainController;

    private ScreenTestSupport() {
    }

    /**
     * Starts the app as a returning user who skipped the login and opens the main screen the start
     * hands on to, once its home list has rows.
     */
    public static MainActivity startMain() throws Exception {
        return startMain(new Intent(Intent.ACTION_MAIN));
    }

    public static MainActivity startMain(Intent launch) throws Exception {
        AppBackend.reset();
        app().settings.set("userIdv9", "-1");
        app().settings.set("RequestedLocationPermission", true);
        app().settings.save();
        Intent next = AppTestSupport.start(launch);
        assertNotNull("no screen after the start", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = mainController.get();
        idle(500);
        return main;
    }

    /** The main screen of an app with several brands: its station lists name each station's brand. */
    public static MainAggregatorActivity startAggregator() throws Exception {
        startMain();
        app().initFeed.settingsItem.appType = "aggregator";
        for (Object[] feed : new Object[][]{{app().appStationsFeed, APIManager.getAggregatorAppStationsUrl()},
                {app().allStationsFeed, APIManager.getAggregatorAllStationsUrl()}}) {
            StationListFeed stations = (StationListFeed) feed[0];
            stations.stopFeed();
            stations.setUrl((String) feed[1]);
            stations.startFeed();
        }
        waitFor("the brands", () -> app().appStationsFeed.hasStations() && "Aurora".equals(app().appStationsFeed.getStations().get(0).getBrandName()));
        MainAggregatorActivity main = Robolectric.buildActivity(MainAggregatorActivity.class,
                new Intent(app(), MainAggregatorActivity.class)).setup().get();
        idle(500);
        return main;
    }

    /** Opens the settings tab of the main screen. */
    public static void settingsTab(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.lytMenuSettings).performClick();
        waitFor("the settings", () -> shown(main) instanceof SettingsFragment);
    }

    /** Runs the main looper for the given time while the app's threads run. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** A signed-in listener, as after a login: a session held by the app and the init data reloaded with the user. */
    public static void signIn() throws InterruptedException {
        AppTestSupport.signIn("listener@example.org", "secret12");
        app().startInitFeed((o, data) -> { });
        waitFor("the login", () -> app().isUserLoggedIn());
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(100);
        }
    }

    /** Runs the main looper until a row of the list shows the text. */
    public static void waitForText(RecyclerView list, String text) throws InterruptedException {
        waitFor("\"" + text + "\"", () -> {
            try {
                return listTexts(list).contains(text);
            } catch (InterruptedException e) {
                return false;
            }
        });
    }

    /** The fragment shown in the main screen's content area. */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame);
    }

    /** The activity the screen started last (null if none), taken off the started list. */
    public static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The visible texts in a view and its children. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The texts of every row of a list, scrolling it row by row. */
    public static List<String> listTexts(RecyclerView list) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (row != null) texts.addAll(texts(row));
        }
        return texts;
    }

    /** The row at the position, scrolled into view. */
    public static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        idle(50);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    /** The first row of the list that shows the text, scrolled into view; fails when none does. */
    public static View rowWithText(RecyclerView list, String text) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (row != null && texts(row).contains(text)) return row;
        }
        throw new AssertionError("no row shows \"" + text + "\" in " + listTexts(list));
    }

    /** The view in the tree that shows the text. */
    public static View viewWithText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
