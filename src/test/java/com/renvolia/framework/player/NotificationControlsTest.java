package com.renvolia.framework.player;

import static com.renvolia.framework.player.PlayerHost.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.cyrolio.magicmyplayer.receiver.StreamingIntentReceiver;
import com.cyrolio.magicmyplayer.Application;
import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.MediaSessionHandler;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class NotificationControlsTest {

    @Rule
    public final PlayerHost host = new PlayerHost();

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    /** Android's part when a notification button is pressed: the service gets the button's intent. */
    private static void press(Service service, Notification notification, String actionSuffix) {
        for (Notification.Action action : notification.actions) {
            Intent intent = shadowOf(action.actionIntent).getSavedIntent();
            if (intent.getAction().endsWith(actionSuffix)) {
                service.onStartCommand(intent, 0, 1);
                return;
            }
        }
        throw new AssertionError("no " + actionSuffix + " button");
    }

    private static void mediaButton(MainApplication app, int keyCode) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, StreamingIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    @Test
    public void liveNotificationSessionAndMediaButtonsControlTheStream() {
        Application app = host.app;
        app.initStream("Test FM", "Hits", PlayerHost.LIVE_WAV, PlayerHost.LIVE_WAV, true, true);
        app.startStreaming();
        runUntil("playing", () -> app.getPlayerState() == PlayerState.PLAYING, 20000);

        MediaControllerCompat session = MediaSessionHandler.getInstance(app).getController();
        runUntil("session playing", () -> session.getPlaybackState() != null
                && session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 5000);
        runUntil("notification", () -> shadowOf(host.streamingService).getLastForegroundNotification() != null, 5000);
        Notification notification = shadowOf(host.streamingService).getLastForegroundNotification();
        assertEquals("Test FM", notification.extras.getString(Notification.EXTRA_TITLE));

        press(host.streamingService, notification, ".action.STOP");
        runUntil("stopped from the notification", () -> app.getPlayerState() == PlayerState.STOPPED, 5000);

        mediaButton(app, KeyEvent.KEYCODE_MEDIA_PLAY);
        runUntil("played by the media button", () -> app.getPlayerState() == PlayerState.PLAYING, 20000);
        mediaButton(app, KeyEvent.KEYCODE_MEDIA_STOP);
        runUntil("stopped by the media button", () -> app.getPlayerState() == PlayerState.STOPPED, 5000);
    }

    @Test
    public void onDemandNotificationAndHeadsetButtonPauseAndResume() {
        Application app = host.app;
        String url = PlayerHost.onDemandUrl("ep3", 600);
        app.initOnDemand(new ArrayList<>(Collections.singletonList(new OnDemandItem("ep3", url, url, "Episode 3", "Show"))), 0, false);
        app.startOnDemand(0);
        runUntil("playing", () -> app.getOnDemandState() == PlayerState.PLAYING, 20000);
        runUntil("notification", () -> shadowOf(host.onDemandService).getLastForegroundNotification() != null, 5000);
        Notification notification = shadowOf(host.onDemandService).getLastForegroundNotification();
        assertNotNull(notification.actions);

        press(host.onDemandService, notification, ".action.PAUSE_ONDEMAND");
        runUntil("paused from the notification", () -> app.isOnDemandPaused(), 5000);
        mediaButton(app, KeyEvent.KEYCODE_HEADSETHOOK);
        runUntil("resumed by the headset button", () -> !app.isOnDemandPaused() && app.getOnDemandState() == PlayerState.PLAYING, 5000);
        mediaButton(app, KeyEvent.KEYCODE_MEDIA_PAUSE);
        runUntil("paused by the media button", () -> app.isOnDemandPaused(), 5000);
    }

    @Test
    public void onDemandNotificationShowsTheConfiguredButtonsWithTheirCompactView() {
        Application app = host.app;
        String url = PlayerHost.onDemandUrl("ep4", 600);
        // pause, play and stop, all in the compact view: one of pause and play is on show
        app.setODMediaButtonConfig(new MediaButtonConfig(Arrays.asList(new MediaButtonItem(".action.PAUSE_ONDEMAND", R.drawable.pause, "Pause"),
                new MediaButtonItem(".action.PLAY", R.drawable.play, "Play"), new MediaButtonItem(".action.STOP", R.drawable.stop, "Stop")), 0, 1, 2));
        app.initOnDemand(new ArrayList<>(Collections.singletonList(new OnDemandItem("ep4", url, url, "Episode 4", "Show"))), 0, false);
        app.startOnDemand(0);
        runUntil("notification", () -> shadowOf(host.onDemandService).getLastForegroundNotification() != null, 20000);
        Notification notification = shadowOf(host.onDemandService).getLastForegroundNotification();

        assertEquals(2, notification.actions.length);
        assertArrayEquals(new int[]{0, 1}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
    }
}
