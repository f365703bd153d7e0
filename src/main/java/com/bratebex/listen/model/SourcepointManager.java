/*
 * Wraps the Sourcepoint consent library for GDPR consent, using one lazily created shared
 * instance. buildGDPRConsentLib must run first: it reads the account, property and privacy manager
 * settings from the global config and creates the library, which loadMessage and
 * loadPrivacyManager then use. The library reports back through LocalClient, which shows and
 * removes the consent views, stores the EU consent string for getConsent, and tells the registered
 * handler when consent is ready.
 */
package com.bratebex.listen.model;

import android.util.Log;
import android.view.View;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.utils.APIManager;
import com.sourcepoint.cmplibrary.SpClient;
import com.sourcepoint.cmplibrary.SpConsentLib;
import com.sourcepoint.cmplibrary.creation.FactoryKt;
import com.sourcepoint.cmplibrary.creation.SpConfigDataBuilder;
import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.MessageLanguage;
import com.sourcepoint.cmplibrary.model.PMTab;
import com.sourcepoint.cmplibrary.model.exposed.ActionType;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;

import org.json.JSONObject;

public class SourcepointManager {

    private static final String TAG = "SourcepointManager";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SourcepointManager instance;
    /**
     * Set by buildGDPRConsentLib and told once when consent completes, after which onConsentReady
     * clears it.
     */
    private SourcepointEventHandler eventHandler = null;

    private SpConsentLib spConsentLib = null;
    private String euConsent = null;
    /**
     * Captured when the singleton is constructed and used for login state and config lookups.
     */
    protected ListenMainApplication app = ListenMainApplication.getInstance();

    private SourcepointManager() {}

    public static SourcepointManager getInstance() {
        if (instance == null) {
            instance = new SourcepointManager();
        }
        return instance;
    }

    public interface SourcepointEventHandler {
        void consentReady();
    }

    /**
     * The activity serves as both the library's host and the consent event handler. The message
     * times out after 5000 ms, and the built library is kept for the later load and dispose calls.
     */
    public SpConsentLib buildGDPRConsentLib(MainActivity consentEventHandler) {
        Log.d(TAG, "buildGDPRConsentLib()");
        eventHandler = consentEventHandler;
        spConsentLib = FactoryKt.makeConsentLib(new SpConfigDataBuilder()
                .addAccountId(getAccountId())
                .addPropertyName(getPropertyName())
                .addMessageLanguage(MessageLanguage.ENGLISH)
                .addCampaign(CampaignType.GDPR)
                .addMessageTimeout(5000L)
                .build(), consentEventHandler, new LocalClient());
        return spConsentLib;
    }

    /**
     * Logged-in users are identified to the library by their backend user id, so consent can
     * follow the account; logged-out users load anonymously.
     */
    public void loadMessage() {
        Log.d(TAG, "loadMessage()");
        if (app.isUserLoggedIn()) {
            Log.d(TAG, "User logged in [" + app.getBackendUserId() + "]");
            spConsentLib.loadMessage(app.getBackendUserId());
        } else {
            Log.d(TAG, "User logged out");
            spConsentLib.loadMessage();
        }
    }

    public void loadPrivacyManager() {
        Log.d(TAG, "loadPrivacyManager()");
        spConsentLib.loadPrivacyManager(getPMId(), PMTab.PURPOSES, CampaignType.GDPR);
    }

    /**
     * Returns 0 when the configured value is missing or not a number.
     */
    private int getAccountId() {
        String strAccountId = app.globalConfigFeed.getValue(APIManager.getBaseAppId(),
                "sourcepointAccountId");
        try {
            int accountId = Integer.parseInt(strAccountId);
            Log.d(TAG, "accountId: " + accountId);
            return accountId;
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    private String getPropertyName() {
        String propertyName = app.globalConfigFeed.getValue(APIManager.getBaseAppId(),
                "sourcepointSiteName");
        Log.d(TAG, "propertyName: " + propertyName);
        return propertyName;
    }

    private String getPMId() {
        String pmId = app.globalConfigFeed.getValue(APIManager.getBaseAppId(),
           "sourcepointPrivacyManagerId");
        Log.d(TAG, "pmId: " + pmId);
        return pmId;
     }

    /**
     * Boolean.parseBoolean returns true only for "true" in any case, so a missing or null value
     * means disabled.
     */
    public boolean isEnabled() {
        boolean enabled = false;
        try {
            String enabledStr = app.globalConfigFeed.getValue(APIManager.getBaseAppId(),
                    "sourcepointEnabled");
            enabled = Boolean.parseBoolean(enabledStr);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return enabled;
    }

    /**
     * Returns null until onConsentReady has stored a consent string, or after a failed read of it.
     */
    public String getConsent() {
        if (euConsent != null) {
            Log.d(TAG, "Got consent from SDK");
            return euConsent;
        }
        return null;
    }

    class LocalClient implements SpClient {
        @Override
        public void onMessageReady(JSONObject jsonObject) {
            Log.d(TAG, "onMessageReady(" + jsonObject.toString() + ")");
        }
        @Override
        public void onError(Throwable throwable) {
            Log.e(TAG, "onError(" + throwable.toString() + ")");
            Log.e(TAG, "Error: " + throwable.getMessage());
            throwable.printStackTrace();
            if (eventHandler != null) {
                eventHandler.consentReady();
            }
        }
        @Override
        public void onConsentReady(SPConsents spConsents) {
            Log.d(TAG, "onConsentReady()");
            try {
                // Any exception along this chain, such as a missing GDPR section, leaves the
                // consent null.
                euConsent = spConsents.getGdpr().getConsent().getEuconsent();
            } catch (Exception e) {
                Log.d(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
                euConsent = null;
            }
            if (eventHandler != null) {
                eventHandler.consentReady();
                // Clearing the handler makes later consent callbacks skip notification until the
                // library is built again.
                eventHandler = null;
            }
        }
        @Override
        public void onAction(View view, ActionType actionType) {
            Log.d(TAG, "onAction(" + actionType.name() + ")");
        }
        @Override
        public void onUIFinished(View view) {
            Log.d(TAG, "onUIFinished()");
            spConsentLib.removeView(view);
        }
        @Override
        public void onUIReady(View view) {
            Log.d(TAG, "onUIReady()");
            spConsentLib.showView(view);
        }
    }

    /**
     * Safe to call before buildGDPRConsentLib, since the library is disposed only if it exists.
     */
    public void dispose() {
        Log.d(TAG, "dispose()");
        if (spConsentLib != null) {
            spConsentLib.dispose();
        }
    }

}
