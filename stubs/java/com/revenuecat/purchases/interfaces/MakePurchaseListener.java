// Stand-in for RevenueCat's com.revenuecat.purchases.interfaces.MakePurchaseListener (billing stand-in).
package com.revenuecat.purchases.interfaces;

import com.android.billingclient.api.Purchase;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.PurchasesError;

public interface MakePurchaseListener {

    void onCompleted(Purchase purchase, PurchaserInfo purchaserInfo);

    void onError(PurchasesError error, boolean userCancelled);
}
