package com.renvolia.framework.analytics;

/**
 * Where the audio is being played, reported with the audio events.
 */
public enum AudioMode {
    DEFAULT_MODE,
    CHROMECAST_MODE,
    ANDROID_AUTO_MODE,
    ANDROID_TV_MODE
}
