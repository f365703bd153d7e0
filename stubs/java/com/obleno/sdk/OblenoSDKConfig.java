// Stand-in for the audio ad SDK's configuration (ad service, not available here).
package com.obleno.sdk;

public class OblenoSDKConfig {

    public final String installId;
    public final String playerId;

    public OblenoSDKConfig(String installId, String playerId) {
        this.installId = installId;
        this.playerId = playerId;
    }
}
