package app.poi.fetch;

import android.content.Context;

import app.storage.AppPreferences;

/**
 * The context and settings a POI fetch task works with.
 */
public class PoiTaskContext {
    public final Context context;
    public final AppPreferences preferences;

    public PoiTaskContext(Context context, AppPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }
}
