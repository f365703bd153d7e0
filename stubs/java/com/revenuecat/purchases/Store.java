// Stand-in for RevenueCat's com.revenuecat.purchases.Store: where an entitlement was bought.
package com.revenuecat.purchases;

public enum Store {
    PLAY_STORE, PROMOTIONAL
}
