package com.renvolia.framework.model.okhttp3;

import android.content.Context;

import com.renvolia.framework.utils.Log;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * The settings shared by the apps (the config feed's HTTP credentials), shipped and served
 * encrypted. load() takes them from their URL, else the cache, else the bundled raw resource;
 * when none of these can be read the credentials stay unset and feeds are fetched without them.
 */
public class SharedSettingsManager extends EncryptedFeed {

    // no initializer: Feed's static initializer can create the instance before this class's own
    private static SharedSettingsManager instance;

    private volatile boolean read;
    private String configUsername;
    private String configPassword;

    protected SharedSettingsManager() {
    }

    public static synchronized SharedSettingsManager getInstance() {
        if (instance == null) {
            instance = new SharedSettingsManager();
        }
        return instance;
    }

    public boolean load(Context context, String url, int resourceId, boolean useNetwork) {
        read = false;
        setCache(context, true);
        setUrl(url);
        if (useNetwork && url != null) {
            load();
        }
        if (!read && url != null) {
            loadFromCache();
        }
        if (!read && resourceId > 0) {
            loadFromResourceSingleThread(context, resourceId);
        }
        if (!read) {
            Log.w("Shared settings could not be read; using none");
        }
        return read;
    }

    @Override
    public void parseDecryptedData(InputStream inputStream) {
        try {
            JSONObject json = new JSONObject(getTextFromStream(inputStream));
            configUsername = json.optString("configUsername", null);
            configPassword = json.optString("configPassword", null);
            read = true;
        } catch (Exception e) {
            Log.e("Shared settings parse failed: " + e.getMessage());
        }
    }

    public String getConfigUsername() {
        return configUsername;
    }

    public String getConfigPassword() {
        return configPassword;
    }
}
