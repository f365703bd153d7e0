package com.renvolia.framework.player;

import static com.renvolia.framework.player.PlayerHost.runFor;
import static com.renvolia.framework.player.PlayerHost.runUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.cyrolio.magicmyplayer.Application;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class InterruptionsTest {

    @Rule
    public final PlayerHost host = new PlayerHost();

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    private static void call(MainApplication app, int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    @Test
    public void liveStreamIsMutedDuringACallAndStopsWhenHeadphonesAreUnplugged() {
        Application app = host.app;
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        PlayerHost.Events events = new PlayerHost.Events();
        app.addAudioEventListener(events);
        app.initStream("Test FM", "Hits", PlayerHost.LIVE_WAV, PlayerHost.LIVE_WAV, true, true);
        app.startStreaming();
        runUntil("playing", () -> app.getPlayerState() == PlayerState.PLAYING, 20000);

        call(app, TelephonyManager.CALL_STATE_RINGING);
        assertTrue(events.has(PlayerState.MUTE_FOR_CALL));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        call(app, TelephonyManager.CALL_STATE_IDLE);
        assertTrue(events.has(PlayerState.UNMUTE_CALL_END));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(app.isPlaying());

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        runUntil("stopped when unplugged", () -> app.getPlayerState() == PlayerState.STOPPED && !app.isPlaying(), 5000);
    }

    @Test
    public void onDemandPausesForCallsFocusLossAndUnplugging() {
        Application app = host.app;
        String url = PlayerHost.onDemandUrl("ep4", 600);
        app.initOnDemand(new ArrayList<>(Collections.singletonList(new OnDemandItem("ep4", url, url, "Episode 4", "Show"))), 0, false);
        app.startOnDemand(0);
        runUntil("playing", () -> app.getOnDemandState() == PlayerState.PLAYING && app.getOnDemandPosition() > 0, 20000);

        call(app, TelephonyManager.CALL_STATE_RINGING);
        runUntil("paused for the call", () -> app.isOnDemandPaused(), 5000);
        call(app, TelephonyManager.CALL_STATE_IDLE);
        runUntil("resumed after the call", () -> !app.isOnDemandPaused() && app.getOnDemandState() == PlayerState.PLAYING, 5000);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        runFor(1500);
        int heldAt = app.getOnDemandPosition();
        runFor(3000);
        assertTrue("held while another app has the focus", app.getOnDemandPosition() < heldAt + 1100);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        runUntil("playing again with the focus back", () -> app.getOnDemandPosition() > heldAt + 2000, 10000);

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        runUntil("paused when unplugged", () -> app.isOnDemandPaused(), 5000);
    }
}
