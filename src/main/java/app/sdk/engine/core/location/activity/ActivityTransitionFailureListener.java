package app.sdk.engine.core.location.activity;

import activity.transition.ActivityTransitionEnableFailureListener;
import activity.transition.ActivityTransitionRegistry;

/**
 * The enable-failure listener under the name LocationTracker uses.
 */
public class ActivityTransitionFailureListener extends ActivityTransitionEnableFailureListener {

    public ActivityTransitionFailureListener(ActivityTransitionRegistry registry) {
        super(registry);
    }
}
