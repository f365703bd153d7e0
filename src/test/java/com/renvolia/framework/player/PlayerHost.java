package com.renvolia.framework.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.cyrolio.magicmyplayer.Application;
import com.cyrolio.magicmyplayer.BauerOnDemandService;
import com.cyrolio.magicmyplayer.BauerStreamingService;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import com.bratebex.listen.AppTestSupport;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import localserver.StreamBackend;

/**
 * What Android does for the player under Robolectric: creates the app's two player services and its
 * cast service when the application binds them, offers the platform's raw PCM decoder (a copy, as on
 * a device), and runs the main looper and its clock while ExoPlayer's loader threads fetch from the
 * local server in real time.
 * As a rule, it starts the framework before each test as the intro screen does, and releases the players after.
 */
public final class PlayerHost extends ExternalResource {

    static final String LIVE_WAV = "https://" + StreamBackend.HOST + "/live/testfm.wav";
    static final String LIVE_HLS = "https://" + StreamBackend.HOST + "/live/testfm.m3u8";

    BauerStreamingService streamingService;
    BauerOnDemandService onDemandService;
    Application app;

    static String onDemandUrl(String name, int secs) {
        return "https://" + StreamBackend.HOST + "/ondemand/" + name + ".wav?secs=" + secs;
    }

    /** Starts the framework as the intro screen does, with both player services and the cast service bound. */
    @Override
    protected void before() {
        LocalServer.start();
        // each test is a new process for the app: forget the singletons an earlier test's application made
        AppTestSupport.newProcess();
        registerRawDecoder();
        app = (Application) RuntimeEnvironment.getApplication();
        streamingService = Robolectric.buildService(BauerStreamingService.class).create().get();
        onDemandService = Robolectric.buildService(BauerOnDemandService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BauerStreamingService.class),
                new ComponentName(app, BauerStreamingService.class), streamingService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BauerOnDemandService.class),
                new ComponentName(app, BauerOnDemandService.class), onDemandService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AimChromecastService.class),
                new ComponentName(app, AimChromecastService.class), Robolectric.buildService(AimChromecastService.class).create().get().onBind(null));
        app.setStreamingService(app.getStreamingServiceClass());
        app.setOnDemandService(app.getOnDemandServiceClass());
        app.setIntroActivityClass(app.getIntroActivityClass());
        app.setConfigLocation(app.getConfigUrl(), app.getConfigResourceId());
        MainApplication.InitStatus[] status = new MainApplication.InitStatus[1];
        app.initFramework((initStatus, data) -> status[0] = initStatus);
        // the start runs on its own thread against the network: wait in real time, without moving the clock on
        for (long end = System.currentTimeMillis() + 60000; status[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (status[0] != MainApplication.InitStatus.STATUS_INITIALISED)
            throw new AssertionError("framework start: " + status[0]);
        runUntil("player services bound", () -> app.streamingServiceBinder != null && app.onDemandServiceBinder != null, 5000);
    }

    /** Releases the players, so that they stop fetching from the server once the test is over. */
    @Override
    protected void after() {
        if (app.streamingServiceBinder != null)
            app.streamingServiceBinder.clean();
        if (app.onDemandServiceBinder != null)
            app.onDemandServiceBinder.clean();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void registerRawDecoder() {
        String name = "c2.android.raw.decoder";
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_RAW);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        // ExoPlayer keeps the decoders it found for the life of the JVM, which outlives a test's codec list
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** Runs the main looper, 10 ms of clock at a time, until the condition holds. */
    public static void runUntil(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for {@code ms} of clock. */
    public static void runFor(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The audio events a listener received, in order. */
    static final class Events implements AudioEventListener {

        final List<AudioEvent> received = new ArrayList<>();

        @Override
        public synchronized void audioEventReceived(AudioEvent audioEvent) {
            received.add(audioEvent);
        }

        synchronized boolean has(PlayerState state) {
            return received.stream().anyMatch(e -> e.state == state);
        }

        synchronized List<AudioEvent> all(PlayerState state) {
            List<AudioEvent> events = new ArrayList<>();
            for (AudioEvent e : received)
                if (e.state == state)
                    events.add(e);
            return events;
        }
    }
}
