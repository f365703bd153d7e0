// Stand-in for RevenueCat's com.revenuecat.purchases.Offering (billing stand-in).
package com.revenuecat.purchases;

import java.util.List;

public class Offering {

    private final List<Package> availablePackages;

    public Offering(List<Package> availablePackages) {
        this.availablePackages = availablePackages;
    }

    public List<Package> getAvailablePackages() {
        return availablePackages;
    }

    @Override
    public String toString() {
        return "Offering(" + availablePackages + ")";
    }
}
