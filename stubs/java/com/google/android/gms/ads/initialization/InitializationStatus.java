// Stand-in for Google Mobile Ads' initialization status (ad service, not available here).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {

    @Override
    public String toString() {
        return "InitializationStatus(no ad adapters)";
    }
}
