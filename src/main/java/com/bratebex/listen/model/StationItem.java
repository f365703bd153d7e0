package com.bratebex.listen.model;

import com.renvolia.framework.model.Station;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A station from the init feed. The station element's attributes are the root attributes; each
 * split element adds a location (a regional variant with its own id, name and streams). Once a
 * location is chosen, its attributes are read first and the root fills in the rest.
 */
public class StationItem extends Station {

    private final ArrayList<Map<String, String>> locations = new ArrayList<>();
    private Map<String, String> currentLocation = null;
    private boolean locationSet = false;

    public StationItem() {
        super(new Hashtable<String, String>());
    }

    /**
     * The first call fills the root attributes, every later call adds a location.
     */
    public void add(Attributes atts) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < atts.getLength(); i++) {
            String key = atts.getLocalName(i);
            if (key == null || key.length() == 0) key = atts.getQName(i);
            values.put(key, atts.getValue(i));
        }
        add(values);
    }

    public void add(Map<String, String> values) {
        if (attributes.isEmpty()) {
            attributes.putAll(values);
        } else {
            locations.add(new HashMap<>(values));
        }
    }

    /**
     * The current location's value, else the root's.
     */
    public String getAttribute(String key) {
        if (currentLocation != null && currentLocation.get(key) != null) {
            return currentLocation.get(key);
        }
        return attributes.get(key);
    }

    public String getRootAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public String getValue(String name) {
        return getAttribute(name);
    }

    @Override
    public boolean hasValue(String name) {
        return getAttribute(name) != null;
    }

    public boolean hasMultipleLocations() {
        return locations.size() > 1;
    }

    public List<Map<String, String>> getLocations() {
        return locations;
    }

    /**
     * The locations sorted by name.
     */
    public ArrayList<Map<String, String>> getLocationsAZ() {
        ArrayList<Map<String, String>> sorted = new ArrayList<>(locations);
        Collections.sort(sorted, (a, b) -> String.valueOf(a.get("name")).compareToIgnoreCase(String.valueOf(b.get("name"))));
        return sorted;
    }

    /**
     * The location with this id, or null. The station's own id names the location it is set to, so
     * the station lists' codes, which are the stations' own, find regional stations too.
     */
    public Map<String, String> getLocation(String id) {
        for (Map<String, String> location : locations) {
            if (id != null && id.equalsIgnoreCase(location.get("id"))) return location;
        }
        return id != null && id.equalsIgnoreCase(attributes.get("id")) ? currentLocation : null;
    }

    /**
     * Chooses a location by id; an unknown id leaves the current one.
     */
    public void setCurrentStation(String locationId) {
        Map<String, String> location = getLocation(locationId);
        if (location != null) {
            currentLocation = location;
            locationSet = true;
        }
    }

    /**
     * Picks the location marked default="yes", else the first; the user has not chosen yet.
     */
    public void setDefaultStation() {
        currentLocation = locations.isEmpty() ? null : locations.get(0);
        for (Map<String, String> location : locations) {
            if (isYes(location.get("default"))) currentLocation = location;
        }
        locationSet = false;
    }

    /**
     * True once a location is chosen, and always for a station without locations.
     */
    public boolean isLocationSet() {
        return !hasMultipleLocations() || locationSet;
    }

    public String getId() {
        return getAttribute("id");
    }

    public String getName() {
        return getAttribute("name");
    }

    public String getDescription() {
        return getAttribute("description");
    }

    public String getLogoUrl() {
        return getAttribute("logoUrl");
    }

    public String getHeaderLogoUrl() {
        return getAttribute("headerLogoUrl");
    }

    public String getHeroUrl() {
        return getAttribute("heroUrl");
    }

    public String getLockscreenUrl() {
        return getAttribute("lockscreenUrl");
    }

    public String getColor() {
        return getAttribute("color");
    }

    public String getHqUrl() {
        return getAttribute(HQ_STREAM_URL);
    }

    public String getLqUrl() {
        return getAttribute(LQ_STREAM_URL);
    }

    public boolean isFeatured() {
        return isYes(getRootAttribute("featured"));
    }

    public boolean isLoginRequired() {
        return isYes(getAttribute("loginRequired"));
    }

    public String getLoginMessage() {
        return getAttribute("loginMessage");
    }

    private static boolean isYes(String value) {
        return value != null && (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"));
    }

    @Override
    public String toString() {
        return "StationItem{" + getId() + ", " + getName() + "}";
    }
}
