/*
 * Applies one upload outcome to three record lists: pending profile records, action events and
 * error records (taskItems). Success passes true and failure passes false to each database method
 * in the same order, profile first under SyncLocks.PROFILE, then actions and errors under
 * SyncLocks.ACTIONS.
 */
package app.sync.upload;

import java.util.List;

import analytics.storage.ActionDatabase;
import analytics.storage.ProfileDatabase;
import analytics.storage.SyncLocks;
import app.callbacks.ResultCallback;

public class MultiSyncCallback implements ResultCallback {

    public final List eventItems;
    public final List taskItems;
    public final AnalyticsUploader uploader;
    public final List pendingItems;

    /**
     * The arguments come in the order pending, events, tasks, which differs from the field order;
     * swapping two would route records to the wrong database method.
     */
    public MultiSyncCallback(AnalyticsUploader uploader, List pendingRecords, List eventRecords, List taskRecords) {
        this.uploader = uploader;
        this.pendingItems = pendingRecords;
        this.eventItems = eventRecords;
        this.taskItems = taskRecords;
    }

    @Override
    public void onSuccess() {
        synchronized (SyncLocks.PROFILE) {
            new ProfileDatabase(uploader.context).markPendingForSending(pendingItems, true);
        }
        synchronized (SyncLocks.ACTIONS) {
            new ActionDatabase(uploader.context).markActionServiceLayerForSending(eventItems, true);
        }
        // Actions and errors take the ACTIONS lock separately, so other code holding it can run
        // between the two updates.
        synchronized (SyncLocks.ACTIONS) {
            new ActionDatabase(uploader.context).markErrorsServiceLayerForSending(taskItems, true);
        }
    }

    @Override
    public void onFailure() {
        synchronized (SyncLocks.PROFILE) {
            new ProfileDatabase(uploader.context).markPendingForSending(pendingItems, false);
        }
        synchronized (SyncLocks.ACTIONS) {
            new ActionDatabase(uploader.context).markActionServiceLayerForSending(eventItems, false);
        }
        synchronized (SyncLocks.ACTIONS) {
            new ActionDatabase(uploader.context).markErrorsServiceLayerForSending(taskItems, false);
        }
    }
}
