package app.network;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value settings, kept in one private shared preferences file. Writes go through an
 * {@link Editor} and are applied asynchronously; reads see them at once.
 */
public class KeyValueStore {

    public final Context context;
    private final SharedPreferences preferences;

    public KeyValueStore(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("norrilor_shared_preferences", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public class Editor {

        private final SharedPreferences.Editor editor = preferences.edit();

        public Editor putString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public Editor putLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public Editor putInt(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        public Editor clear() {
            editor.clear();
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
