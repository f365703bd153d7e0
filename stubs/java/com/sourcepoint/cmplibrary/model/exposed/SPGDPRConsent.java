// Stand-in for the Sourcepoint consent library's SPGDPRConsent: the GDPR campaign's part of SPConsents.
package com.sourcepoint.cmplibrary.model.exposed;

public class SPGDPRConsent {

    private final GDPRConsent consent;

    public SPGDPRConsent(GDPRConsent consent) {
        this.consent = consent;
    }

    public GDPRConsent getConsent() {
        return consent;
    }
}
