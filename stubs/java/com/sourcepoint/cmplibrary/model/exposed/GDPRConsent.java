// Stand-in for the Sourcepoint consent library's GDPR consent: the user's IAB TCF consent string.
package com.sourcepoint.cmplibrary.model.exposed;

public class GDPRConsent {

    private final String euconsent;

    public GDPRConsent(String euconsent) {
        this.euconsent = euconsent;
    }

    /** Null while the user has given no consent. */
    public String getEuconsent() {
        return euconsent;
    }
}
