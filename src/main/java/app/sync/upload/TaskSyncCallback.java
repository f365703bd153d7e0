/*
 * Marks a batch of woo records as sent on success or as not sent on failure. Each call goes
 * through a new WooDatabase while holding SyncLocks.WOOS, so the update does not interleave with
 * other code using that lock.
 */
package app.sync.upload;

import java.util.List;

import analytics.storage.SyncLocks;
import analytics.storage.WooDatabase;
import app.callbacks.ResultCallback;

public class TaskSyncCallback implements ResultCallback {

    public final List items;
    public final AnalyticsUploader uploader;

    public TaskSyncCallback(AnalyticsUploader uploader, List records) {
        this.uploader = uploader;
        this.items = records;
    }

    @Override
    public void onSuccess() {
        synchronized (SyncLocks.WOOS) {
            new WooDatabase(uploader.context).markWoosSent(items, true);
        }
    }

    @Override
    public void onFailure() {
        synchronized (SyncLocks.WOOS) {
            new WooDatabase(uploader.context).markWoosSent(items, false);
        }
    }
}
