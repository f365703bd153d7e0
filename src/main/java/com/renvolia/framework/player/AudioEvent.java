package com.renvolia.framework.player;

import android.os.Bundle;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.util.EventObject;

/**
 * A player state change sent to every AudioEventListener: the new state, whether it came from a live,
 * seekable live or on-demand player, and optional extras (metadata, progress, response headers).
 */
public class AudioEvent extends EventObject {

    public enum AudioType {
        LIVE, LIVE_SEEKABLE, ON_DEMAND
    }

    public final PlayerState state;
    public final AudioType type;
    public final Bundle data;

    public AudioEvent(Object source, PlayerState state, AudioType type) {
        this(source, state, type, null);
    }

    public AudioEvent(Object source, PlayerState state, AudioType type, Bundle data) {
        super(source);
        this.state = state;
        this.type = type;
        this.data = data;
    }

    @Override
    public String toString() {
        return "AudioEvent{" + state + ", " + type + (data != null ? ", " + data : "") + "}";
    }
}
