package app.framework.tasks;

import android.content.Context;

import sdk.internal.core.engine.modules.connectivity.ConnectivityRecorder;
import app.storage.AppPreferences;

/**
 * Runnable that records connectivity with the given context and preferences each time it runs.
 */
public class ManagerSyncTask implements Runnable {

  public final AppPreferences storage;
  public final Context context;

  public ManagerSyncTask(SdkState sdkState, Context context, AppPreferences storage) {
    this.context = context;
    this.storage = storage;
  }

  @Override
  public void run() {
    ConnectivityRecorder recorder = new ConnectivityRecorder();
    recorder.record(context, storage);
  }
}
