package com.renvolia.framework.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A named store of key/value settings kept in SharedPreferences. Values are held in memory, so a
 * value set is read back at once; save() (or saveAsync()) writes the keys changed since the last
 * save, leaving other keys in the same store as they are. Absent numbers read as -1, absent
 * strings as null and absent booleans as false.
 */
public class Settings {

    private SharedPreferences preferences;
    private final HashMap<String, Object> values = new HashMap<>();
    private final HashSet<String> changed = new HashSet<>();

    public synchronized void load(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        values.clear();
        changed.clear();
        values.putAll(preferences.getAll());
    }

    private synchronized void put(String key, Object value) {
        values.put(key, value);
        changed.add(key);
    }

    public void set(String key, String value) {
        put(key, value);
    }

    public void set(String key, int value) {
        put(key, value);
    }

    public void set(String key, long value) {
        put(key, value);
    }

    public void set(String key, boolean value) {
        put(key, value);
    }

    public synchronized String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public synchronized int getInt(String key) {
        return (int) getLong(key);
    }

    public synchronized long getLong(String key) {
        Object value = values.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? -1 : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public synchronized boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    public synchronized void delete(String key) {
        values.remove(key);
        changed.add(key);
    }

    public synchronized Map<String, ?> getAll() {
        return new HashMap<>(values);
    }

    public void save() {
        SharedPreferences.Editor editor = edit();
        if (editor != null) {
            editor.commit();
        }
    }

    public void saveAsync() {
        SharedPreferences.Editor editor = edit();
        if (editor != null) {
            editor.apply();
        }
    }

    private synchronized SharedPreferences.Editor edit() {
        if (preferences == null) {
            return null;
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : changed) {
            Object value = values.get(key);
            if (value == null) {
                editor.remove(key);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else {
                editor.putString(key, value.toString());
            }
        }
        changed.clear();
        return editor;
    }
}
