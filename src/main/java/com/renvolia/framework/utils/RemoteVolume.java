package com.renvolia.framework.utils;

import androidx.media.VolumeProviderCompat;
import androidx.mediarouter.media.MediaRouter;

/**
 * Hands the media session's volume keys to a cast route while casting.
 */
public class RemoteVolume extends VolumeProviderCompat {

    private final MediaRouter.RouteInfo route;

    public RemoteVolume(MediaRouter.RouteInfo route) {
        super(route.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE ? VOLUME_CONTROL_ABSOLUTE : VOLUME_CONTROL_FIXED,
                route.getVolumeMax(), route.getVolume());
        this.route = route;
    }

    @Override
    public void onSetVolumeTo(int volume) {
        route.requestSetVolume(volume);
        setCurrentVolume(volume);
    }

    @Override
    public void onAdjustVolume(int direction) {
        int volume = Math.max(0, Math.min(getMaxVolume(), getCurrentVolume() + direction));
        route.requestSetVolume(volume);
        setCurrentVolume(volume);
    }
}
