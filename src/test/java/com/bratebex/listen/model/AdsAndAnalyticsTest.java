package com.bratebex.listen.model;

import com.bratebex.listen.AppTestSupport;
import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.idle;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.settingsTab;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startMain;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.row;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.rowWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.EpisodeAndExtrasTest;
import com.bratebex.listen.controller.activity.InStreamActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.StreamingApplication;
import com.bratebex.listen.controller.activity.ScreenTestSupport;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.sourcepoint.cmplibrary.creation.FactoryKt;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import localserver.AppBackend;
import localserver.ConfigBackend;
import localserver.LocalServer;
import localserver.StreamBackend;

/**
 * The consent platform that the ads and the location SDK ask before they use personal data, the
 * ad break that the live stream announces, the display ads of the init data's ad unit and the
 * audio ad SDK that the live stream goes through, and the audience analytics of a station play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class AdsAndAnalyticsTest {

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    private static final String AD_UNIT = "/6499/listen.app/home";

    @After
    public void servedConfig() {
        ConfigBackend.reset();
        AppBackend.initData = null;
        FactoryKt.keptConsent = null;
    }

    /** The init data with the ad units of the display ads. */
    private static String initWithAdUnits() {
        return LocalServer.dataString("app/init.xml").replace("<DFPAndroidId></DFPAndroidId>", "<DFPAndroidId>" + AD_UNIT + "</DFPAndroidId>")
                .replace("<AndroidBannerAdId></AndroidBannerAdId>", "<AndroidBannerAdId>/6499/listen.app/banner</AndroidBannerAdId>");
    }

    @Test
    public void theConsentAnswerIsKeptAndItsSettingsOpenFromTheSettings() throws Exception {
        app().settings.set("gdprConsent", true);
        app().settings.save();

        MainActivity main = startMain();
        // no consent message can be had: the user has given no consent
        waitFor("the consent", () -> !app().settings.getBoolean("gdprConsent"));
        assertNull(SourcepointManager.getInstance().getConsent());

        settingsTab(main);
        idle(200);
        View preferences = main.findViewById(R.id.btnAccountPrivacyPreferences);
        assertTrue(preferences.isShown());
        preferences.performClick();
        idle(200);
        assertNull(SourcepointManager.getInstance().getConsent());
    }

    @Test
    public void anAdBreakInTheStreamShowsTheInStreamAdForItsLength() throws Exception {
        MainActivity main = startMain();
        RecyclerView home = main.findViewById(R.id.recItems);
        waitFor("the stations", () -> home.getAdapter().getItemCount() > 2);
        rowWithText(home, "Aurora Chill").performClick();
        waitFor("the station", () -> app().currentStation != null);

        Bundle metadata = new Bundle();
        metadata.putString("metadata", "StreamTitle='adwData=" + Base64.encodeToString("duration=30000".getBytes(), Base64.NO_WRAP)
                + "," + Base64.encodeToString("ctx=break7".getBytes(), Base64.NO_WRAP) + "';StreamUrl='';");
        main.audioEventReceived(new AudioEvent(this, StreamingApplication.PlayerState.METADATA, AudioEvent.AudioType.LIVE, metadata));
        idle(100);

        Intent adBreak = shadowOf(main).getNextStartedActivity();
        assertEquals(InStreamActivity.class.getName(), adBreak.getComponent().getClassName());
        InStreamActivity ad = Robolectric.buildActivity(InStreamActivity.class, adBreak).setup().get();
        WebView page = (WebView) ((android.view.ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("/aurora_chill/30000/midroll/oblenoContext=break7/"));
        idle(29000);
        assertFalse(ad.isFinishing());
        idle(1500);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void theFirstStartAsksForTheInterstitialAndGoesOnWhenNoneIsServed() throws Exception {
        AppBackend.reset();
        AppBackend.initData = initWithAdUnits();
        MobileAds.requests.clear();
        Intent next = AppTestSupport.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Collections.singletonList("interstitial " + AD_UNIT), MobileAds.requests);
    }

    @Test
    public void theHomeListHoldsABannerOfTheAdUnitThatTakesNoRoomWhenNoneIsServed() throws Exception {
        AppBackend.initData = initWithAdUnits();
        MobileAds.requests.clear();
        MainActivity main = startMain();
        RecyclerView home = main.findViewById(R.id.recItems);
        ViewGroup[] slot = new ViewGroup[1];
        waitFor("the ad row", () -> {
            for (int i = 0; slot[0] == null && i < home.getAdapter().getItemCount(); i++) {
                try {
                    View r = row(home, i);
                    if (r instanceof ViewGroup && ((ViewGroup) r).getChildCount() == 1 && ((ViewGroup) r).getChildAt(0) instanceof AdManagerAdView) slot[0] = (ViewGroup) r;
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return slot[0] != null;
        });
        idle(200);
        // one request for the slot, or one each time the list is built again
        assertEquals(Collections.singleton("banner " + AD_UNIT), new HashSet<>(MobileAds.requests));
        assertEquals(View.GONE, slot[0].getVisibility());
    }

    @Test
    public void theLiveStreamGoesThroughTheAudioAdStreamWithTheUsersConsent() throws Exception {
        ConfigBackend.setConfig(LocalServer.dataString("config/partner_app_android_config_9_0.xml")
                .replace("<oblenoEnabled>false", "<oblenoEnabled>true"));
        FactoryKt.keptConsent = "CPlisten1";
        MainActivity main = startMain();
        waitFor("the consent", () -> "CPlisten1".equals(SourcepointManager.getInstance().getConsent()));
        RecyclerView home = main.findViewById(R.id.recItems);
        waitFor("the stations", () -> home.getAdapter().getItemCount() > 2);
        rowWithText(home, "Aurora Chill").performClick();
        waitFor("the stream with the consent", () -> StreamBackend.liveRequests().contains("/live/aurora_chill.m3u8&aw_0_req.userConsentV2=CPlisten1"));
        app().stopStreaming();
    }

    @Test
    public void aStationPlayedFromHomeIsTrackedOnceWithItsCode() throws Exception {
        MainActivity main = startMain();
        ShadowLog.clear();
        EpisodeAndExtrasTest.playStation(main, "Aurora Chill");
        idle(500);
        List<String> tracked = ShadowLog.getLogsForTag("WelredorManager").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("stationEventProperties") || msg.equals("trackPageView()")).collect(Collectors.toList());
        assertEquals(2, tracked.size());
        assertTrue(tracked.get(0), tracked.get(0).contains("station_code=aurora_chill"));
        app().stopStreaming();
    }
}
