package com.renvolia.framework.utils;

import android.content.Context;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.VolumeProviderCompat;

import com.renvolia.framework.controller.MainApplication;

import java.util.List;

/**
 * The application's one media session: the players publish their state and now-playing metadata to
 * it, and the lock screen, headset and Bluetooth controls reach the players through it. It is its own
 * callback until another one (Android Auto) is set, and then sends play, pause, stop and skip to the
 * on-demand player while an item is playing or paused, and to the live player otherwise.
 */
public class MediaSessionHandler extends MediaSessionCompat.Callback {

    private static final String TAG = "AimMediaSession";

    private static MediaSessionHandler instance;

    private final MediaSessionCompat mediaSession;

    private MediaSessionHandler(Context context) {
        mediaSession = new MediaSessionCompat(context.getApplicationContext(), TAG);
        mediaSession.setCallback(this);
    }

    public static synchronized MediaSessionHandler getInstance(Context context) {
        if (instance == null)
            instance = new MediaSessionHandler(context);
        return instance;
    }

    public void setActive() {
        mediaSession.setActive(true);
    }

    public void setInactive() {
        mediaSession.setActive(false);
    }

    public void setPlaybackState(PlaybackStateCompat state) {
        mediaSession.setPlaybackState(state);
    }

    public void setMetadata(MediaMetadataCompat metadata) {
        mediaSession.setMetadata(metadata);
    }

    public void setQueue(List<MediaSessionCompat.QueueItem> queue) {
        mediaSession.setQueue(queue);
    }

    public MediaControllerCompat getController() {
        return mediaSession.getController();
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mediaSession.getSessionToken();
    }

    public void setMediaSessionCallback(MediaSessionCompat.Callback callback) {
        mediaSession.setCallback(callback);
    }

    public void setPlaybackToRemote(VolumeProviderCompat volumeProvider) {
        mediaSession.setPlaybackToRemote(volumeProvider);
    }

    public void setPlaybackToLocal() {
        mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
    }

    private static boolean onDemandActive(MainApplication app) {
        return app.isOnDemandPlaying() || app.isOnDemandPaused();
    }

    @Override
    public void onPlay() {
        MainApplication app = MainApplication.getInstance();
        if (app.isOnDemandPaused())
            app.pauseResumeOnDemand();
        else if (!app.isOnDemandPlaying() && !app.isPlaying())
            app.startStreaming();
    }

    @Override
    public void onPause() {
        MainApplication app = MainApplication.getInstance();
        if (onDemandActive(app)) {
            if (!app.isOnDemandPaused())
                app.pauseResumeOnDemand();
        } else if (app.isPlaying()) {
            app.stopStreaming();
        }
    }

    @Override
    public void onStop() {
        MainApplication app = MainApplication.getInstance();
        if (onDemandActive(app))
            app.stopOnDemand();
        else
            app.stopStreaming();
    }

    @Override
    public void onSkipToNext() {
        MainApplication.getInstance().nextOnDemand();
    }

    @Override
    public void onSkipToPrevious() {
        MainApplication.getInstance().previousOnDemand();
    }

    @Override
    public void onFastForward() {
        MainApplication.getInstance().forward();
    }

    @Override
    public void onRewind() {
        MainApplication.getInstance().rewind();
    }
}
