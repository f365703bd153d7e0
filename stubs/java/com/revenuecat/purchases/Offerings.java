// Stand-in for RevenueCat's com.revenuecat.purchases.Offerings (billing stand-in).
package com.revenuecat.purchases;

public class Offerings {

    private final Offering current;

    public Offerings(Offering current) {
        this.current = current;
    }

    /** Returns null when no offering is current. */
    public Offering getCurrent() {
        return current;
    }

    @Override
    public String toString() {
        return "Offerings(current=" + current + ")";
    }
}
