// Stand-in for RevenueCat's com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener (billing stand-in).
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.PurchasesError;

public interface ReceivePurchaserInfoListener {

    void onReceived(PurchaserInfo result);

    void onError(PurchasesError error);
}
