package app.sdk.engine.core.location.activity;

import activity.transition.ActivityTransitionEnableSuccessListener;
import activity.transition.ActivityTransitionRegistry;

/**
 * The enable-success listener under the name LocationTracker uses.
 */
public class ActivityTransitionSuccessListener extends ActivityTransitionEnableSuccessListener {

    public ActivityTransitionSuccessListener(ActivityTransitionRegistry registry) {
        super(registry);
    }
}
