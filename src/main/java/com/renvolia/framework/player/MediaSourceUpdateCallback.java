package com.renvolia.framework.player;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;

/**
 * Lets the application wrap or replace the media source a player is about to play.
 */
public interface MediaSourceUpdateCallback {

    MediaSource updateStreamingMediaSource(MediaSource mediaSource, SimpleExoPlayer player);

    MediaSource updateOnDemandMediaSource(MediaSource mediaSource, SimpleExoPlayer player);
}
