/*
 * Registers the device for location updates and activity-transition updates with Google Play
 * services. startTracking checks user consent, then framework registration, then Play services
 * availability, and returns silently at the first failure. After that, the location and activity
 * steps run independently; each is skipped when its static disabled flag is set or its permission
 * is missing. Each request list is built on first use and kept in a static field of the registrar
 * or registry, so later calls reuse it. Results come back through the listeners and pending
 * intents those objects supply.
 */
package a.a.a.a.location;

import app.sdk.engine.core.common.DebugConfig;
import app.common.LocationPermissions;
import app.sdk.engine.core.common.ServicesConfig;
import app.storage.AppPreferences;
import app.sdk.engine.core.location.activity.ActivityTransitionFailureListener;
import activity.transition.ActivityTransitionRegistry;
import app.sdk.engine.core.location.activity.ActivityTransitionSuccessListener;
import app.location.callback.LocationRegistrar;
import app.location.callback.LocationSuccessListener;
import app.location.callback.SetupFailureListener;
import app.location.callback.SetupSuccessListener;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LocationTracker {
  /**
   * These flags are static and volatile, so a value set from any thread is seen by the next
   * startTracking call on any instance. startTracking reads them only at its start, so a change
   * takes effect on the next call.
   */
  public static volatile boolean locationDisabled = false;
  public static volatile boolean activityDisabled = false;

  /** Shared by every location update setup listener, so no new threads are made per call. */
  private static final Executor SETUP_EXECUTOR = Executors.newFixedThreadPool(2);

  public void startTracking(Context context, final AppPreferences prefs) {
    if (!prefs.isUserConsentGranted()) {
      return;
    }

    if (!prefs.isFrameworkRegistered()) {
      return;
    }

    int servicesLevel = ServicesConfig.level;
    // Any result other than ConnectionResult.SUCCESS ends the call before either registration is
    // attempted.
    final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    int logLevel = DebugConfig.level;
    boolean serviceAvailable = resultCode == ConnectionResult.SUCCESS;
    if (!serviceAvailable) {
      return;
    }

    if (!locationDisabled) {
      final boolean hasLocationPermission = new LocationPermissions().hasFineLocationPermission(context);
      if (hasLocationPermission) {
        final LocationRegistrar registrar = new LocationRegistrar();
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
        // The last known location goes to LocationSuccessListener on a new single-thread executor
        // created for each call.
        client.getLastLocation().addOnSuccessListener(Executors.newSingleThreadExecutor(), new LocationSuccessListener(registrar, context, prefs));
        // Location requests are built once and cached on the registrar
        List<LocationRequest> requests = LocationRegistrar.cachedRequests;
        // The list is built only while the static cache is still null; once set, the same list is
        // registered on every later call.
        if (requests == null) {
          requests = new ArrayList<>(2);
          // Updates every 5 minutes, never faster than every 2.5 minutes, with deliveries batched
          // for up to 10 minutes.
          requests.add(LocationRequest.create().setInterval(300000L).setFastestInterval(150000L).setPriority(100)
            .setMaxWaitTime(600000L));
          // No interval is set here; updates come at most once a minute and only after a move of
          // at least 150 metres.
          requests.add(LocationRequest.create().setPriority(100).setFastestInterval(60000L)
            .setSmallestDisplacement(150.0F));
          LocationRegistrar.cachedRequests = requests;
        }
        // Each request is registered on its own with the registrar's pending intent, and its
        // outcome goes to listeners bound to that registrar.
        for (LocationRequest request : requests) {
          client.requestLocationUpdates(request, registrar.getPendingIntent(context))
            .addOnSuccessListener(SETUP_EXECUTOR, new SetupSuccessListener(registrar))
            .addOnFailureListener(SETUP_EXECUTOR, new SetupFailureListener(registrar));
        }
      }
    }

    if (!activityDisabled) {
      final boolean hasActivityPermission = new LocationPermissions().hasActivityRecognitionPermission(context);
      if (hasActivityPermission) {
        final ActivityTransitionRegistry registry = new ActivityTransitionRegistry();
        ActivityRecognitionClient client = ActivityRecognition.getClient(context);
        // Activity transitions are built once and cached on the registry
        List<ActivityTransition> transitions = ActivityTransitionRegistry.transitions;
        if (transitions == null) {
          transitions = new ArrayList<>();
          // Six transitions, all with transition type 0, for activity types 0, 7, 2, 1, 8 and 3.
          transitions.add(new ActivityTransition.Builder().setActivityType(0).setActivityTransition(0).build());
          transitions.add(new ActivityTransition.Builder().setActivityType(7).setActivityTransition(0).build());
          transitions.add(new ActivityTransition.Builder().setActivityType(2).setActivityTransition(0).build());
          transitions.add(new ActivityTransition.Builder().setActivityType(1).setActivityTransition(0).build());
          transitions.add(new ActivityTransition.Builder().setActivityType(8).setActivityTransition(0).build());
          transitions.add(new ActivityTransition.Builder().setActivityType(3).setActivityTransition(0).build());
          ActivityTransitionRegistry.transitions = transitions;
        }
        // All cached transitions go in one request to the registry's transition intent; the
        // success and failure listeners each get their own new single-thread executor.
        client
          .requestActivityTransitionUpdates(new ActivityTransitionRequest(transitions), registry.getTransitionIntent(context))
          .addOnSuccessListener(Executors.newSingleThreadExecutor(), new ActivityTransitionSuccessListener(registry))
          .addOnFailureListener(Executors.newSingleThreadExecutor(), new ActivityTransitionFailureListener(registry));
      }
    }
  }

  /**
   * Only later startTracking calls are affected; this setter requests and removes nothing itself.
   */
  public static void setLocationDisabled(boolean locationDisabled) {
    LocationTracker.locationDisabled = locationDisabled;
  }

  public static void setActivityDisabled(boolean activityDisabled) {
    LocationTracker.activityDisabled = activityDisabled;
  }
}
