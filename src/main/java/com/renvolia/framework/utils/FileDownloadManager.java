/*
 * Downloads files through the system DownloadManager, naming each file by a caller-given id, and
 * publishes DownloadStatus snapshots to Observers. addDownload creates a Downloader, which
 * enqueues the request and starts a thread that polls the download's progress every 750 ms. A
 * broadcast receiver, registered when the singleton is built, publishes a final success or failure
 * when the system reports a download complete. fileIds maps system download ids back to file ids
 * and is shared by the receiver, the polling threads and deletion. Observers are notified from the
 * polling threads and from the thread that runs the receiver. close unregisters the receiver and
 * stops the pollers.
 */
package com.renvolia.framework.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class FileDownloadManager extends Observable {

    /**
     * A single snapshot of one download: id is the file id, which is null when the system id has
     * no fileIds entry, and progress is a percentage from 0 to 100.
     */
    public static class DownloadStatus {

        public enum StatusType {NOT_STARTED, IN_PROGRESS, COMPLETE_SUCCESS, COMPLETE_FAILED, CANCELED, DELETED}

        public String id;
        public StatusType status;
        public float progress;
    }

    /**
     * Maps the id returned by DownloadManager.enqueue to the file id; an entry is added after
     * enqueue and removed by Downloader.delete.
     */
    private HashMap<Long, String> fileIds = new HashMap<>();

    private static FileDownloadManager instance = null;

    private final Context context;
    private DownloadManager dm;

    /**
     * Keyed by file id; adding a download with an id already present replaces the earlier
     * Downloader in the map.
     */
    private HashMap<String, Downloader> downloaderMap = new HashMap<>();

    protected FileDownloadManager(final Context context) {
        super();
        this.context = context;
        dm = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);

        // The receiver hears completion broadcasts and resolves each one to a file id through
        // fileIds.
        this.context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The default matches publicDownloadDir starting as true.
        downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * The first non-null context builds the instance; later calls ignore their context, and a null
     * context returns null.
     */
    public static FileDownloadManager getInstance(final Context context) {
        if (context == null) return null;
        if (instance == null) {
            instance = new FileDownloadManager(context);
        }
        return instance;
    }

    private boolean publicDownloadDir = true;

    /**
     * Changes where new requests are saved and also where getFilePath, downloadExists and
     * deleteFile look; downloads already enqueued keep the destination they were given.
     */
    public void setPublicDownloadDir(final boolean publicDownloadDir) {
        this.publicDownloadDir = publicDownloadDir;

        if (this.publicDownloadDir) {
            downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        } else {
            downloadDir = this.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
    }

    /**
     * Field initializers run before the constructor body whatever their position, so this null
     * does not overwrite the directory the constructor sets.
     */
    private String downloadDir = null;

    /**
     * A DownloadManager.Request bitmask; it is read when each Downloader builds its request.
     */
    private int allowedNetworkTypeFlags = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI; // allow mobile and wifi

    public void setAllowedNetworkTypes(final int flags) {
        this.allowedNetworkTypeFlags = flags;
    }

    private boolean allowedOverRoaming = false;

    public void setAllowedOverRoaming(final boolean allowedOverRoaming) {
        this.allowedOverRoaming = allowedOverRoaming;
    }

    /**
     * Gives a path only for a file that already exists; for id "a.mp3" the result is downloadDir +
     * "/" + "a.mp3".
     */
    public String getFilePath(String id) {
        if (!downloadExists(id)) return null;
        return downloadDir + File.separator + id;
    }

    /**
     * The download is enqueued and its polling starts at once, inside the Downloader constructor;
     * the url is passed as that constructor's first argument.
     */
    public void addDownload(String url, String id, boolean deleteFileIfExists) {
        if (url == null || id == null) return;

        if (deleteFileIfExists) deleteFile(id);
        downloaderMap.put(id, new Downloader(url, id));
    }

    private void deleteFile(String id) {
        FileUtils.delete(downloadDir, id);
    }

    /**
     * The url is only checked for null. The steps run in order: remove the system download, stop
     * its poller, drop the map entry, delete the file, then publish DELETED. Deleting the file
     * still happens when no Downloader exists for the id.
     */
    public void deleteDownload(String url, String id) {
        if (url == null || id == null) return;

        Downloader downloader = downloaderMap.get(id);
        if (downloader != null) {
            downloader.delete();
            downloader.close();
        }
        downloaderMap.remove(id);

        deleteFile(id);

        DownloadStatus downloadStatus = new DownloadStatus();
        downloadStatus.id = id;
        downloadStatus.status = DownloadStatus.StatusType.DELETED;

        setChanged();
        notifyObservers(downloadStatus);
    }

    public DownloadStatus getStatus(String id) {
        Downloader downloader = downloaderMap.get(id);
        if (downloader != null) {
            return downloader.getStatus();
        }
        return null;
    }

    /**
     * Observers receive DELETED here, not CANCELED.
     */
    public void cancelDownload(String url, String id) {
        deleteDownload(url, id);
    }

    public boolean downloadExists(String id) {
        if (id == null) return false;
        return FileUtils.exists(downloadDir, id);
    }

    /**
     * Every poller is told to stop, but the map entries and the system downloads stay as they are.
     */
    public void close() {
        context.unregisterReceiver(receiver);
        for (Map.Entry<String, Downloader> entry : downloaderMap.entrySet()) {
            entry.getValue().close();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    // The extra defaults to 0 when it is missing.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = dm.query(query);

                    // The file id is null when the system id is not in fileIds, for example after
                    // deleteDownload has removed it.
                    String fileId = fileIds.get(downloadId);
                    DownloadStatus status = new DownloadStatus();
                    status.id = fileId;
                    // Progress is reported as 100 for failed completions as well as successful
                    // ones.
                    status.progress = 100.0f;
                    // When the download's row is gone, the status field stays null, but the
                    // snapshot is still published.
                    if (c.moveToFirst()) {
                        switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                status.status = DownloadStatus.StatusType.COMPLETE_SUCCESS;
                                break;
                            default:
                                status.status = DownloadStatus.StatusType.COMPLETE_FAILED;
                                break;
                        }
                    }

                    setChanged();
                    notifyObservers(status);

                    break;
            }
        }
    };

    private class Downloader {

        /**
         * The system download id; it stays 0 until dm.enqueue returns, which happens after the
         * polling thread has started.
         */
        private long enqueue;

        /**
         * Polls the download every 750 ms and publishes its status until progress reaches 99%, the
         * download fails or its row is gone, or setRunning(false) is called.
         */
        private class ProgressUpdateRunnable implements Runnable {

            /**
             * setRunning(false) is seen at the next loop check, which can come after one more
             * sleep and poll.
             */
            private boolean running;

            public void setRunning(final boolean running) {
                this.running = running;
            }

            private float progress;

            @Override
            public void run() {
                running = true;

                Cursor c = null;
                try {
                    while (running) {

                        try {
                            Thread.sleep(750);
                        } catch (final InterruptedException e) {
                            Log.w(android.util.Log.getStackTraceString(e));
                        }
                        final DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(enqueue);

                        // release the cursor from the previous poll before querying again
                        if (c != null && !c.isClosed()) c.close();
                        c = dm.query(q);
                        if (c.moveToFirst()) {
                            int bytes_total = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            int bytes_downloaded = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                            int dl_status = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                            // Sizes are read with getInt, and the total is -1 while it is unknown,
                            // so progress then stays 0. For example, 512000 of 1024000 bytes gives
                            // 50.0.
                            long total = c.getInt(bytes_total);
                            long dl = c.getInt(bytes_downloaded);
                            int status = c.getInt(dl_status);
                            // Progress is reset on each poll, so a poll where the total is unknown
                            // reports 0.
                            progress = 0.0f;
                            if (total != -1) {
                                progress = 100f * (dl) / (total);
                            }

                            String fileId = fileIds.get(enqueue);
                            DownloadStatus downloadStatus = new DownloadStatus();
                            downloadStatus.id = fileId;
                            switch (status) {
                                case DownloadManager.STATUS_FAILED:
                                    downloadStatus.status = DownloadStatus.StatusType.COMPLETE_FAILED;
                                    break;
                                case DownloadManager.STATUS_PAUSED:
                                case DownloadManager.STATUS_RUNNING:
                                    downloadStatus.status = DownloadStatus.StatusType.IN_PROGRESS;
                                    break;
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    downloadStatus.status = DownloadStatus.StatusType.COMPLETE_SUCCESS;
                                    break;
                                case DownloadManager.STATUS_PENDING:
                                default:
                                    downloadStatus.status = DownloadStatus.StatusType.NOT_STARTED;
                                    break;

                            }
                            downloadStatus.progress = progress;

                            setChanged();
                            notifyObservers(downloadStatus);

                            // The failure snapshot is published before polling stops.
                            if (status == DownloadManager.STATUS_FAILED) {
                                running = false;
                            }
                        } else if (enqueue != 0) {
                            running = false;
                        }

                        // A failed or missing download stops polling above.
                        if (progress >= 99f) {
                            running = false;
                        }
                    }
                } catch (final Exception e) {
                    // Any exception ends the polling thread after its message is logged; the
                    // finally block still closes the cursor.
                    Log.w(e.getMessage());
                } finally {
                    if (c != null && !c.isClosed()) c.close();
                }
            }
        }

        private ProgressUpdateRunnable progressUpdateRunnable;

        /**
         * The first argument is the URL to download, as addDownload passes it.
         */
        public Downloader(String folder, String id) {
            this(folder, id, null);
        }

        public Downloader(String folder, String id, String description) {
            // With a null argument nothing is enqueued, enqueue stays 0 and no poller starts.
            if (folder == null || id == null) return;

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(folder));
            // The id is used as both the title and the destination file name, which is what
            // getFilePath and downloadExists look for.
            request.setTitle(id);
            if (description != null) request.setDescription(description);

            request.setAllowedNetworkTypes(allowedNetworkTypeFlags);
            request.setAllowedOverRoaming(allowedOverRoaming);

            if (publicDownloadDir) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, id);
            } else {
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, id);
            }
            progressUpdateRunnable = new ProgressUpdateRunnable();
            // The poller starts before the request is enqueued; its first 750 ms sleep gives
            // enqueue time to be assigned.
            new Thread(progressUpdateRunnable).start();

            enqueue = dm.enqueue(request);
            fileIds.put(enqueue, id);
        }

        /**
         * Once the row is removed, a still-running poller finds no row and stops.
         */
        public void delete() {
            dm.remove(enqueue);
            fileIds.remove(enqueue);
        }

        /**
         * Returns a snapshot with null id and status and 0 progress when the row is missing or the
         * query throws, rather than returning null.
         */
        public DownloadStatus getStatus() {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(enqueue);

            DownloadStatus downloadStatus = new DownloadStatus();
            Cursor c = null;
            try {
                c = dm.query(q);
                if (c.moveToFirst()) {
                    int bytes_total = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int bytes_downloaded = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int dl_status = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                    long total = c.getInt(bytes_total);
                    long dl = c.getInt(bytes_downloaded);
                    int status = c.getInt(dl_status);
                    float progress = 0.0f;
                    if (total != -1) {
                        progress = 100f * (dl) / (total);
                    }

                    String fileId = fileIds.get(enqueue);
                    downloadStatus.id = fileId;
                    switch (status) {
                        case DownloadManager.STATUS_FAILED:
                            downloadStatus.status = DownloadStatus.StatusType.COMPLETE_FAILED;
                            break;
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_RUNNING:
                            downloadStatus.status = DownloadStatus.StatusType.IN_PROGRESS;
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            downloadStatus.status = DownloadStatus.StatusType.COMPLETE_SUCCESS;
                            break;
                        case DownloadManager.STATUS_PENDING:
                        default:
                            downloadStatus.status = DownloadStatus.StatusType.NOT_STARTED;
                            break;
                    }
                    downloadStatus.progress = progress;
                }
            } catch (final Exception e) {
                Log.w(e.getMessage());
            } finally {
                if (c != null && !c.isClosed()) c.close();
            }
            return downloadStatus;
        }

        /**
         * Stops polling only; the system download and its fileIds entry stay in place.
         */
        public void close() {
            if (progressUpdateRunnable != null) {
                progressUpdateRunnable.setRunning(false);
            }
            progressUpdateRunnable = null;
        }
    }

}
