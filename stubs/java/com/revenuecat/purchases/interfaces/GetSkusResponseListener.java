// Stand-in for RevenueCat's com.revenuecat.purchases.interfaces.GetSkusResponseListener (billing stand-in).
package com.revenuecat.purchases.interfaces;

import com.android.billingclient.api.SkuDetails;
import com.revenuecat.purchases.PurchasesError;

import java.util.List;

public interface GetSkusResponseListener {

    void onReceived(List<SkuDetails> skus);

    void onError(PurchasesError error);
}
