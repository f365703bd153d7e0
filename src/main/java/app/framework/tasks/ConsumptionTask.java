package app.framework.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.common.SdkDateUtils;
import app.common.LocationPermissions;
import app.context.SdkEnvironment;
import a.a.a.a.location.JourneyProcessor;
import app.storage.AppPreferences;
import analytics.storage.ConsumptionStore;
import analytics.storage.SyncLocks;
import app.sync.SyncState;

import com.norrilor.serendipity.api.SerendipityError;
import com.norrilor.serendipity.api.SerendipityListener;
import com.norrilor.serendipity.api.consumption.Consumption;
import com.norrilor.serendipity.internal.service.LifeCycleJobIntentService;

/**
 * Runnable that saves a consumption event, then either starts the lifecycle service or runs
 * journey processing.
 */
public class ConsumptionTask implements Runnable {

  public final AppPreferences storage;
  public final Consumption consumption;
  public final SerendipityListener listener;
  public final Context context;

  public ConsumptionTask(SdkState sdkState,
                         AppPreferences storage,
                         SerendipityListener listener, Context context,
                         Consumption consumption) {
    this.storage = storage;
    this.listener = listener;
    this.context = context;
    this.consumption = consumption;
  }

  @Override
  public void run() {
    // Consent is checked before registration, so a user without consent gets USER_DID_NOT_CONSENT
    // even when the framework is unregistered.
    if (!storage.isUserConsentGranted()) {
      if (listener != null) {
        listener.onError(
          SerendipityError.USER_DID_NOT_CONSENT, "User did not consent");
      }
      return;
    }

    if (!storage.isFrameworkRegistered()) {
      if (listener != null) {
        listener.onError(
          SerendipityError.NOT_INITIALISED, "Serendipity has not been initialised");
      }
      return;
    }

    // Success is reported before the consumption is saved. Later steps never report back to the
    // listener.
    if (listener != null) {
      listener.onSuccess();
    }

    SdkEnvironment environment = new SdkEnvironment(context, storage);
    // Saving happens under the shared consumption lock, so concurrent writers to the store are
    // serialised.
    synchronized (SyncLocks.consumptionLock) {
      new ConsumptionStore(context).save(consumption);
    }
    long time = consumption.getTimestamp().getTime();
    // The lifecycle service starts only for a positive timestamp that is later than the last
    // lifecycle timestamp, and only while the process-wide flag is unset.
    boolean shouldStartLifecycle = time > 0L
      && SdkDateUtils.isAfter(time, environment.settings.getLastLifecycleTimestamp())
      && !SyncState.running.get();
    LocationPermissions permissions = new LocationPermissions();
    Context environmentContext = environment.context;
    // From API 29 onwards, background location also counts as a location permission.
    boolean hasLocationPermission = Build.VERSION.SDK_INT >= 29
      ? permissions.hasBackgroundLocation(environmentContext)
        || permissions.hasFineLocation(environmentContext)
        || permissions.hasCoarseLocation(environmentContext)
      : permissions.hasFineLocation(environmentContext)
        || permissions.hasCoarseLocation(environmentContext);
    if (shouldStartLifecycle && !hasLocationPermission) {
      // The flag is set before enqueueing, so later tasks in this process do not enqueue the
      // service again. Journey processing is skipped in this case.
      SyncState.running.set(true);
      LifeCycleJobIntentService.enqueue(environment.context,
        new Intent().putExtra("lifecycle_manager_timestamp", time));
      return;
    }
    new JourneyProcessor(environment.context, environment.settings).processLocations();
  }
}
