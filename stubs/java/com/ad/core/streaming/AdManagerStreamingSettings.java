// Stand-in for the audio ad SDK's streaming settings (ad service, not available here).
package com.ad.core.streaming;

import com.ad.core.adBaseManager.AdPlayer;

public class AdManagerStreamingSettings {

    public final AdPlayer adPlayer;

    private AdManagerStreamingSettings(AdPlayer adPlayer) {
        this.adPlayer = adPlayer;
    }

    public static class Builder {
        private AdPlayer adPlayer;

        public Builder adPlayerInstance(AdPlayer adPlayer) {
            this.adPlayer = adPlayer;
            return this;
        }

        public AdManagerStreamingSettings build() {
            return new AdManagerStreamingSettings(adPlayer);
        }
    }
}
