package com.renvolia.framework.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The activity last left through back navigation, held weakly so it can be released.
 */
public class ActivityHistory {

    private WeakReference<Activity> previousActivity;

    public boolean hasPreviousActivity() {
        return previousActivity != null && previousActivity.get() != null;
    }

    public void setPreviousActivity(Activity activity) {
        previousActivity = activity == null ? null : new WeakReference<>(activity);
    }
}
