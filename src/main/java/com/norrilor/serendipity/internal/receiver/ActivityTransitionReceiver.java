/*
 * Turns activity-recognition transition broadcasts into stored activity events. onReceive takes
 * the result from a mock extra or from the real extra. If a result is flagged, it starts three
 * threads: one for transitions, one for connectivity and one for battery. The transition thread
 * compares each event with the last activity type saved under LAST_ACTIVITY_RECOGNITION and drops
 * repeats and UNKNOWN. It converts each kept event's boot-relative time to wall-clock time and
 * stores the events, then updates statistics. It also enqueues a LifeCycleJobIntentService job
 * when the last event falls on a later day than the stored life-cycle timestamp, no sync is
 * running and location permission is missing.
 */
package com.norrilor.serendipity.internal.receiver;

import sdk.core.internal.impl.modules.activity.ActivityTracker;
import device.battery.DeviceBatteryRecorder;
import sdk.internal.core.engine.modules.connectivity.ConnectivityRecorder;
import app.storage.AppPreferences;
import analytics.storage.SyncLocks;
import app.network.ApiUtils;
import app.sync.SyncState;
import app.common.SdkDateUtils;
import app.common.LocationPermissions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;

import com.norrilor.serendipity.internal.service.LifeCycleJobIntentService;
import com.norrilor.serendipity.internal.storage.model.ActivityEvent;
import com.norrilor.serendipity.internal.storage.model.Event;
import com.norrilor.serendipity.internal.storage.model.JourneyEvent;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActivityTransitionReceiver extends BroadcastReceiver {

  public static final String logTag = "ActivityTransitionReceiver";

  @Override
  public void onReceive(final Context context, Intent intent) {

    final Pair<Boolean, ActivityTransitionResult> pair;

    // The mock extra is checked before the real one, so a mock result takes precedence whenever
    // both are present.
    if (intent.hasExtra("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT_MOCK")) {
      ActivityTransitionResult transitionResult = intent.getParcelableExtra("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT_MOCK");
      pair = new Pair<>(true, transitionResult);

    } else if (ActivityTransitionResult.hasResult(intent)) {

      ActivityTransitionResult transitionResult = ActivityTransitionResult.extractResult(intent);

      // A real result is flagged for processing only when extraction returned a non-null value.
      boolean hasData = transitionResult != null;
      pair = new Pair<>(hasData, transitionResult);
    } else {
      // Intents carrying neither extra are ignored and no thread is started.
      pair = new Pair<>(false, null);
    }

    if (pair.first) {

      // One AppPreferences instance is created on the receiving thread and shared by all three
      // worker threads.
      final AppPreferences prefs = new AppPreferences(context.getApplicationContext());

      new Thread(new Runnable() {
        @Override
        public void run() {

          ActivityTracker activityTracker = new ActivityTracker();
          Context appContext = context.getApplicationContext();
          AppPreferences appPrefs = prefs;
          ActivityTransitionResult transitionResult = pair.second;

          List<ActivityTransitionEvent> events = transitionResult.getTransitionEvents();

          if (ApiUtils.isNotEmpty(events)) {

            long logTimestamp = SdkDateUtils.getTimeZoneOffset();
            long timestampWrtCurrentTime = 0L;
            ArrayList<Event> eventsContainer = new ArrayList<>();
            ArrayList<JourneyEvent> journeyEventContainer = new ArrayList<>();

            // STILL is the default when nothing is stored yet, so a first STILL transition counts
            // as a repeat and is not recorded.
            int lastActivityType = appPrefs.prefs.getInt("LAST_ACTIVITY_RECOGNITION", DetectedActivity.STILL);

            for (ActivityTransitionEvent event : events) {

              int currentActivityType = event.getActivityType();
              boolean duplicate = (lastActivityType == currentActivityType);

              // A repeated type produces no event; the name lookups below discard their results.
              if (duplicate) {

                activityTracker.toActivityName(lastActivityType);
                activityTracker.toActivityName(currentActivityType);

              } else {

                // UNKNOWN transitions are dropped without updating lastActivityType, so the next
                // real event is compared with the type before the UNKNOWN one.
                if (currentActivityType != DetectedActivity.UNKNOWN) {

                  // Convert the event's time since boot into wall-clock time
                  long elapsedNanos = event.getElapsedRealTimeNanos();

                  long bootTimestamp = TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos(), TimeUnit.NANOSECONDS);
                  long alterBootTimestamp = TimeUnit.MILLISECONDS.convert(elapsedNanos, TimeUnit.NANOSECONDS);
                  // For example, with 100,000 ms since boot now, an event at 95,000 ms since boot
                  // and a wall clock of 1,000,000 ms, the event time is 1,000,000 − 100,000 +
                  // 95,000 = 995,000 ms.
                  timestampWrtCurrentTime = System.currentTimeMillis() - bootTimestamp + alterBootTimestamp;

                  String rawActivityType = activityTracker.toActivityName(event.getActivityType());

                  // Updating the type inside the loop means consecutive events in one batch are
                  // also compared with each other.
                  lastActivityType = currentActivityType;

                  journeyEventContainer.add(
                      new JourneyEvent(
                          "activity",
                          rawActivityType,
                          "started",
                          "",
                          "",
                          timestampWrtCurrentTime,
                          logTimestamp
                      )
                  );

                  eventsContainer.add(
                      new ActivityEvent(
                          "activity",
                          rawActivityType,
                          "started",
                          timestampWrtCurrentTime,
                          logTimestamp
                      )
                  );
                }
              }
            }

            // Save the last seen activity, even when no new event was recorded
            appPrefs.prefs.new Editor().putInt("LAST_ACTIVITY_RECOGNITION", lastActivityType).apply();

            if (ApiUtils.isNotEmpty(journeyEventContainer)) {
              appPrefs.clearJourneyEvents(appContext, journeyEventContainer);
            }

            if (ApiUtils.isNotEmpty(eventsContainer)) {

              SyncLocks.insertEvents(appContext, eventsContainer);

              // Update statistics screen
              int todayDate = SdkDateUtils.getDayOfYear(System.currentTimeMillis());
              // The count passed is the size of the whole batch, including repeats and UNKNOWN
              // events that were not stored.
              appPrefs.updateStatistics(appContext, todayDate, events.size(), "count_activity");
            }

            journeyEventContainer.clear();
            eventsContainer.clear();

            // timestampWrtCurrentTime stays 0 when no event was recorded, so the life-cycle check
            // runs only for batches that produced an event, using the last such event's time.
            if (timestampWrtCurrentTime > 0) {

              boolean isTimestampLaterDay = (timestampWrtCurrentTime > 0 && SdkDateUtils.isLaterDay(timestampWrtCurrentTime, appPrefs.getLifeCycleTimestamp()));
              // A new day only triggers work when no sync is already running.
              boolean firstTimeSyncOnNewDay = isTimestampLaterDay && !SyncState.running.get();

              LocationPermissions permissions = new LocationPermissions();
              boolean hasLocationPermissions;

              // From Android 10, either background or fine location permission counts. Earlier
              // versions check fine location only.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                hasLocationPermissions = permissions.hasBackgroundLocationPermission(appContext) ||
                    permissions.hasFineLocationPermission(appContext);

              } else {
                hasLocationPermissions = permissions.hasFineLocationPermission(appContext);
              }

              if (firstTimeSyncOnNewDay && !hasLocationPermissions) {

                // The running flag is set before enqueueing, so later broadcasts on the same day
                // see a sync in progress and do not enqueue again.
                SyncState.running.set(true);

                // Add intent to queue here
                Intent intent = new Intent().putExtra("lifecycle_manager_timestamp", timestampWrtCurrentTime);
                LifeCycleJobIntentService.enqueue(appContext, intent);
              }
            }
          }
        }
      }).start();

      // Connectivity and battery are recorded on their own threads, independent of whether any
      // transition was stored.
      new Thread(new Runnable() {
        @Override
        public void run() {
          new ConnectivityRecorder().record(context.getApplicationContext(), prefs);
        }
      }).start();

      new Thread(new Runnable() {
        @Override
        public void run() {
          new DeviceBatteryRecorder().record(context.getApplicationContext(), prefs);
        }
      }).start();
    }
  }
}
