/*
 * Marks a batch of analytics events as sent on success or as not sent on failure. Each call goes
 * through a new AnalyticsDatabase while holding SyncLocks.ANALYTICS, so the update does not
 * interleave with other code using that lock.
 */
package app.sync.upload;

import java.util.List;

import analytics.storage.AnalyticsDatabase;
import analytics.storage.SyncLocks;
import app.callbacks.ResultCallback;

public class EventSyncCallback implements ResultCallback {

    public final List events;
    public final AnalyticsUploader uploader;

    public EventSyncCallback(AnalyticsUploader uploader, List events) {
        this.uploader = uploader;
        this.events = events;
    }

    @Override
    public void onSuccess() {
        synchronized (SyncLocks.ANALYTICS) {
            new AnalyticsDatabase(uploader.context).markAnalyticsSent(events, true);
        }
    }

    @Override
    public void onFailure() {
        synchronized (SyncLocks.ANALYTICS) {
            new AnalyticsDatabase(uploader.context).markAnalyticsSent(events, false);
        }
    }
}
