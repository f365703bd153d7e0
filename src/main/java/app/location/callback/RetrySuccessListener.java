package app.location.callback;

import com.google.android.gms.tasks.OnSuccessListener;

import a.a.a.a.location.LocationTracker;

/**
 * Reacts to the success of a removal of location updates. startTracking may request location
 * updates again.
 */
public class RetrySuccessListener implements OnSuccessListener<Void> {

    public RetrySuccessListener(LocationRegistrar registrar) {
    }

    @Override
    public void onSuccess(Void result) {
        LocationTracker.setLocationDisabled(false);
    }
}
