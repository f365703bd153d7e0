package app.framework.tasks;

import android.content.Context;

import a.a.a.a.location.LocationTracker;
import app.storage.AppPreferences;

/**
 * Runnable that starts location tracking with the given context and preferences each time it runs.
 */
public class StartupSyncTask implements Runnable {
  public final Context context;
  public final AppPreferences storage;

  public StartupSyncTask(Context context, AppPreferences storage) {
    this.context = context;
    this.storage = storage;
  }

  @Override
  public void run() {
    LocationTracker tracker = new LocationTracker();
    tracker.startTracking(context, storage);
  }
}
