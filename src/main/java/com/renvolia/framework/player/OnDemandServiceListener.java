package com.renvolia.framework.player;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

/**
 * On-demand player callbacks.
 */
public interface OnDemandServiceListener {

    void setState(PlayerState state);

    void setError(String error);

    void setMetadata(String metadata);

    void setProgressPercent(int progressPercent);

    void setBufferPercent(int bufferPercent);

    void setPlaylistIdx(int idx);
}
