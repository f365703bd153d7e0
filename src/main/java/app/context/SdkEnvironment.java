/*
 * Bundles an Android Context with the app's AppPreferences so both travel as one object; both
 * fields are final.
 */
package app.context;

import app.storage.AppPreferences;

import android.content.Context;

public class SdkEnvironment {

    public final Context context;
    public final AppPreferences settings;

    public SdkEnvironment(Context context, AppPreferences settings) {
        this.context = context;
        this.settings = settings;
    }
}
