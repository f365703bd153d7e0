/*
 * Success callback for a Play services task with no result value; when the task succeeds it sets
 * LocationTracker's activity-disabled flag to false.
 */
package activity.transition;

import com.google.android.gms.tasks.OnSuccessListener;

import a.a.a.a.location.LocationTracker;

public class ActivityTransitionDisableSuccessListener implements OnSuccessListener<Void> {

    public ActivityTransitionDisableSuccessListener(ActivityTransitionRegistry registry) {
    }

    @Override
    public void onSuccess(Void result) {
        LocationTracker.setActivityDisabled(false);
    }
}
