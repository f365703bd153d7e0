package com.renvolia.framework.utils;

/**
 * The framework's one-argument log calls, written to the platform log under one tag. A null
 * message is logged as "null" instead of making the platform log throw.
 */
public class Log {

    private static final String TAG = "AimFramework";

    public static void d(String message) {
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        android.util.Log.w(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }
}
