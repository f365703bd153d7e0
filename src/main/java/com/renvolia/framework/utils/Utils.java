package com.renvolia.framework.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.Collection;
import java.util.Locale;

/**
 * Static helpers shared by the framework and the app: empty checks, network state, hashing,
 * stream types and version information.
 */
public class Utils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkWiFi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkWiFiOrLan(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Lower-case hex MD5 of the UTF-8 bytes; used for cache file names. */
    public static String Md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return String.valueOf(String.valueOf(s).hashCode());
        }
    }

    /** An HLS stream: an "mpegurl" mime type, or a URL whose path ends in .m3u8. */
    public static boolean isHLS(String mimeType, String url) {
        if (mimeType != null && mimeType.toLowerCase(Locale.US).contains("mpegurl")) {
            return true;
        }
        if (url == null) {
            return false;
        }
        String path = url.split("[?#]", 2)[0].toLowerCase(Locale.US);
        return path.endsWith(".m3u8");
    }

    public static boolean isDASHMimeType(String mimeType) {
        return mimeType != null && mimeType.equalsIgnoreCase("application/dash+xml");
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The installed package's version name; the class names the caller and is only logged. */
    public static String getVersionName(Context context, Class cls) {
        PackageInfo info = getPackageInfo(context);
        if (info == null) {
            Log.e("No package info for " + cls);
            return null;
        }
        return info.versionName;
    }

    public static int getVersionCode(Context context, Class cls) {
        PackageInfo info = getPackageInfo(context);
        if (info == null) {
            Log.e("No package info for " + cls);
            return 0;
        }
        return info.versionCode;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getUdid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Equal strings, or both null. */
    public static boolean safeStringCompare(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEqual(String a, String b) {
        return safeStringCompare(a, b);
    }
}
