package app.location.callback;

import com.google.android.gms.tasks.OnFailureListener;

import a.a.a.a.location.LocationTracker;

/**
 * Reacts to the failure of a removal of location updates. startTracking may request location
 * updates again.
 */
public class RetryFailureListener implements OnFailureListener {

    public RetryFailureListener(LocationRegistrar registrar) {
    }

    @Override
    public void onFailure(Exception exception) {
        LocationTracker.setLocationDisabled(false);
    }
}
