/*
 * Holds a user's premium subscription status as Gson reads it from JSON. It answers three
 * questions from the state string: whether the user counts as premium, still eligible for a trial,
 * or lapsed.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class PremiumStatusItem {
    @SerializedName("state")
    public String state;

    @SerializedName("trial_used")
    public boolean trialUsed;

    @SerializedName("payment_source")
    public String paymentSource;

    @SerializedName("expires_at")
    public String expiresAt;

    @Override
    public String toString() {
        return "PremiumStatusItem{" +
                "state=" + state +
                ", trialUsed=" + trialUsed +
                ", paymentSource=" + paymentSource +
                ", expiresAt=" + expiresAt +
                '}';
    }

    /**
     * Only the states "active", "trial" and "cancelled" count as premium; a null or any other
     * state does not.
     */
    public boolean isPremium() {
        return (state != null && (state.equals("active") || state.equals("trial") || state.equals("cancelled")));
    }

    /**
     * A null state counts as trial. So does "inactive" with neither a payment source nor an expiry
     * date; for example, inactive with a payment source set returns false.
     */
    public boolean isTrial() {
        if (state != null) {
            if (state.equals("trial")) {
                return true;
            } else if (state.equals("inactive")) {
                return paymentSource == null && expiresAt == null;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Lapsed means state "inactive" and trialUsed true; a null state is never lapsed.
     */
    public boolean isLapsed() {
        Log.d("IMD", "isLapsed()");
        Log.d("IMD", "state: " + state);
        Log.d("IMD", "trialUsed: " + trialUsed);
        Log.d("IMD", "lapsed: " + (state != null && state.equals("inactive") && trialUsed));
        return (state != null && state.equals("inactive") && trialUsed);
    }
}
