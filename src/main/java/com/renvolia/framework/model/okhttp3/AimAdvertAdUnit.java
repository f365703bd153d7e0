package com.renvolia.framework.model.okhttp3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One ad unit of the adverts feed: its id, its type and its adverts in feed order.
 */
public class AimAdvertAdUnit {

    private final String id;
    private final String type;
    private final ArrayList<AimAdvert> adverts = new ArrayList<>();

    public AimAdvertAdUnit(JSONObject adUnitJSONObject) throws JSONException {
        id = adUnitJSONObject.optString("id", null);
        type = adUnitJSONObject.optString("type", null);
        JSONArray advertsJSONArray = adUnitJSONObject.optJSONArray("adverts");
        if (advertsJSONArray != null) {
            for (int i = 0; i < advertsJSONArray.length(); i++) {
                adverts.add(new AimAdvert(advertsJSONArray.getJSONObject(i)));
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public ArrayList<AimAdvert> getAdverts() {
        return adverts;
    }
}
