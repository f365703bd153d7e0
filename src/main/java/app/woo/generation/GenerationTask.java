/*
 * Wraps one woo generation run for an executor: call builds a fresh WooGenerator from the stored
 * context and preferences and returns its boolean result.
 */
package app.woo.generation;

import android.content.Context;

import app.storage.AppPreferences;

import java.util.concurrent.Callable;

/**
 * Task used to calculate the woos
 */
public class GenerationTask implements Callable {

    public final Context context;
    public final AppPreferences repository;
    /**
     * End of the analysed window, in milliseconds.
     */
    public final long timestamp;

    @Override
    public Object call() {
        return new WooGenerator(context, repository).generate(timestamp);
    }

    public GenerationTask(Context context, AppPreferences repository, long timestamp) {
        this.context = context;
        this.repository = repository;
        this.timestamp = timestamp;
    }
}
