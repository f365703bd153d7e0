package app.storage;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The Gson type of the string maps kept in the settings, such as the ad metadata.
 */
public class SettingsMapTypeToken extends TypeToken<Map<String, String>> {

    public SettingsMapTypeToken(AppPreferences preferences) {
    }
}
