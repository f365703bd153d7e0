// Stand-in for the audio ad SDK's GDPR consent state (ad service, not available here).
package com.obleno.core.privacy;

public enum GDPRConsent {
    GRANTED, DENIED
}
