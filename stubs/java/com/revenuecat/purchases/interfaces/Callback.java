// Stand-in for RevenueCat's one-method result callback of Purchases.isBillingSupported/isFeatureSupported.
package com.revenuecat.purchases.interfaces;

public interface Callback<T> {

    void onReceived(T result);
}
