/*
 * Success callback for a Play services task with no result; of the four listeners shown, it is the
 * one that sets LocationTracker's activity-disabled flag to true.
 */
package activity.transition;

import com.google.android.gms.tasks.OnSuccessListener;

import a.a.a.a.location.LocationTracker;

public class ActivityTransitionEnableSuccessListener implements OnSuccessListener<Void> {

    public ActivityTransitionEnableSuccessListener(ActivityTransitionRegistry registry) {
    }

    @Override
    public void onSuccess(Void result) {
        LocationTracker.setActivityDisabled(true);
    }
}
