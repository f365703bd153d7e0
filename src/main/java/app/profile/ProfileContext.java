package app.profile;

import android.content.Context;

import analytics.storage.ClientPoiStore;
import analytics.storage.ProfileDatabase;
import analytics.storage.SyncLocks;
import app.storage.AppPreferences;

import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;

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

    /**
     * The stored result of the named profile, INDETERMINATE when it was never evaluated.
     */
    public ProfileTrilean getBelongs(String profileName) {
        synchronized (SyncLocks.PROFILE_LOCK) {
            return new ProfileDatabase(context).findBelongs(profileName);
        }
    }

    /**
     * Whether points of the client POI set have been fetched.
     */
    public boolean hasPoiProcessed(String setId) {
        synchronized (SyncLocks.CLIENT_POIS) {
            return new ClientPoiStore(context).hasPoisForSet(setId);
        }
    }
}
