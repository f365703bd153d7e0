// Stand-in for RevenueCat's com.revenuecat.purchases.PurchasesErrorCode (billing stand-in).
package com.revenuecat.purchases;

public enum PurchasesErrorCode {
    STORE_PROBLEM_ERROR
}
