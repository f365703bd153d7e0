package com.renvolia.framework.chromecast;

import com.renvolia.framework.player.StreamingApplication;

/**
 * Told of the on-demand item playing on the cast device: its player state, an error to show and
 * how far it has played.
 */
public interface ChromecastOnDemandListener {

    void setState(StreamingApplication.PlayerState state);

    void setError(String error);

    void setProgressPercent(int progressPercent);
}
