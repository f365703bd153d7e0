package app.common;

import android.content.Context;

import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;

/**
 * Name and version of the host app, as sent with every upload.
 */
public class AppInfo {

    /** The app's label, or "Android Framework" when it can't be read. */
    public static String getAppLabel(Context context, FrameworkData frameworkData) {
        try {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            return "Android Framework";
        }
    }

    /** The app's version name, or "" when it can't be read. */
    public static String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
