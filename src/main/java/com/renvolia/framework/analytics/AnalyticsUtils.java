package com.renvolia.framework.analytics;

import android.content.Context;
import android.telephony.TelephonyManager;

public class AnalyticsUtils {

    /** The mobile network operator's name, or "" when there is none. */
    public static String getCarrierName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }
}
