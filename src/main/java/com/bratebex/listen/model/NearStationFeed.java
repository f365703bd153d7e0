package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the regional variants of a station near a point (or an IP address), nearest first. The
 * answer is a JSON array of {"stationCode", "distance"}; observers get the codes as a
 * List&lt;String&gt;, or the exception when the answer cannot be read.
 */
public class NearStationFeed extends Feed {

    static class NearStation {
        String stationCode;
        double distance;
    }

    @Override
    public void parseData(InputStream is) {
        Object result;
        try {
            List<NearStation> near = new Gson().fromJson(new InputStreamReader(is), new TypeToken<List<NearStation>>() {}.getType());
            List<String> codes = new ArrayList<>();
            if (near != null) {
                for (NearStation station : near) codes.add(station.stationCode);
            }
            result = codes;
        } catch (JsonParseException e) {
            result = e;
        }
        setChanged();
        notifyObservers(result);
    }
}
