// Stand-in for ExoPlayer's cast extension CastPlayer (its package is not served): a player on a cast device.
// No cast session runs through it here, so releasing it has nothing to free.
package com.google.android.exoplayer2.ext.cast;

public class CastPlayer {

    public void release() {
    }
}
