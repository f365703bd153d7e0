package com.bratebex.listen.utils;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.norrilor.serendipity.api.Serendipity;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton bridge to the embedded location SDK: starts it with the app's client configuration
 * (global config section "serendipity": clientId, clientSecret) once the user's consent is known,
 * and hands it the user's id and subscription state for its analytics.
 */
public class SerendipityManager {

    private static final String TAG = "SerendipityManager";
    private static SerendipityManager instance;

    private ListenMainApplication app;
    private Serendipity serendipity;
    private boolean started = false;

    protected SerendipityManager() {
    }

    public static SerendipityManager getInstance() {
        if (instance == null) {
            instance = new SerendipityManager();
            instance.app = ListenMainApplication.getInstance();
            instance.serendipity = new Serendipity(instance.app);
        }
        return instance;
    }

    /**
     * Stores the consent first, so the SDK's first start already sees it; the SDK is started once
     * per process. Without a client id and secret in the config the SDK does not start.
     */
    public void setConsentsGranted(boolean granted) {
        Log.d(TAG, "setConsentsGranted(" + granted + ")");
        serendipity.consentsGranted(granted);
        if (!started && app.globalConfigFeed != null) {
            started = true;
            ClientConfiguration configuration = new ClientConfiguration(
                    app.globalConfigFeed.getValue("serendipity", "clientId"),
                    app.globalConfigFeed.getValue("serendipity", "clientSecret"));
            Serendipity.with(app, configuration);
        }
    }

    /**
     * Sends the user id and subscription state ("premium", "lapsed" or "free") as user metadata;
     * the SDK keeps it only once it is initialised and the user consented.
     */
    public void sendAnalytics() {
        JSONObject metadata = new JSONObject();
        try {
            metadata.put("user_id", app.settings.getString("userIdv9"));
            String subscription = "free";
            if (app.initFeed != null && app.initFeed.isUserPremium()) {
                subscription = "premium";
            } else if (app.initFeed != null && app.initFeed.isUserPremiumLapsed()) {
                subscription = "lapsed";
            }
            metadata.put("subscription", subscription);
        } catch (JSONException e) {
            Log.e(TAG, "sendAnalytics: " + e.getMessage());
        }
        serendipity.updateMetadata(metadata);
    }
}
