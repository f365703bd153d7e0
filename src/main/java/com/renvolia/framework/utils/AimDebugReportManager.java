package com.renvolia.framework.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Builds a debug report (app, device and network details, with the playout, stations and current
 * station written to files) and hands it to an email app. Listeners can add attachments and text.
 */
public class AimDebugReportManager {

    public interface AimDebugReportListener {
        ArrayList<Uri> addUriData(String jsonData);

        String addStringData(String jsonData);
    }

    private static AimDebugReportManager instance;

    private final Context context;
    private final ArrayList<AimDebugReportListener> listeners = new ArrayList<>();

    private AimDebugReportManager(Context context) {
        this.context = context;
    }

    public static synchronized AimDebugReportManager getInstance(Context context) {
        if (instance == null) {
            instance = new AimDebugReportManager(context.getApplicationContext());
        }
        return instance;
    }

    public void removeListener(AimDebugReportListener listener) {
        listeners.remove(listener);
    }

    public void generateReport() {
        String report = DebugReportUtils.getBuildVersion(context) + DebugReportUtils.getVersionOSCode()
                + DebugReportUtils.getDevice() + DebugReportUtils.getNetworkType(context)
                + DebugReportUtils.getBuildType() + DebugReportUtils.getDeviceId(context);
        ArrayList<Uri> uris = new ArrayList<>();
        for (Uri uri : new Uri[]{DebugReportUtils.addPlayoutToUri(context), DebugReportUtils.addStationsToUri(context),
                DebugReportUtils.addCurrentStationToUri(context)}) {
            if (uri != null) {
                uris.add(uri);
            }
        }
        for (AimDebugReportListener listener : new ArrayList<>(listeners)) {
            ArrayList<Uri> more = listener.addUriData(report);
            if (more != null) {
                uris.addAll(more);
            }
            String text = listener.addStringData(report);
            if (text != null) {
                report = text;
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Debug report");
        intent.putExtra(Intent.EXTRA_TEXT, report.replace("<br/>", "\n"));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(Intent.createChooser(intent, "Send debug report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.e("No app to send the debug report: " + e.getMessage());
        }
    }
}
