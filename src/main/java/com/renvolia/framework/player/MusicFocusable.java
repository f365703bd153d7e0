package com.renvolia.framework.player;

/**
 * A player that reacts to audio focus changes.
 */
public interface MusicFocusable {

    void onGainedAudioFocus();

    void onLostAudioFocus(boolean canDuck, boolean restartOnGainedAudioFocus);
}
