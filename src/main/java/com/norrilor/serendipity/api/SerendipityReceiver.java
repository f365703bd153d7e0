package com.norrilor.serendipity.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrilor.serendipity.api.notification.SerendipityNotification;

/**
 * An abstract receiver which provides the SDK with a hook for an intent being raised from a Serendipity SDK notification.
 * <p>
 * Implement this class and declare it in the AndroidManifest to perform an action.
 * </p>
 */
public abstract class SerendipityReceiver extends BroadcastReceiver {
    public static final String LOG_TAG = "SerendipityReceiver";

    /**
     * The action and extra key must match what the sender of the notification intent uses.
     */
    public static final String
            ACTION_SERENDIPITY_NOTIFICATION = "com.norrilor.serendipity.NOTIFICATION",
            EXTRA_SERENDIPITY_NOTIFICATION = "EXTRA_SERENDIPITY_NOTIFICATION";

    /**
     * Called when a Serendipity notification is raised
     *
     * @param context      Context
     * @param serendipityNotification Notification information
     */
    public abstract void onRaiseNotification(Context context, SerendipityNotification serendipityNotification);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents that lack the action, use a different action, or have no notification extra are
        // dropped quietly.
        final String action = intent.getAction();

        if (action == null || action.trim().isEmpty()) {
            return;
        }

        if (!action.equals(ACTION_SERENDIPITY_NOTIFICATION)) {
            return;
        }

        if (!intent.hasExtra(EXTRA_SERENDIPITY_NOTIFICATION)) {
            return;
        }

        // The extra must be a SerendipityNotification; any other Serializable under this key
        // throws ClassCastException here.
        final SerendipityNotification serendipityNotification = (SerendipityNotification) intent.getSerializableExtra(EXTRA_SERENDIPITY_NOTIFICATION);

        if (serendipityNotification == null) {
            return;
        }

        // The application context is passed on, not the receiver's short-lived context.
        onRaiseNotification(context.getApplicationContext(), serendipityNotification);
    }
}
