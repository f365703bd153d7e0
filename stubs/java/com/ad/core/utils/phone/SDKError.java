// Stand-in for the audio ad SDK's error codes (ad service, not available here).
package com.ad.core.utils.phone;

public class SDKError {

    public enum SDKErrorCode {
        PRE_CACHE_DOWNLOAD_FAILED(1);

        private final int rawValue;

        SDKErrorCode(int rawValue) {
            this.rawValue = rawValue;
        }

        public int getRawValue() {
            return rawValue;
        }
    }
}
