// Stand-in for Google Mobile Ads' com.google.android.gms.ads.admanager.AdManagerAdView (ad service, not available
// here): an empty banner view whose load reports "no fill".
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

public class AdManagerAdView extends FrameLayout {

    private AdListener adListener;
    private String adUnitId;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** No ad is fetched, so the sizes are not kept. */
    public void setAdSizes(AdSize... adSizes) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.requests.add("banner " + adUnitId);
        AdListener listener = adListener;
        if (listener != null) {
            MobileAds.post(() -> listener.onAdFailedToLoad(MobileAds.noFillError()));
        }
    }
}
