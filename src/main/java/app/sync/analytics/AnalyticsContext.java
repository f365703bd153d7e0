/*
 * Bundles a Context, the AppPreferences store and a Gson instance created per AnalyticsContext, so
 * that analytics code can pass them as one value.
 */
package app.sync.analytics;

import android.content.Context;

import app.storage.AppPreferences;

import com.google.gson.Gson;

public class AnalyticsContext {

    public final Context context;
    public final AppPreferences store;
    public final Gson gson;

    public AnalyticsContext(Context context, AppPreferences store){

        this.context = context;
        this.store = store;

        this.gson = new Gson();
    }
}
