// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize (ad service, not available here): a banner's
// size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    /** Sized by the ad itself. */
    public static final AdSize FLUID = new AdSize(-1, -1);
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A banner as wide as given, of the standard banner height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, BANNER.height);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
