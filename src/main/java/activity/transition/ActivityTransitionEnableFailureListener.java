/*
 * Failure callback for a Play services task: whatever the exception, it reads its message and then
 * sets LocationTracker's activity-disabled flag to false.
 */
package activity.transition;

import com.google.android.gms.tasks.OnFailureListener;

import a.a.a.a.location.LocationTracker;

public class ActivityTransitionEnableFailureListener implements OnFailureListener {

    public ActivityTransitionEnableFailureListener(ActivityTransitionRegistry registry) {
    }

    @Override
    public void onFailure(Exception exception) {
        String error = exception.getMessage();
        LocationTracker.setActivityDisabled(false);
    }
}
