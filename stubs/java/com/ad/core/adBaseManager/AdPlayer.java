// Stand-in for the audio ad SDK's ad player interface (ad service, not available here): what the app's player
// offers the SDK to play ads with.
package com.ad.core.adBaseManager;

import android.view.Surface;

import com.ad.core.macro.PlayerCapabilities;
import com.ad.core.macro.PlayerState;
import com.ad.core.video.AdVideoState;

import java.util.List;

public interface AdPlayer {

    interface Listener {
    }

    enum Status {
    }

    /** One key/value pair of a stream's metadata. */
    class MetadataItem {
        private final String key;
        private final String value;

        public MetadataItem(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    String getName();

    String getVersion();

    Status status();

    double getCurrentTime();

    void reset();

    void enqueue(String mediaUrl, int duration);

    void load(String mediaUrl);

    void setVolume(float volume);

    float getVolume();

    void play();

    void pause();

    void dequeue(int count);

    void setVideoState(AdVideoState state);

    void setVideoSurface(Surface surface);

    void clearVideoSurface(Surface surface);

    boolean isBufferingWhilePaused();

    void setEnqueueEnabledHint(boolean hint);

    boolean getEnqueueEnabledHint();

    void setCacheAssetsHint(boolean hint);

    boolean getCacheAssetsHint();

    void seekToTrackEnd();

    List<PlayerState> getPlayerState();

    List<PlayerCapabilities> getPlayerCapabilities();

    Double getDuration();
}
