package app.location.callback;

import com.google.android.gms.tasks.OnFailureListener;

import a.a.a.a.location.LocationTracker;

/**
 * Reacts to the failure of a request of location updates. startTracking may request location
 * updates again.
 */
public class SetupFailureListener implements OnFailureListener {

    public SetupFailureListener(LocationRegistrar registrar) {
    }

    @Override
    public void onFailure(Exception exception) {
        LocationTracker.setLocationDisabled(false);
    }
}
