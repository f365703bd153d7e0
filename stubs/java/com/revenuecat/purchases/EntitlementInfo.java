// Stand-in for RevenueCat's com.revenuecat.purchases.EntitlementInfo (billing stand-in).
package com.revenuecat.purchases;

public class EntitlementInfo {

    private final String identifier;
    private final boolean active;
    private final Store store;

    public EntitlementInfo(String identifier, boolean active, Store store) {
        this.identifier = identifier;
        this.active = active;
        this.store = store;
    }

    public boolean isActive() {
        return active;
    }

    public Store getStore() {
        return store;
    }

    @Override
    public String toString() {
        return "EntitlementInfo(" + identifier + ", active=" + active + ", store=" + store + ")";
    }
}
