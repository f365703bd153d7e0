// Stand-in for RevenueCat's com.revenuecat.purchases.interfaces.ReceiveOfferingsListener (billing stand-in).
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchasesError;

public interface ReceiveOfferingsListener {

    void onReceived(Offerings result);

    void onError(PurchasesError error);
}
