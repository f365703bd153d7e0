package com.renvolia.framework.player;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver of hardware media buttons (headset, lock screen) on releases before the
 * media session took that role.
 */
@SuppressWarnings("deprecation")
public class MediaButtonHelper {

    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        if (audioManager != null && receiver != null)
            audioManager.registerMediaButtonEventReceiver(receiver);
    }

    public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        if (audioManager != null && receiver != null)
            audioManager.unregisterMediaButtonEventReceiver(receiver);
    }
}
