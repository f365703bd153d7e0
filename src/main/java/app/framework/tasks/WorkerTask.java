package app.framework.tasks;

import android.content.Context;

import device.battery.DeviceBatteryRecorder;
import app.storage.AppPreferences;

/**
 * Runnable that records the device battery state with the given context and preferences each time
 * it runs.
 */
public class WorkerTask implements Runnable {
  public final AppPreferences storage;
  public final Context context;

  public WorkerTask(SdkState sdkState, Context context, AppPreferences storage) {
    this.context = context;
    this.storage = storage;
  }

  @Override
  public void run() {
    DeviceBatteryRecorder recorder = new DeviceBatteryRecorder();
    recorder.record(context, storage);
  }
}
