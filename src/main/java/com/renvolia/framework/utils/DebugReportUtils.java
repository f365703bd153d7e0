/*
 * Builds the pieces of a debug report: short HTML lines ending in "<br/>" that describe the app
 * version, OS, device, network, build type and device id, plus files in the external cache
 * directory that are returned as file Uris. The files hold the playout history, station
 * attributes, the current station, free-form debug text and a screenshot. The string getters that
 * query the system fall back to a bare "<br/>" when the lookup throws, so callers can concatenate
 * the results without null checks. The Uri builders return null when there is nothing to write or
 * the write fails.
 */
package com.renvolia.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.Station;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

public class DebugReportUtils {

    public static String getBuildVersion(final Context context) {
        String _versionText = null;
        try {
            // versionName comes from the package's own PackageInfo; when the package can't be
            // found, the line is replaced by just "<br/>".
            _versionText = "App version: " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "<br/>";
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            _versionText = "<br/>";
        }
        return _versionText;
    }

    public static String getVersionOSCode() {
        String _versionOSText = null;
        try {
            _versionOSText = "Android version code: " + Utils.getOsVersion() + "<br/>";
        } catch (final Exception e) {
            e.printStackTrace();
            _versionOSText = "<br/>";
        }
        return _versionOSText;
    }

    public static String getDevice() {
        String deviceText = null;
        try {
            deviceText = "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "<br/>";
        } catch (final Exception e) {
            e.printStackTrace();
            deviceText = "<br/>";
        }
        return deviceText;
    }

    public static String getNetworkType(final Context context) {
        String networkTypeText = null;
        try {
            // Wi-Fi is checked first, then mobile, so "no-info" appears only when neither check
            // reports a connection.
            networkTypeText = "Network type: " + (Utils.isNetworkWiFi(context) ? "wifi" : Utils.isConnectedMobile(context) ? "cellular" : "no-info")
                    + "<br/>";
        } catch (final Exception e) {
            e.printStackTrace();
            networkTypeText = "<br/>";
        }
        return networkTypeText;
    }

    public static String getBuildType() {
        // A constant line with no lookup and no fallback path.
        final String _buildText = "Build type: release<br/>";
        return _buildText;
    }

    public static String getDeviceId(final Context context) {
        String deviceId = null;
        try {
            deviceId = "Device Id: " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "<br/>";
        } catch (final Exception e) {
            e.printStackTrace();
            deviceId = "<br/>";
        }
        return deviceId;
    }

    /**
     * Despite the method name, the file goes into the external cache directory. createTempFile
     * adds a generated part to the name, so each call makes a new file. If creating the file fails
     * the result is null; if only the write fails, the file that was created is still returned.
     */
    public static File writeFileOnInternalStorage(final Context context, final String sFileName, final String sBody) {
        File file = null;
        try {
            file = File.createTempFile(sFileName, ".txt", context.getExternalCacheDir());
            final FileWriter writer = new FileWriter(file);
            writer.append(sBody);
            writer.flush();
            writer.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    public static Uri addPlayoutToUri(final Context context) {
        Uri uri = null;
        final MainApplication _application = MainApplication.getInstance();
        // A file is written only when the playout feed exists and its history list is non-empty;
        // the file holds that list's toString().
        if (_application.playoutFeed != null && _application.playoutFeed.getPlayoutHistoryItems(true) != null
                && !_application.playoutFeed.getPlayoutHistoryItems(true).isEmpty()) {
            final File file = DebugReportUtils.writeFileOnInternalStorage(context, "playoutDataSource",
                    _application.playoutFeed.getPlayoutHistoryItems(true).toString());
            if (file != null) {
                uri = Uri.fromFile(file);
            }
        }
        return uri;
    }

    public static Uri addStationsToUri(final Context context) {
        Uri uri = null;
        final MainApplication _application = MainApplication.getInstance();
        if (_application.stations != null && _application.stations.getStations() != null && !_application.stations.getStations().isEmpty()) {
            // Only each station's attributes object is collected, and the file holds the
            // toString() of that list.
            final ArrayList<Object> _listStationAttributes = new ArrayList<Object>();
            for (final Station station : _application.stations.getStations()) {
                _listStationAttributes.add(station.attributes);
            }
            final File file = DebugReportUtils.writeFileOnInternalStorage(context, "stationsDataSource", _listStationAttributes.toString());
            if (file != null) {
                uri = Uri.fromFile(file);
            }
        }
        return uri;
    }

    public static Uri addCurrentStationToUri(final Context context) {
        Uri uri = null;
        final MainApplication _application = MainApplication.getInstance();
        // Both the current station and the station list must be non-null, but only the current
        // station's attributes are written to the file.
        if (_application.currentStation != null && _application.stations != null) {
            final ArrayList<Object> _listStationAttributes = new ArrayList<Object>();
            for (final Station station : _application.stations.getStations()) {
                _listStationAttributes.add(station.attributes);
            }
            final File file = DebugReportUtils.writeFileOnInternalStorage(context, "currentStation", _application.currentStation.attributes.toString());
            if (file != null) {
                uri = Uri.fromFile(file);
            }
        }
        return uri;
    }

    public static Uri addDebugInfoUri(final Context context, String debugInfo) {
        Uri uri = null;
        // Null or empty debug text produces no file and a null Uri.
        if (debugInfo != null && !debugInfo.isEmpty()) {
            final File file = DebugReportUtils.writeFileOnInternalStorage(context, "debugInfo", debugInfo);
            if (file != null) {
                uri = Uri.fromFile(file);
            }
        }
        return uri;
    }

    public static Uri takeScreenshot(final Activity curActivity) {
        final Date now = new Date();
        DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
        try {
            // The file name is now's Date.toString() text plus ".jpg", placed in the activity's
            // external cache directory.
            final String mPath = curActivity.getExternalCacheDir().toString() + "/" + now + ".jpg";

            final View v1 = curActivity.getWindow().getDecorView().getRootView();
            // The drawing cache must be enabled for getDrawingCache to return a bitmap of the root
            // view. createBitmap copies that bitmap before the cache is disabled on the next line,
            // because disabling the cache releases the cache's own bitmap.
            v1.setDrawingCacheEnabled(true);
            final Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);

            final File imageFile = new File(mPath);

            final FileOutputStream outputStream = new FileOutputStream(imageFile);
            final int quality = 100;
            // 100 is the highest JPEG quality, giving the least compression loss.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();

            return Uri.fromFile(imageFile);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
