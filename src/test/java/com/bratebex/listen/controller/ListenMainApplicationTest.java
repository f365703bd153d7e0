package com.bratebex.listen.controller;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.AppTestSupport.nextScreen;
import static com.bratebex.listen.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainAggregatorActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.NoDataActivity;
import com.bratebex.listen.controller.activity.NoInternetActivity;
import com.bratebex.listen.model.SettingsItem;
import com.bratebex.listen.utils.APIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.AppBackend;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ListenMainApplicationTest {

    /** Before the app is made, so its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Before
    public void setUp() {
        AppBackend.reset();
    }

    @After
    public void tearDown() {
        AppBackend.down = false;
        AppBackend.initData = null;
    }

    @Test
    public void firstStartReadsTheServersDataAndOffersLoginWhichCanBeSkipped() throws Exception {
        Intent next = start();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app().isAppInitialised());
        assertEquals("https://api.listen.example/", app().settings.getString("apiSslUrl"));
        assertEquals(5, app().initFeed.stationItems.size());
        assertEquals(SettingsItem.AppLoginType.OPTIONAL, app().initFeed.settingsItem.appLoginType);
        assertEquals("Stations", app().getLanguageString("main_navbar_stations"));
        assertFalse(app().isUserLoggedIn());

        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        login.findViewById(R.id.btnSkip).performClick();
        Intent main = nextScreen(login, 5000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // the next start, in a new process (the settings as saved, the framework not started, no screens): no login offered
        shadowOf(login).clearNextStartedActivities();
        app().settings.load(app(), app().getString(R.string.app_name));
        app().frameworkInitialised = false;
        assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
    }

    @Test
    public void laterStartGoesStraightToTheMainScreenWithTheLastStation() throws Exception {
        app().settings.set("userIdv9", "-1");
        app().settings.set("lastPlayedStationId", "aurora_chill");
        app().settings.save();

        Intent next = start();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("aurora_chill", app().currentStation.getId());
        assertEquals("Aurora Chill", app().getCurrentStationName());
    }

    @Test
    public void anAppWithBrandsStartsOnItsMainScreenWithTheBrandsStationLists() throws Exception {
        AppBackend.initData = LocalServer.dataString("app/init.xml").replace("<appType>station<", "<appType>aggregator<");
        app().settings.set("userIdv9", "-1");
        app().settings.save();

        Intent next = start();

        assertEquals(MainAggregatorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(APIManager.getAggregatorAppStationsUrl(), app().appStationsFeed.getUrl());
        assertEquals(APIManager.getAggregatorAllStationsUrl(), app().allStationsFeed.getUrl());
    }

    @Test
    public void withoutNetworkTheIntroSaysSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Intent next = start();

        assertEquals(NoInternetActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void whenTheBackendFailsTheIntroGivesUpAfterItsRetries() throws Exception {
        AppBackend.down = true;

        Intent next = start();

        assertEquals(NoDataActivity.class.getName(), next.getComponent().getClassName());
    }
}
