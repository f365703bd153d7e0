// Stand-in for the audio ad SDK's entry object (ad service, not available here): keeps the consent state and hands
// the application context to the SDK core.
package com.obleno.sdk;

import android.content.Context;

import com.ad.core.SdkCore;
import com.obleno.core.privacy.GDPRConsent;

public final class OblenoSDK {

    public static final OblenoSDK INSTANCE = new OblenoSDK();

    private GDPRConsent gdprConsent = GDPRConsent.DENIED;

    private OblenoSDK() {
    }

    public void setGdprConsent(GDPRConsent gdprConsent) {
        this.gdprConsent = gdprConsent;
    }

    public void initialize(Context context, OblenoSDKConfig config) {
        SdkCore.setContext(context);
    }
}
