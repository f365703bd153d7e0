package com.renvolia.framework.androidauto;

import android.content.Context;
import android.os.Process;

import java.util.Arrays;

/**
 * Decides which clients may browse the media service: this app itself, the system, and the in-car
 * host app, each only under the uid that the package really runs as.
 */
public class PackageValidator {

    private final String[] hostPackages = {AimAndroidAutoService.ANDROID_AUTO_PACKAGE_NAME};

    public PackageValidator(Context context) {
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        if (callingPackage == null) {
            return false;
        }
        String[] packages = context.getPackageManager().getPackagesForUid(callingUid);
        if (packages == null || !Arrays.asList(packages).contains(callingPackage)) {
            return false;
        }
        return callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID
                || Arrays.asList(hostPackages).contains(callingPackage);
    }
}
