// Stand-in for the audio ad SDK's stream manager interface (ad service, not available here).
package com.ad.core.streaming;

import android.net.Uri;

import com.ad.core.adBaseManager.AdBaseManager;
import com.ad.core.adBaseManager.AdPlayer;

public interface AdStreamManager {

    /** Told what the player is to play, and of the stream's state, metadata and ad breaks. */
    interface Listener {
        void willStartPlayingUrl(AdStreamManager manager, Uri url);

        void didResumePlayingUrl(AdStreamManager manager, Uri url);

        void didPausePlayingUrl(AdStreamManager manager, Uri url);

        void didFinishPlayingUrl(AdStreamManager manager, Uri url);

        void onMetadataChanged(AdStreamManager manager, AdPlayer.MetadataItem item);

        void onError(AdStreamManager manager, Error error);

        void adBreakStarted(AdStreamManager manager, AdBaseManager adBaseManager);

        void adBreakEnded(AdStreamManager manager, AdBaseManager adBaseManager);
    }
}
