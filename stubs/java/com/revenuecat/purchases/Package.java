// Stand-in for RevenueCat's com.revenuecat.purchases.Package: a product offered for sale (billing stand-in).
package com.revenuecat.purchases;

import com.android.billingclient.api.SkuDetails;

public class Package {

    private final SkuDetails product;

    public Package(SkuDetails product) {
        this.product = product;
    }

    public SkuDetails getProduct() {
        return product;
    }

    @Override
    public String toString() {
        return "Package(" + product + ")";
    }
}
