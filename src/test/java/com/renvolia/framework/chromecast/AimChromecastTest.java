package com.renvolia.framework.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.VolumeProvider;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.mediarouter.media.MediaRouter;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.APIManager;
import com.cyrolio.magicmyplayer.BauerIntroActivity;
import com.cyrolio.magicmyplayer.BauerOnDemandService;
import com.cyrolio.magicmyplayer.BauerStreamingService;
import com.google.android.gms.cast.MediaInfo;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.OnDemandInfoManager;
import com.renvolia.framework.player.PacedAudioTrack;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

import localserver.LocalServer;

/**
 * Casting, from the app's start with the served config, which enables it; the cast companion
 * library's stand-in plays the cast device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class AimChromecastTest {

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    private ListenMainApplication app;
    private AimChromecastService castService;
    private final List<Object> connection = new ArrayList<>();
    private final List<AudioEvent> events = new ArrayList<>();

    @Before
    public void startApp() {
        // each test is a new process for the app: forget the singletons an earlier test's application made
        AppTestSupport.newProcess();
        PlayerHost.registerRawDecoder();

        app = (ListenMainApplication) RuntimeEnvironment.getApplication();
        bind(BauerStreamingService.class, Robolectric.buildService(BauerStreamingService.class).create().get().onBind(null));
        bind(BauerOnDemandService.class, Robolectric.buildService(BauerOnDemandService.class).create().get().onBind(null));
        castService = Robolectric.buildService(AimChromecastService.class).create().get();
        bind(AimChromecastService.class, castService.onBind(null));
        Robolectric.buildActivity(BauerIntroActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        PlayerHost.runUntil("app started", () -> app.isAppInitialised() && AimChromecast.getInstance().isInitialised(), 60000);
        AimChromecast.getInstance().addObserver((Observer) (o, arg) -> connection.add(arg));
        AimChromecast.getInstance().addAudioEventListener(events::add);
    }

    @Test
    public void connectingHandsThePlayingStationAndTheVolumeKeysToTheCastDeviceAndDisconnectingBack() {
        StationManager.getInstance().changeStation(app.initFeed.getStation("aurora_80s"), true);
        PlayerHost.runUntil("local playing", () -> app.getPlayerState() == PlayerState.PLAYING, 20000);

        selectCastDevice();
        PlayerHost.runUntil("cast playing", () -> events.stream().anyMatch(e -> e.state == PlayerState.PLAYING), 10000);

        assertTrue(connection.contains(AimChromecast.ConnectionState.CONNECTED));
        assertFalse(app.streamingServiceBinder.isPlaying());
        assertTrue(app.isPlaying());
        MediaInfo media = ((AimChromecast) AimChromecast.getInstance()).getMediaInfo();
        assertEquals("https://stream.listen.example/live/aurora_80s.wav", media.getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
        assertEquals(AudioEvent.AudioType.LIVE, events.get(events.size() - 1).type);

        // the system hands the volume keys to the media session's remote volume
        MediaSessionCompat session = ReflectionHelpers.getField(MediaSessionHandler.getInstance(app), "mediaSession");
        VolumeProvider volume = ReflectionHelpers.getField(session.getMediaSession(), "mVolumeProvider");
        assertEquals(VolumeProvider.VOLUME_CONTROL_ABSOLUTE, volume.getVolumeControl());
        volume.onSetVolumeTo(15);
        PlayerHost.runFor(200);
        assertEquals(15, MediaRouter.getInstance(app).getSelectedRoute().getVolume());

        // and back: once disconnected the station plays here again
        AimChromecast.getInstance().disconnect();
        PlayerHost.runUntil("disconnected", () -> connection.contains(AimChromecast.ConnectionState.DISCONNECTED), 5000);
        assertFalse(app.isPlaying());
        app.startStreaming();
        PlayerHost.runUntil("local playing again", () -> app.streamingServiceBinder.isPlaying(), 20000);
    }

    @Test
    public void anEpisodePlayedWhileCastingStartsOnTheDeviceShortlyBeforeWhereTheListenerLeftIt() {
        AudibleItem episode = episode();
        OnDemandInfoManager.getInstance(app).updateOnDemandInfo(String.valueOf(episode.getId()), 600000, 2700000);
        selectCastDevice();
        PlayerHost.runUntil("connected", () -> AimChromecast.getInstance().isConnected(), 10000);

        app.playAudible(episode);
        PlayerHost.runUntil("cast playing", () -> events.stream().anyMatch(e -> e.state == PlayerState.PLAYING), 10000);

        AimChromecast cast = (AimChromecast) AimChromecast.getInstance();
        assertEquals(episode.getAudioUrl(), cast.getMediaInfo().getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, cast.getMediaInfo().getStreamType());
        int position = cast.getOnDemandPosition();
        assertTrue("cast from " + position, position >= 585000 && position < 586000);
        assertTrue(app.isOnDemandPlaying());
        assertEquals(AudioEvent.AudioType.ON_DEMAND, events.get(events.size() - 1).type);
    }

    @Test
    public void theCastNotificationsPlayPauseButtonPausesTheEpisodeOnTheDevice() {
        selectCastDevice();
        PlayerHost.runUntil("connected", () -> AimChromecast.getInstance().isConnected(), 10000);
        app.playAudible(episode());
        PlayerHost.runUntil("cast playing", () -> AimChromecast.getInstance().isOnDemandPlaying(), 10000);
        PlayerHost.runFor(100);

        Notification notification = shadowOf(castService).getLastForegroundNotification();
        Notification.Action playPause = Arrays.stream(notification.actions)
                .filter(a -> "Play/Pause".contentEquals(a.title)).findFirst().get();
        shadowOf(app).clearStartedServices();
        try {
            playPause.actionIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        castService.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        PlayerHost.runUntil("paused", () -> events.stream().anyMatch(e -> e.state == PlayerState.PAUSED), 5000);

        assertTrue(AimChromecast.getInstance().isPaused());
        assertEquals(AudioEvent.AudioType.ON_DEMAND, events.get(events.size() - 1).type);
    }

    /** The newest episode of a show, as the app's show page lists it. */
    private AudibleItem episode() {
        PlayerHost.runUntil("shows", () -> !app.showsFeed.shows.isEmpty(), 10000);
        ShowItem show = app.showsFeed.getShowItemByName("The Chill Sessions");
        AudiblesFeed feed = new AudiblesFeed();
        feed.setShow(show);
        feed.setUpdateInterval(-1);
        feed.setBackgroundUpdate(true);
        feed.setUrl(APIManager.getAudiblesUrl(show));
        feed.startFeed();
        PlayerHost.runUntil("episodes", () -> feed.loaded, 10000);
        return feed.allAudibles.get(0);
    }

    private void selectCastDevice() {
        MediaRouter router = MediaRouter.getInstance(app);
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if ("Cast device".equals(route.getName())) {
                router.selectRoute(route);
                return;
            }
        }
        throw new AssertionError("no cast device route");
    }

    private void bind(Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }
}
