package app.framework.tasks;

import android.content.Context;

import app.callbacks.ValueHolder;
import app.storage.AppPreferences;

import com.norrilor.serendipity.internal.servicelayer.enums.FrameworkInitialisationError;

/**
 * What follows the framework's initialisation.
 */
public class FrameworkBootstrap {

  /**
   * Receives the initialisation's error, or {@link #onSuccess} once the framework is registered,
   * authenticated and configured; tracking then starts as on a later launch.
   */
  public static class TaskCallback extends ValueHolder<FrameworkInitialisationError> {

    public final Context context;
    public final AppPreferences storage;

    public TaskCallback(Context context, AppPreferences storage) {
      this.context = context;
      this.storage = storage;
    }

    public void onSuccess() {
      new Thread(new StartupSyncTask(context, storage)).start();
    }
  }
}
