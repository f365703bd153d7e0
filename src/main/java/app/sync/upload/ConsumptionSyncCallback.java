/*
 * Reports an upload outcome back to consumption storage. Success marks the given
 * RetrofitConsumption as sent and failure marks it as not sent. Each call opens a new
 * ConsumptionStore under the SyncLocks.CONSUMPTION monitor, so the update does not interleave with
 * other code holding that lock.
 */
package app.sync.upload;

import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumption;

import analytics.storage.ConsumptionStore;
import analytics.storage.SyncLocks;
import app.callbacks.ResultCallback;

public class ConsumptionSyncCallback implements ResultCallback {

    public final RetrofitConsumption consumption;
    public final AnalyticsUploader uploader;

    public ConsumptionSyncCallback(AnalyticsUploader uploader, RetrofitConsumption consumption) {
        this.uploader = uploader;
        this.consumption = consumption;
    }

    @Override
    public void onSuccess() {
        synchronized (SyncLocks.CONSUMPTION) {
            new ConsumptionStore(uploader.context).markConsumptionSent(consumption, true);
        }
    }

    @Override
    public void onFailure() {
        synchronized (SyncLocks.CONSUMPTION) {
            new ConsumptionStore(uploader.context).markConsumptionSent(consumption, false);
        }
    }
}
