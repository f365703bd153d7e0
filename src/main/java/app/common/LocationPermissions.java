package app.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * The location and activity permissions the SDK's collection needs. Background location exists
 * from Android 10 (API 29); before it, fine location covers background use.
 */
public class LocationPermissions {

    public boolean hasFineLocation(Context context) {
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean hasFineLocationPermission(Context context) {
        return hasFineLocation(context);
    }

    public boolean hasCoarseLocation(Context context) {
        return granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean hasBackgroundLocation(Context context) {
        return Build.VERSION.SDK_INT >= 29
                ? granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                : hasFineLocation(context);
    }

    public boolean hasBackgroundLocationPermission(Context context) {
        return hasBackgroundLocation(context);
    }

    /** Location in the background, as geofences need. */
    public boolean hasLocationAccess(Context context) {
        return hasBackgroundLocation(context);
    }

    /** Any location permission, as location updates need. */
    public boolean hasLocationPermission(Context context) {
        return hasFineLocation(context) || hasCoarseLocation(context);
    }

    public boolean hasActivityRecognitionPermission(Context context) {
        return Build.VERSION.SDK_INT >= 29
                ? granted(context, Manifest.permission.ACTIVITY_RECOGNITION)
                : granted(context, "com.google.android.gms.permission.ACTIVITY_RECOGNITION");
    }

    public boolean isActivityPermissionGranted(Context context) {
        return hasActivityRecognitionPermission(context);
    }

    /** "always", "when_in_use" or "never". */
    public String getLocationPermissionState(Context context) {
        if (hasBackgroundLocation(context)) {
            return "always";
        }
        return hasLocationPermission(context) ? "when_in_use" : "never";
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
