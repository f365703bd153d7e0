// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError (ad service, not available here).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /** The only answer the stand-in gives: there is no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
