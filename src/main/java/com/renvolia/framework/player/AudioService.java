package com.renvolia.framework.player;

import android.app.Service;
import android.content.Intent;

/**
 * Base of the player services. Their notifications send explicit intents whose action is the
 * service's package name followed by ".action.PLAY", ".action.STOP", ".action.PAUSE_ONDEMAND" and so on.
 */
public abstract class AudioService extends Service {

    /**
     * The action of an intent sent by this service's notification, without the package name
     * (e.g. ".action.STOP"), or null for any other intent.
     */
    protected String getNotificationAction(Intent intent) {
        String prefix = getClass().getPackage().getName();
        String action = intent != null ? intent.getAction() : null;
        if (action == null || !action.startsWith(prefix + ".action."))
            return null;
        return action.substring(prefix.length());
    }
}
