package app.framework.tasks;

import app.sync.upload.FrameworkManager;

/**
 * Holds the framework manager whose initialiser is shared by the data tasks.
 */
public class SdkState {
  public static final String TAG = "i";

  public final FrameworkManager core;

  public SdkState() {
    core = new FrameworkManager();
  }
}
