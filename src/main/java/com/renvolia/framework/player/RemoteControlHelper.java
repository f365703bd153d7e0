package com.renvolia.framework.player;

import android.media.AudioManager;

/**
 * Registers a lock screen remote control client with the audio manager.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        if (audioManager != null && client != null)
            audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        if (audioManager != null && client != null)
            audioManager.unregisterRemoteControlClient(client.getActualRemoteControlClient());
    }
}
