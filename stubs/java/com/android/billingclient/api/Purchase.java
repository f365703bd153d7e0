// Stand-in for Google Play Billing's com.android.billingclient.api.Purchase: a purchase of the billing stand-in
// (only a test's own call lets one complete).
package com.android.billingclient.api;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
