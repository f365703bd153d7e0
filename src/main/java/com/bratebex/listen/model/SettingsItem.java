package com.bratebex.listen.model;

import java.util.Date;

/**
 * App settings read from the init feed. The handler fills the public fields in place; fields whose
 * element is missing keep the defaults below.
 */
public class SettingsItem {

    public enum AppLoginType {ENABLED, OPTIONAL, DISABLED}

    public int newPodcasts = 0;
    public String streamParams;
    public Date expireTime;

    public boolean hqOptions = false;
    public boolean shouldNag = false;
    public boolean skipLogin = false;
    public boolean newsletter = false;
    public boolean spam = false;
    public boolean autoplay = true;
    public boolean isPremiumEnabled = false;

    /**
     * ENABLED means the user has to log in, OPTIONAL offers it, DISABLED hides it.
     */
    public AppLoginType appLoginType = AppLoginType.DISABLED;

    public String appType;
    public String appLanguage;
    public String appIncentiveText;
    public String appRateMeTitle;
    public String appRateMeMessage;
    public String appRateMeYes;
    public String appRateMeNo;
    public String appRateMeLater;

    public int audioPreviewLength = 0;
    public String audioPreviewExpiryText;

    public SignInIncentiveItem signInIncentiveItem;

    public String oblenoInstallId;
    public String oblenoPlayerId;
    public boolean oblenoGdpr = false;

    public String deeplink;
}
