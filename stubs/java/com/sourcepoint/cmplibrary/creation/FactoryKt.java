// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.creation.FactoryKt and its consent
// lib (consent service, not available here). No consent message can be fetched, so the lib shows none and hands
// the client the user's consent state at once: the consent string kept from an earlier choice (set only by a
// test's own call), else no consent given (a null consent string), as on a first start before any choice.
package com.sourcepoint.cmplibrary.creation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sourcepoint.cmplibrary.SpClient;
import com.sourcepoint.cmplibrary.SpConsentLib;
import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.PMTab;
import com.sourcepoint.cmplibrary.model.exposed.GDPRConsent;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;
import com.sourcepoint.cmplibrary.model.exposed.SPGDPRConsent;

public class FactoryKt {

    /** The consent string the user gave earlier, kept by the library; null: none given. */
    public static volatile String keptConsent;

    public static SpConsentLib makeConsentLib(SpConfig config, Activity activity, SpClient client) {
        return new SpConsentLib() {
            private boolean disposed;

            private void consentReady() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!disposed) {
                        client.onConsentReady(new SPConsents(new SPGDPRConsent(new GDPRConsent(keptConsent))));
                    }
                });
            }

            @Override
            public void loadMessage() {
                consentReady();
            }

            @Override
            public void loadMessage(String authId) {
                consentReady();
            }

            @Override
            public void loadPrivacyManager(String pmId, PMTab pmTab, CampaignType campaignType) {
                consentReady();
            }

            @Override
            public void showView(View view) {
                activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void removeView(View view) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }

            @Override
            public void dispose() {
                disposed = true;
            }
        };
    }
}
