/*
 * Wraps one clustering pass as a Callable: each call builds a fresh ClusterProcessor from the held
 * context and store and returns the result of processLocations for the given timeMillis.
 */
package app.clustering;

import app.storage.AppPreferences;

import android.content.Context;

import java.util.concurrent.Callable;

public class ClusterTask implements Callable<Boolean> {
    public final Context context;
    public final AppPreferences store;

    public final long timeMillis;

    public ClusterTask(final Context context, final AppPreferences store, final long timeMillis) {
        this.context = context;
        this.store = store;
        this.timeMillis = timeMillis;
    }

    @Override
    public Boolean call() {
        ClusterProcessor processor = new ClusterProcessor(context, store);
        return processor.processLocations(timeMillis);
    }
}
