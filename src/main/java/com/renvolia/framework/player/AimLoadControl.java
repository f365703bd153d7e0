package com.renvolia.framework.player;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;

/**
 * Buffering rules of the players; each player gets a LoadControl of its own. A live stream keeps a
 * longer buffer to ride out short network drops; on-demand items use ExoPlayer's defaults.
 */
public class AimLoadControl {

    private static final int LIVE_MIN_BUFFER_MS = 30000;
    private static final int LIVE_MAX_BUFFER_MS = 60000;
    private static final int BUFFER_FOR_PLAYBACK_MS = 2500;
    private static final int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;

    private static AimLoadControl instance;

    public static synchronized AimLoadControl getInstance() {
        if (instance == null)
            instance = new AimLoadControl();
        return instance;
    }

    public LoadControl getStreamingLoadControl() {
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(LIVE_MIN_BUFFER_MS, LIVE_MAX_BUFFER_MS, BUFFER_FOR_PLAYBACK_MS, BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .build();
    }

    public LoadControl getOnDemandLoadControl() {
        return new DefaultLoadControl.Builder().build();
    }
}
