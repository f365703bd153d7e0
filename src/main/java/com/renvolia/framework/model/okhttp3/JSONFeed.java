package com.renvolia.framework.model.okhttp3;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

/**
 * A feed whose body is one JSON object, handed to parseData(JSONObject). A body that is not JSON
 * reaches the observers as the exception, the way other parse failures do.
 */
public abstract class JSONFeed extends Feed {

    @Override
    public void parseData(InputStream in) {
        String text = getTextFromStream(in);
        try {
            in.close();
            parseData(new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalStateException("Not a JSON object: " + e.getMessage(), e);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public abstract void parseData(JSONObject json);
}
