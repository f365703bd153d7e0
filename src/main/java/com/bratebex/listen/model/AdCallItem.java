package com.bratebex.listen.model;

/**
 * Ad unit ids sent in the init feed.
 */
public class AdCallItem {

    public String appAndroidInterstitialAdId;
    public String appAndroidBannerAdId;
    public String appAndroidTransitionalAdId;
}
