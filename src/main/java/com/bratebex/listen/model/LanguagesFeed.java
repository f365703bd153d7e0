package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's texts by language: a JSON object of language codes, each mapping text keys to texts,
 * e.g. {"en": {"home_header": "Home"}}. The first language in the file is the default.
 */
public class LanguagesFeed extends Feed {

    private volatile Map<String, Map<String, String>> languages = new HashMap<>();
    private volatile String defaultLanguage;

    @Override
    public void parseData(InputStream is) {
        Object result;
        try {
            Map<String, Map<String, String>> parsed = new Gson().fromJson(new InputStreamReader(is, "UTF-8"),
                    new TypeToken<java.util.LinkedHashMap<String, Map<String, String>>>() {}.getType());
            if (parsed == null || parsed.isEmpty()) throw new JsonParseException("no languages");
            languages = parsed;
            defaultLanguage = parsed.keySet().iterator().next();
            result = parsed;
        } catch (Exception e) {
            Log.e("Languages: " + e.getMessage());
            result = e;
        }
        setChanged();
        notifyObservers(result);
    }

    /**
     * The texts of a language, or of the default language when that one is unknown.
     */
    public Map<String, String> getLanguage(String code) {
        Map<String, String> language = code != null ? languages.get(code) : null;
        return language != null ? language : getDefaultLanguage();
    }

    public Map<String, String> getDefaultLanguage() {
        Map<String, String> language = defaultLanguage != null ? languages.get(defaultLanguage) : null;
        return language != null ? language : new HashMap<String, String>();
    }
}
