/*
 * Failure callback for a Play services task: it reads the exception's message and sets
 * LocationTracker's activity-disabled flag to false, whatever the error was.
 */
package activity.transition;

import com.google.android.gms.tasks.OnFailureListener;

import a.a.a.a.location.LocationTracker;

public class ActivityTransitionDisableFailureListener implements OnFailureListener {

    public ActivityTransitionDisableFailureListener(ActivityTransitionRegistry registry) {
    }

    @Override
    public void onFailure(Exception exception) {
        String error = exception.getMessage();
        LocationTracker.setActivityDisabled(false);
    }
}
