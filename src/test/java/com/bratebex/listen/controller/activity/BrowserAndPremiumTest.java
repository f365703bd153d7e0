package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.idle;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.rowWithText;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.settingsTab;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.shown;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startMain;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.started;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.AppTestSupport;
import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.BrowserFragment;
import com.bratebex.listen.controller.fragment.BrowserNoAuthFragment;
import com.bratebex.listen.controller.fragment.SettingsFragment;
import com.bratebex.listen.model.RevenueCatManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import localserver.ConfigBackend;
import localserver.LocalServer;

/**
 * The settings' help, feedback, rate and legal pages, the in-app browser with the app's headers, and
 * the premium offer on the billing stand-in, which answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class BrowserAndPremiumTest {

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        localserver.LocalServer.start();
    }

    private static MainActivity settings() throws Exception {
        MainActivity main = startMain();
        settingsTab(main);
        idle(200);
        return main;
    }

    private static Map<String, String> headers(Fragment page) {
        return shadowOf((WebView) page.getView().findViewById(R.id.webPage)).getLastAdditionalHttpHeaders();
    }

    private static String loaded(Fragment page) {
        return shadowOf((WebView) page.getView().findViewById(R.id.webPage)).getLastLoadedUrl();
    }

    @Test
    public void feedbackMailsTheStationAndRateOpensTheStore() throws Exception {
        MainActivity main = startMain();
        RecyclerView home = main.findViewById(R.id.recItems);
        waitFor("the stations", () -> home.getAdapter().getItemCount() > 2);
        rowWithText(home, "Aurora Chill").performClick();
        waitFor("the station", () -> app().currentStation != null);
        settingsTab(main);

        main.findViewById(R.id.btnGeneralFeedback).performClick();
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"studio@station.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains("#"));

        main.findViewById(R.id.btnGeneralRate).performClick();
        assertEquals("market://details?id=" + app().getPackageName(), started(main).getDataString());
    }

    @Test
    public void helpAndLegalPagesOpenInTheAppWithItsHeaders() throws Exception {
        MainActivity main = settings();

        main.findViewById(R.id.btnSupportGuide).performClick();
        waitFor("the help page", () -> shown(main) instanceof BrowserNoAuthFragment);
        assertEquals(app().globalConfigFeed.getValue("all", "supportGuideUrl"), loaded(shown(main)));
        assertEquals("true", headers(shown(main)).get("APP_VIEW"));
        assertFalse(headers(shown(main)).containsKey("Authorization"));

        main.getSupportFragmentManager().popBackStackImmediate();
        AppTestSupport.signIn("listener@example.org", "secret12");
        waitFor("the settings", () -> shown(main) instanceof SettingsFragment);
        ((SettingsFragment) shown(main)).updateAccountButtons();
        main.findViewById(R.id.btnAccountPrivacy).performClick();
        waitFor("the privacy page", () -> shown(main) instanceof BrowserFragment);
        assertEquals(app().getPrivacyUrl(), loaded(shown(main)));
        assertEquals("true", headers(shown(main)).get("APP_VIEW"));
        assertEquals(app().getAuthorizationToken(), headers(shown(main)).get("Authorization"));
    }

    /** The config an app with in-app billing is served: its billing key, the store (the stand-in) answers unpaid. */
    private static void serveBillingConfig() {
        ConfigBackend.setConfig(LocalServer.dataString("config/partner_app_android_config_9_0.xml")
                .replace("<videoEventsEnabled>", "<revenueCatApiKeyLive>billing-key</revenueCatApiKeyLive><videoEventsEnabled>"));
    }

    @After
    public void servedConfig() {
        ConfigBackend.reset();
    }

    @Test
    public void thePremiumLinkOffersPremiumAndTheUnpaidStoreKeepsTheGateClosed() throws Exception {
        serveBillingConfig();
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN).putExtra("url", "radioapp://premium"));
        waitFor("the premium offer", () -> main.getSupportFragmentManager().findFragmentByTag("PremiumDialog") != null);
        Fragment offer = main.getSupportFragmentManager().findFragmentByTag("PremiumDialog");

        // restoring asks for a login first, then buys through the store, which answers unpaid
        assertEquals("Already subscribed? Sign in", ((android.widget.TextView) offer.getView().findViewById(R.id.txtPremiumRestore)).getText().toString());
        offer.getView().findViewById(R.id.txtPremiumRestore).performClick();
        Intent login = started(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        app().initFeed.setUserId(String.valueOf(AppTestSupport.signIn("listener@example.org", "secret12").id));
        shadowOf(main).receiveResult(login, android.app.Activity.RESULT_OK, null);
        idle(300);
        assertEquals("Purchase error [STORE_PROBLEM_ERROR]", ShadowToast.getTextOfLatestToast());
        assertFalse(app().isUserPremium());
        assertFalse(RevenueCatManager.getInstance().isSubscribed());

        // the terms link opens the in-app browser, which sends the app's headers
        android.widget.TextView terms = offer.getView().findViewById(R.id.txtPremiumTermsInfo);
        android.text.Spanned text = (android.text.Spanned) terms.getText();
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(terms);
        Intent page = started(main);
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, page).setup().get();
        WebView web = browser.findViewById(R.id.webPage);
        assertEquals(app().getTermsUrl(), shadowOf(web).getLastLoadedUrl());
        assertEquals(app().getAuthorizationToken(), shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
    }
}
