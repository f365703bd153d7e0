// Stand-in for RevenueCat's com.revenuecat.purchases.Purchases (billing service, not available here). It answers
// unpaid: the store offers no products, no entitlement is active and a purchase ends in STORE_PROBLEM_ERROR.
// Only a test's own call to setPurchasedForTesting gives the user an active entitlement. Results are handed to
// the listeners on the main thread, as the service does.
package com.revenuecat.purchases;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.revenuecat.purchases.interfaces.Callback;
import com.revenuecat.purchases.interfaces.GetSkusResponseListener;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Purchases {

    private static Purchases sharedInstance;

    /** Set only by tests: the entitlement the user holds, and where it was bought. */
    private static String purchasedEntitlement;
    private static Store purchasedStore;

    private String appUserId;
    private final Map<String, String> attributes = new HashMap<>();

    private Purchases(String appUserId) {
        this.appUserId = appUserId != null ? appUserId : anonymousId();
    }

    /** For tests only: the user holds entitlementId bought in store, and purchases complete; null ends it. */
    public static void setPurchasedForTesting(String entitlementId, Store store) {
        purchasedEntitlement = entitlementId;
        purchasedStore = store;
    }

    public static void setDebugLogsEnabled(boolean enabled) {
    }

    public static Purchases configure(Context context, String apiKey) {
        return configure(context, apiKey, null);
    }

    public static Purchases configure(Context context, String apiKey, String appUserId) {
        sharedInstance = new Purchases(appUserId);
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases.configure has not been called");
        }
        return sharedInstance;
    }

    public static void isBillingSupported(Context context, Callback<Boolean> callback) {
        post(() -> callback.onReceived(true));
    }

    public static void isFeatureSupported(String feature, Context context, Callback<Boolean> callback) {
        post(() -> callback.onReceived("subscriptions".equals(feature)));
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes.putAll(attributes);
    }

    public void identify(String appUserId, ReceivePurchaserInfoListener listener) {
        this.appUserId = appUserId;
        getPurchaserInfo(listener);
    }

    public void reset() {
        appUserId = anonymousId();
        attributes.clear();
    }

    public void getOfferings(ReceiveOfferingsListener listener) {
        post(() -> listener.onReceived(new Offerings(null)));
    }

    public void getSubscriptionSkus(List<String> skus, GetSkusResponseListener listener) {
        post(() -> listener.onReceived(new ArrayList<>()));
    }

    public void purchasePackage(Activity activity, Package packageToPurchase, MakePurchaseListener listener) {
        String entitlement = purchasedEntitlement;
        if (entitlement == null) {
            post(() -> listener.onError(new PurchasesError(PurchasesErrorCode.STORE_PROBLEM_ERROR,
                    "The store is not available"), false));
        } else {
            String sku = packageToPurchase != null ? packageToPurchase.getProduct().getSku() : entitlement;
            PurchaserInfo info = purchaserInfo();
            post(() -> listener.onCompleted(new Purchase(sku), info));
        }
    }

    public void restorePurchases(ReceivePurchaserInfoListener listener) {
        getPurchaserInfo(listener);
    }

    public void getPurchaserInfo(ReceivePurchaserInfoListener listener) {
        PurchaserInfo info = purchaserInfo();
        post(() -> listener.onReceived(info));
    }

    private PurchaserInfo purchaserInfo() {
        Map<String, EntitlementInfo> entitlements = new HashMap<>();
        if (purchasedEntitlement != null) {
            entitlements.put(purchasedEntitlement, new EntitlementInfo(purchasedEntitlement, true, purchasedStore));
        }
        return new PurchaserInfo(appUserId, new EntitlementInfos(entitlements));
    }

    private static void post(Runnable result) {
        new Handler(Looper.getMainLooper()).post(result);
    }

    private static String anonymousId() {
        return "$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "");
    }
}
