package com.renvolia.framework.utils;

import android.content.Context;
import android.net.Uri;

import com.renvolia.framework.model.okhttp3.Feed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Observable;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads an update package into the app's files directory. Observers get an Integer with the
 * bytes read so far (when progress updates are on), then the saved file's path as a String, or
 * the Exception that stopped the download.
 */
public class APKDownloadManager extends Observable {

    private final Context context;
    private final String fileName;
    private boolean updateProgress = false;
    private boolean overwriteExisting = false;
    private final HashMap<String, Call> calls = new HashMap<>();

    /**
     * @param fileName the name to save under, or null for the last segment of the URL's path
     */
    public APKDownloadManager(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    public void setUpdateProgress(boolean updateProgress) {
        this.updateProgress = updateProgress;
    }

    public void setOverwriteExisting(boolean overwriteExisting) {
        this.overwriteExisting = overwriteExisting;
    }

    public void startDownload(final String url) {
        String name = fileName != null ? fileName : Uri.parse(url).getLastPathSegment();
        final File file = new File(context.getFilesDir(), name != null ? name : "update.apk");
        if (file.exists() && !overwriteExisting) {
            report(file.getAbsolutePath());
            return;
        }
        final Call call = Feed.getOkHttpClient().newCall(new Request.Builder().url(url).build());
        synchronized (calls) {
            calls.put(url, call);
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    download(call, file);
                    report(file.getAbsolutePath());
                } catch (Exception e) {
                    file.delete();
                    report(e);
                } finally {
                    synchronized (calls) {
                        calls.remove(url);
                    }
                }
            }
        }).start();
    }

    private void download(Call call, File file) throws IOException {
        Response response = call.execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + response.request().url());
            }
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[16384];
            int total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
                if (updateProgress) {
                    report(total);
                }
            }
            out.close();
        } finally {
            response.close();
        }
    }

    public void cancelDownload(String url) {
        synchronized (calls) {
            Call call = calls.remove(url);
            if (call != null) {
                call.cancel();
            }
        }
    }

    private void report(Object data) {
        setChanged();
        notifyObservers(data);
    }
}
