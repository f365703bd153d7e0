package app.profile;

import android.content.Context;

import app.storage.AppPreferences;

/**
 * Container class to hold context information for profile evaluation
 */
public class ProfileContext {

    /**
     * Kept as given, and null is not checked here.
     */
    public final Context context;
    public final AppPreferences settings;

    /**
     * Holds the same pair as SdkEnvironment, but as a separate type used for profile evaluation.
     */
    public ProfileContext(Context context, AppPreferences settings) {
        this.context = context;
        this.settings = settings;
    }
}
