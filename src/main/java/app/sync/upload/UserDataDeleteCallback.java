/*
 * Handles the result of a user-data deletion request. On a 2xx response it clears the stored
 * settings, then asks for removal of location updates, activity-transition updates and geofences,
 * each only when its static intent is set and, for location and geofences, the permission is held.
 * It then reports success with an empty string. An error status or transport failure reports
 * NETWORK_ERROR and logs an APIError under "delete", with 499 when no response arrived.
 */
package app.sync.upload;

import app.collection.DataCollector;
import app.common.SdkDateUtils;
import app.common.LocationPermissions;
import app.location.callback.LocationRegistrar;
import app.location.callback.RetryFailureListener;
import app.location.callback.RetrySuccessListener;
import app.network.ApiUtils;
import app.storage.AppPreferences;
import activity.transition.ActivityTransitionDisableFailureListener;
import activity.transition.ActivityTransitionDisableSuccessListener;
import activity.transition.ActivityTransitionRegistry;
import geofence.GeofenceManager;

import android.content.Context;

import com.norrilor.serendipity.api.userdata.UserDataError;
import com.norrilor.serendipity.api.userdata.UserDataListener;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseDelete;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserDataDeleteCallback implements Callback<ResponseDelete> {
    public final long startNanos;
    public final AppPreferences settings;
    public final Context context;
    public final UserDataListener listener;

    public UserDataDeleteCallback(FrameworkInitialiser initialiser, long startNanos, AppPreferences settings, Context context, UserDataListener listener) {
        this.startNanos = startNanos;
        this.settings = settings;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<ResponseDelete> call, Response<ResponseDelete> response) {
        if (response.isSuccessful()) {
            // Settings are cleared before the removals are requested. The removals complete
            // asynchronously, and listener.onSuccess is called without waiting for them.
            settings.clearSettings(context);
            // Stop location, activity transition and geofence tracking once the user's data is deleted
            LocationRegistrar locationRegistrar = new LocationRegistrar();
            if (new LocationPermissions().hasLocationPermission(context) && LocationRegistrar.pendingIntent != null) {
                Task<Void> task = LocationServices.getFusedLocationProviderClient(context)
                        .removeLocationUpdates(locationRegistrar.getPendingIntent(context));
                // The collector flag is cleared as soon as removal is requested, not when the task
                // succeeds; the outcome goes to the retry listeners.
                DataCollector.setLocationUpdatesActive(false);
                // Each listener registration creates its own single-thread executor to receive the
                // task result.
                task.addOnSuccessListener(Executors.newSingleThreadExecutor(), new RetrySuccessListener(locationRegistrar))
                        .addOnFailureListener(Executors.newSingleThreadExecutor(), new RetryFailureListener(locationRegistrar));
            }
            ActivityTransitionRegistry transitionRegistry = new ActivityTransitionRegistry();
            // Activity transitions need no permission check here, only a non-null static
            // transition intent.
            if (ActivityTransitionRegistry.transitionIntent != null) {
                ActivityRecognition.getClient(context).removeActivityTransitionUpdates(transitionRegistry.getTransitionIntent(context))
                        .addOnSuccessListener(Executors.newSingleThreadExecutor(), new ActivityTransitionDisableSuccessListener(transitionRegistry))
                        .addOnFailureListener(Executors.newSingleThreadExecutor(), new ActivityTransitionDisableFailureListener(transitionRegistry));
            }
            GeofenceManager geofenceManager = new GeofenceManager();
            // Geofence removal needs the background location permission, not just the foreground
            // one checked for location updates.
            if (new LocationPermissions().hasBackgroundLocationPermission(context) && GeofenceManager.geofenceIntent != null) {
                geofenceManager.removeGeofences2(context);
            }
            listener.onSuccess("");
        } else {
            int statusCode = response.code();
            ApiUtils.getErrorBodyString(response);
            // Every non-2xx status maps to NETWORK_ERROR for the listener; the actual code is kept
            // only in the journey event.
            listener.onError(UserDataError.NETWORK_ERROR, "Network error");
            settings.updateJourneyEvent(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("delete", statusCode, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
        }
    }

    @Override
    public void onFailure(Call<ResponseDelete> call, Throwable t) {
        listener.onError(UserDataError.NETWORK_ERROR, "Network error");
        settings.updateJourneyEvent(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("delete", 499, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
    }
}
