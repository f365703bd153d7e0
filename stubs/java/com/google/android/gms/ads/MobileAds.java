// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (ad service, not available here). Ads are
// never served: every load reports "no fill" on the main thread, so the app goes on without them.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    /** The ads asked for, oldest first: "banner UNIT" or "interstitial UNIT" (for tests to check). */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    /** Hands a result on the main thread, as the service does. */
    public static void post(Runnable result) {
        new Handler(Looper.getMainLooper()).post(result);
    }

    public static LoadAdError noFillError() {
        return new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.");
    }
}
