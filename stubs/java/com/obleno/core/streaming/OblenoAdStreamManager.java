// Stand-in for the audio ad SDK's stream manager (ad service, not available here). No ad server can be had, so it
// inserts no ads: play(url) hands the URL back unchanged through willStartPlayingUrl so the player starts it, the
// stream's pause, resume and end are reported for that URL, and the player's metadata is passed on. Nothing throws.
package com.obleno.core.streaming;

import android.net.Uri;

import com.ad.core.adBaseManager.AdPlayer;
import com.ad.core.streaming.AdManagerStreamingSettings;
import com.ad.core.streaming.AdStreamManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OblenoAdStreamManager implements AdStreamManager {

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private Uri playingUrl;

    public OblenoAdStreamManager(AdManagerStreamingSettings settings) {
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void play(String url) {
        playingUrl = Uri.parse(url);
        for (Listener listener : listeners) listener.willStartPlayingUrl(this, playingUrl);
    }

    public void pause() {
        if (playingUrl == null) return;
        for (Listener listener : listeners) listener.didPausePlayingUrl(this, playingUrl);
    }

    public void resume() {
        if (playingUrl == null) return;
        for (Listener listener : listeners) listener.didResumePlayingUrl(this, playingUrl);
    }

    public void stop() {
        Uri url = playingUrl;
        playingUrl = null;
        if (url == null) return;
        for (Listener listener : listeners) listener.didFinishPlayingUrl(this, url);
    }

    public void onMetadataFromPlayer(List<AdPlayer.MetadataItem> metadata, long timestamp) {
        for (AdPlayer.MetadataItem item : metadata) {
            for (Listener listener : listeners) listener.onMetadataChanged(this, item);
        }
    }
}
