package app.location.callback;

import com.google.android.gms.tasks.OnSuccessListener;

import a.a.a.a.location.LocationTracker;

/**
 * Reacts to the success of a request of location updates. Registered updates are not requested
 * again by a later startTracking in this process.
 */
public class SetupSuccessListener implements OnSuccessListener<Void> {

    public SetupSuccessListener(LocationRegistrar registrar) {
    }

    @Override
    public void onSuccess(Void result) {
        LocationTracker.setLocationDisabled(true);
    }
}
