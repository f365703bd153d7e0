package com.norrilor.serendipity.api;

import app.profile.payload.SerendipityPayloadDetector;
import app.ralderen.RalderenClassifier;
import app.storage.AppPreferences;
import app.storage.SettingsMapTypeToken;
import app.network.ApiUtils;
import app.network.KeyValueStore;
import app.framework.tasks.ConsumptionTask;
import app.framework.tasks.DeleteDataTask;
import app.framework.tasks.ExportDataTask;
import app.framework.tasks.InitialiseTask;
import app.framework.tasks.ManagerSyncTask;
import app.sdk.internal.core.tasks.MessageReceivedTask;
import app.framework.tasks.SdkState;
import app.framework.tasks.StartupSyncTask;
import app.framework.tasks.WorkerTask;

import android.app.Application;
import android.content.Context;

import com.norrilor.serendipity.api.consumption.Consumption;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.api.userdata.UserDataListener;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public class Serendipity {

    public final Context appContext;
    public final SdkState internals;

    /**
     * Rejects a null context up front; only the application context is kept, so no activity is
     * held alive by this instance.
     */
    public Serendipity(Context context) {
        if (context == null) {
            throw new RuntimeException("Serendipity context null");
        }

        appContext = context.getApplicationContext();
        internals = new SdkState();
    }

    /**
     * Starts the SDK: runs the initialisation on first use, otherwise the startup sync.
     * Nothing happens unless the client id and secret are both set.
     */
    public static void with(Context context, ClientConfiguration clientConfiguration) {
        String tag = SdkState.TAG;
        if (context == null) {
            throw new RuntimeException("Serendipity with() context null");
        }
        // Only an Application context is accepted, so the SDK is started once from the app's own
        // application class.
        if (!(context instanceof Application)) {
            context.getClass().getSimpleName();
            throw new RuntimeException("Serendipity.with() must be called from class extending MultiDexApplication");
        }
        // Both client id and secret must be non-empty; otherwise the call returns silently and no
        // task runs.
        if (clientConfiguration != null && ApiUtils.isNotEmpty(clientConfiguration.getClientId())
                && ApiUtils.isNotEmpty(clientConfiguration.getClientSecret())) {
            // The SQLCipher native libraries are loaded before any task can open the encrypted
            // database.
            SQLiteDatabase.loadLibs(context);
            AppPreferences preferences = new AppPreferences(context);
            // The first launch runs the full initialisation; later launches, once the preferences
            // say initialised, only run the startup sync.
            if (!preferences.isInitialised()) {
                new Thread(new InitialiseTask(preferences, context, clientConfiguration)).start();
            } else {
                new Thread(new StartupSyncTask(context, preferences)).start();
            }
        }
    }

    /**
     * Updates the local persisted state of consumer consent.
     *
     * @param areAllConsentsGiven true if the user gave consent for user data
     */
    public void consentsGranted(boolean areAllConsentsGiven) {
        AppPreferences preferences = new AppPreferences(appContext);
        // Consent newly given to a started SDK starts its tracking now, as a later launch would.
        boolean newlyGranted = areAllConsentsGiven && !preferences.isUserConsentGranted() && preferences.isInitialised();
        KeyValueStore store = preferences.store;
        // The consent flag is written to two stores, the SDK store and a plain shared preferences
        // file, and both writes must stay in step.
        store.new Editor().putBoolean("IS_USER_CONSENT_GRANTED", areAllConsentsGiven).apply();
        preferences.store.context.getSharedPreferences("norrilor_quick_shared_preferences", 0).edit()
                .putBoolean("IS_USER_CONSENT_GRANTED", areAllConsentsGiven).apply();
        if (newlyGranted) {
            new Thread(new StartupSyncTask(appContext, preferences)).start();
        }
    }

    /**
     * Initiates a deletion of the user data, the listener lets you know if it was successful
     *
     * @param userDataListener listener to push communications to the caller
     */
    public void deleteUserData(UserDataListener userDataListener) {
        // Runs on its own thread; the result reaches the caller only through the listener.
        new Thread(new DeleteDataTask(internals, userDataListener, appContext)).start();
    }

    /**
     * Initiates a request for the user data, the listener lets you know when it arrives and if it returns successfully
     *
     * @param userDataListener listener to push communications to the caller
     */
    public void exportUserData(UserDataListener userDataListener) {
        new Thread(new ExportDataTask(internals, userDataListener, appContext)).start();
    }

    /**
     * Returns the stored ad metadata, with the ACORN code added when one is known.
     *
     * @return the ad metadata items
     */
    public Map<String, String> getAdMeta() {
        AppPreferences preferences = new AppPreferences(appContext);
        RalderenClassifier classifier = new RalderenClassifier(appContext, preferences);
        // A missing or empty stored value yields a new empty map instead of null, so the caller
        // can always add to it.
        String adMetadata = preferences.store.getString("AD_METADATA", null);
        Map<String, String> map;
        if (ApiUtils.isNotEmpty(adMetadata)) {
            map = new Gson().fromJson(adMetadata, new SettingsMapTypeToken(preferences).getType());
        } else {
            map = new HashMap<>();
        }
        // A value of -1 means no code is known, and then the key is left out entirely.
        int acornCode = classifier.store.getAcornCode();
        if (acornCode != -1) {
            map.put("acorn_code", String.valueOf(acornCode));
        }
        return map;
    }

    /**
     * Add a {@link Consumption} instance to the consumption queue.
     * This consumption will be uploaded to the Serendipity server at next opportunity.
     *
     * @param consumption {@link Consumption DtoConsumption} to upload to the server
     */
    public void notifyConsumption(Consumption consumption, SerendipityListener serendipityListener) {
        AppPreferences preferences = new AppPreferences(appContext);
        // The consumption is queued whether or not consent is given; syncing and upload work start
        // only when consent is granted and the SDK is initialised.
        new Thread(new ConsumptionTask(internals, preferences, serendipityListener, appContext, consumption)).start();
        if (preferences.isConsentGranted() && preferences.isInitialised()) {
            new Thread(new ManagerSyncTask(internals, appContext, preferences)).start();
            new Thread(new WorkerTask(internals, appContext, preferences)).start();
        }
    }

    /**
     * Method is called when a Firebase Cloud Messaging is received
     *
     * @return true if the notification was from Serendipity
     */
    public boolean onMessageReceived(Map<String, String> message, String newToken) {
        boolean handled;
        // Messages that are not SDK payloads are left for the app to handle, as the false return
        // signals.
        if (SerendipityPayloadDetector.hasSerendipityPayload(message)) {
            new Thread(new MessageReceivedTask(internals, appContext, newToken, message)).start();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Method is called when a new Firebase Cloud Messaging token is generated
     */
    public void onNewToken(String newToken) {
        AppPreferences preferences = new AppPreferences(appContext);
        // A null or empty token is ignored, so the last stored token is kept.
        if (ApiUtils.isNotEmpty(newToken)) {
            KeyValueStore store = preferences.store;
            store.new Editor().putString("CLOUD_MESSAGING_TOKEN", newToken).apply();
        }
    }

    /**
     * Persists the JSONObject provided, or an empty object when none is given,
     * once the SDK is initialised and consent is granted.
     */
    public void updateMetadata(JSONObject values) {
        AppPreferences preferences = new AppPreferences(appContext);
        // Nothing is written before initialisation and consent; a null or empty object is stored
        // as "{}" so earlier metadata is cleared.
        if (preferences.isInitialised() && preferences.isConsentGranted()) {
            if (values != null && values.length() > 0) {
                KeyValueStore store = preferences.store;
                store.new Editor().putString("USER_METADATA", values.toString()).apply();
            } else {
                JSONObject emptyValues = new JSONObject();
                KeyValueStore store = preferences.store;
                store.new Editor().putString("USER_METADATA", emptyValues.toString()).apply();
            }
        }
    }
}
