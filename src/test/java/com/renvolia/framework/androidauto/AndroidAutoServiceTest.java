package com.renvolia.framework.androidauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.service.BauerAndroidAutoService;
import com.cyrolio.magicmyplayer.BauerOnDemandService;
import com.cyrolio.magicmyplayer.BauerStreamingService;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.player.PacedAudioTrack;
import com.renvolia.framework.utils.MediaSessionHandler;

import com.bratebex.listen.AppTestSupport;
import com.renvolia.framework.player.PlayerHost;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.AppBackend;
import localserver.LocalServer;

/**
 * The in-car media service, driven by a media browser client as the car's host drives it, with the
 * app not started before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class AndroidAutoServiceTest {

    private ListenMainApplication app;
    private MediaBrowserCompat browser;

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Before
    public void setUp() {
        // each test is a new process for the app: forget the singletons an earlier test's application made
        AppTestSupport.newProcess();
        PlayerHost.registerRawDecoder();
        app = (ListenMainApplication) RuntimeEnvironment.getApplication();
        bind(new Intent(app, BauerStreamingService.class), Robolectric.buildService(BauerStreamingService.class).create().get().onBind(null));
        bind(new Intent(app, BauerOnDemandService.class), Robolectric.buildService(BauerOnDemandService.class).create().get().onBind(null));
        bind(new Intent(app, AimChromecastService.class), Robolectric.buildService(AimChromecastService.class).create().get().onBind(null));
    }

    /** Connects a media browser to the service as the car's host does, and its controller to the session. */
    private void connect() {
        ComponentName component = new ComponentName(app, BauerAndroidAutoService.class);
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        bind(intent, Robolectric.buildService(BauerAndroidAutoService.class, intent).create().get().onBind(intent));

        boolean[] connected = new boolean[1];
        browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }
        }, null);
        browser.connect();
        PlayerHost.runUntil("connected", () -> connected[0], 10000);
    }

    @Test
    public void aClientConnectingStartsTheAppAndBrowsesItsStations() {
        connect();
        assertEquals("__ROOT__", browser.getRoot());

        assertEquals("[__HOME__, __MORE_STATIONS__]", ids(children("__ROOT__")).toString());
        assertTrue(app.frameworkInitialised);
        assertEquals("[__REGIONS__|aurora, ___STATION__/|aurora_chill|live]", ids(children("__HOME__")).toString());
        assertEquals("[__LOCATIONS__/|aurora_north&aurora|live, __LOCATIONS__/|aurora_south&aurora|live, __LOCATIONS__/|aurora_west&aurora|live]",
                ids(children("__REGIONS__|aurora")).toString());
        assertTrue(ids(children("__MORE_STATIONS__")).contains("__ALL_STATION__/|aurora_80s|live"));
    }

    @Test
    public void aStationChosenFromTheListPlaysAndTheNextAndPreviousOnesFollow() {
        connect();
        children("__MORE_STATIONS__");

        command("onPlayFromMediaId", "__ALL_STATION__/|aurora_chill|live");
        PlayerHost.runUntil("aurora_chill playing", () -> playing("aurora_chill"), 20000);
        command("onNext");
        PlayerHost.runUntil("aurora_80s playing", () -> playing("aurora_80s"), 20000);
        command("onPrevious");
        PlayerHost.runUntil("aurora_chill playing again", () -> playing("aurora_chill"), 20000);
    }

    @Test
    public void aVoiceSearchPlaysTheBestMatchingStationOrSaysThereIsNone() {
        connect();
        children("__ROOT__");

        command("onPlayFromSearch", "80s");
        PlayerHost.runUntil("aurora_80s playing", () -> playing("aurora_80s"), 20000);

        TextToSpeech engineBefore = ShadowTextToSpeech.getLastTextToSpeechInstance();
        command("onPlayFromSearch", "polka");
        PlayerHost.runUntil("speech engine", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != engineBefore, 5000);
        // the speech engine is ready
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("No results found for polka", shadowOf(engine).getLastSpokenText());
        assertEquals("aurora_80s", app.currentStation.getId());
    }

    @Test
    public void aSignedInListenerBrowsesTheShowsAndAnEpisodeResumesWhereItWasLeft() {
        AppBackend.Account account = AppBackend.addAccount("driver@listen.example", "secret", "Driver");
        app.setAuthorizationInfo(AppBackend.newSession(account), null, 0);
        connect();

        assertTrue(ids(children("__ROOT__")).contains("__SHOWS__"));
        assertTrue(ids(children("__SHOWS__")).contains("__SHOWS__|The Chill Sessions"));
        List<String> episodes = ids(children("__SHOWS__|The Chill Sessions"));
        assertEquals("__AUDIBLES__/|1208&12|od", episodes.get(0));
        // a show that is no longer served gives an empty list, and the service goes on
        assertTrue(children("__SHOWS__|No Longer On Air").isEmpty());

        app.onDemandServiceBinder.infoManager.updateOnDemandInfo("1208", 40000, 2700000);
        command("onPlayFromMediaId", episodes.get(0));
        PlayerHost.runUntil("episode playing", () -> app.currentOnDemand != null && app.getOnDemandPosition() > 0, 20000);
        assertEquals("1208", app.currentOnDemand.id);
        // from 15 s before the saved 40 s (the app's listening progress may then take it to the saved position itself)
        assertTrue("from " + app.getOnDemandPosition(), app.getOnDemandPosition() >= 25000 && app.getOnDemandPosition() < 41000);
    }

    /**
     * A command of the car's controls, as the system hands it to the media session whose token the
     * service gave the browser: "onPlayFromMediaId" and "onPlayFromSearch" with their text, "onNext",
     * "onPrevious".
     */
    private void command(String name, String... text) {
        MediaSessionCompat session = ReflectionHelpers.getField(MediaSessionHandler.getInstance(app), "mediaSession");
        assertEquals(session.getSessionToken(), browser.getSessionToken());
        Object callback = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        List<ReflectionHelpers.ClassParameter<?>> args = new ArrayList<>(Arrays.asList(
                ReflectionHelpers.ClassParameter.from(String.class, "com.google.android.projection.gearhead"),
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, Process.myUid())));
        if (text.length > 0) {
            args.add(ReflectionHelpers.ClassParameter.from(String.class, text[0]));
            args.add(ReflectionHelpers.ClassParameter.from(Bundle.class, new Bundle()));
        }
        ReflectionHelpers.callInstanceMethod(callback, name, args.toArray(new ReflectionHelpers.ClassParameter<?>[0]));
    }

    private boolean playing(String stationId) {
        return app.currentStation != null && stationId.equals(app.currentStation.getId()) && app.streamingServiceBinder.isPlaying();
    }

    private List<MediaBrowserCompat.MediaItem> children(String parentId) {
        List<List<MediaBrowserCompat.MediaItem>> result = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                result.add(children);
            }
        });
        PlayerHost.runUntil(parentId, () -> !result.isEmpty(), 60000);
        browser.unsubscribe(parentId);
        return result.get(0);
    }

    private static List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            ids.add(item.getMediaId());
        }
        return ids;
    }

    private void bind(Intent intent, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }
}
