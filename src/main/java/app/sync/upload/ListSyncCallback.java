/*
 * Marks a batch of journey records as sent on success or as not sent on failure. Each call goes
 * through a new JourneyDatabase while holding SyncLocks.JOURNEYS, so the update does not
 * interleave with other code using that lock.
 */
package app.sync.upload;

import java.util.List;

import analytics.storage.JourneyDatabase;
import analytics.storage.SyncLocks;
import app.callbacks.ResultCallback;

public class ListSyncCallback implements ResultCallback {

    public final List items;
    public final AnalyticsUploader uploader;

    public ListSyncCallback(AnalyticsUploader uploader, List records) {
        this.uploader = uploader;
        this.items = records;
    }

    @Override
    public void onSuccess() {
        synchronized (SyncLocks.JOURNEYS) {
            new JourneyDatabase(uploader.context).markJourneysSent(items, true);
        }
    }

    @Override
    public void onFailure() {
        synchronized (SyncLocks.JOURNEYS) {
            new JourneyDatabase(uploader.context).markJourneysSent(items, false);
        }
    }
}
