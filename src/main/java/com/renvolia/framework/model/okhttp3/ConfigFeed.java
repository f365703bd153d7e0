package com.renvolia.framework.model.okhttp3;

import android.content.Context;

import com.renvolia.framework.utils.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.util.HashMap;

/**
 * The app's XML config: sections under the root element, each holding its keys as child elements
 * with the value as text, e.g. {@code <config><app><forceUpdate>false</forceUpdate></app></config>}.
 * load() takes it from its URL, else from the feed cache (the last copy fetched), else from the
 * bundled raw resource.
 */
public class ConfigFeed extends Feed {

    private volatile HashMap<String, HashMap<String, String>> sections;

    public boolean load(Context context, String url, int resourceId, boolean useNetwork) {
        sections = null;
        setCache(context, true);
        setUrl(url);
        if (useNetwork && url != null) {
            load();
        }
        if (sections == null && url != null) {
            loadFromCache();
        }
        if (sections == null && resourceId > 0) {
            Log.d("Config: using the bundled copy");
            loadFromResourceSingleThread(context, resourceId);
        }
        return sections != null;
    }

    @Override
    public void parseData(InputSource in) {
        try {
            Document doc = builder.parse(in);
            HashMap<String, HashMap<String, String>> parsed = new HashMap<>();
            NodeList sectionNodes = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < sectionNodes.getLength(); i++) {
                Node section = sectionNodes.item(i);
                if (section.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                HashMap<String, String> values = new HashMap<>();
                NodeList keys = section.getChildNodes();
                for (int j = 0; j < keys.getLength(); j++) {
                    Node key = keys.item(j);
                    if (key.getNodeType() == Node.ELEMENT_NODE) {
                        values.put(key.getNodeName(), key.getTextContent().trim());
                    }
                }
                parsed.put(section.getNodeName(), values);
            }
            sections = parsed;
        } catch (Exception e) {
            Log.e("Config parse failed: " + e.getMessage());
        }
    }

    public String getValue(String section, String key) {
        HashMap<String, HashMap<String, String>> s = sections;
        HashMap<String, String> values = s == null ? null : s.get(section);
        return values == null ? null : values.get(key);
    }

    public boolean hasValue(String section, String key) {
        return getValue(section, key) != null;
    }
}
