// Stand-in for RevenueCat's com.revenuecat.purchases.PurchaserInfo (billing stand-in).
package com.revenuecat.purchases;

public class PurchaserInfo {

    private final String appUserId;
    private final EntitlementInfos entitlements;

    public PurchaserInfo(String appUserId, EntitlementInfos entitlements) {
        this.appUserId = appUserId;
        this.entitlements = entitlements;
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }

    @Override
    public String toString() {
        return "PurchaserInfo(appUserId=" + appUserId + ", entitlements=" + entitlements + ")";
    }
}
