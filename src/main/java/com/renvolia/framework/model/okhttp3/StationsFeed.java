package com.renvolia.framework.model.okhttp3;

import android.content.Context;

import com.renvolia.framework.model.Station;
import com.renvolia.framework.utils.Log;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The XML stations list: one {@code <station>} element a station, its attributes (name,
 * highQualityStreamUrl, ...) becoming the station's values. Loaded like the config: URL, else
 * cache, else the bundled raw resource.
 */
public class StationsFeed extends Feed {

    private volatile ArrayList<Station> stations;

    public boolean load(Context context, String url, int resourceId, boolean useNetwork) {
        stations = null;
        setCache(context, true);
        setUrl(url);
        if (useNetwork && url != null) {
            load();
        }
        if (stations == null && url != null) {
            loadFromCache();
        }
        if (stations == null && resourceId > 0) {
            loadFromResourceSingleThread(context, resourceId);
        }
        return stations != null && !stations.isEmpty();
    }

    @Override
    public void parseData(InputSource in) {
        try {
            Document doc = builder.parse(in);
            ArrayList<Station> parsed = new ArrayList<>();
            NodeList nodes = doc.getElementsByTagName("station");
            for (int i = 0; i < nodes.getLength(); i++) {
                Hashtable<String, String> attributes = new Hashtable<>();
                NamedNodeMap map = nodes.item(i).getAttributes();
                for (int j = 0; j < map.getLength(); j++) {
                    Node attribute = map.item(j);
                    attributes.put(attribute.getNodeName(), attribute.getNodeValue());
                }
                parsed.add(new Station(attributes));
            }
            stations = parsed;
        } catch (Exception e) {
            Log.e("Stations parse failed: " + e.getMessage());
        }
    }

    public List<Station> getStations() {
        return stations;
    }

    public Station getStation(int idx) {
        List<Station> list = stations;
        return list != null && idx >= 0 && idx < list.size() ? list.get(idx) : null;
    }
}
