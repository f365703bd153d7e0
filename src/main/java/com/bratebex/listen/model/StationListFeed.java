/*
 * Downloads the station list as a JSON array, parses it with Gson into StationListItem objects and
 * indexes them by station code and by station name. After each parse, observers of the feed
 * receive either the parsed list or the JsonSyntaxException. The query methods scan the parsed
 * list on demand. getStations and getStationsByBrand refill and return lists held in fields, so a
 * list already handed out changes on the next call. setUrl resets the code index and the loaded
 * flag before a new download.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StationListFeed extends Feed {

    private Gson gson = new Gson();
    /**
     * Full parsed list in feed order; each parse replaces it as a whole, and it becomes null if
     * Gson returns null.
     */
    public ArrayList<StationListItem> stations;
    /**
     * This field and the next are the reused result lists of getStations and getStationsByBrand;
     * callers get these instances, not copies.
     */
    public ArrayList<StationListItem> displayStations;
    public ArrayList<StationListItem> displayBrandStations;
    /**
     * Index by station code; with duplicate codes the later entry in the feed wins, e.g. two items
     * coded X leave only the second in the map.
     */
    public HashMap<String, StationListItem> stationsMap;
    /**
     * Index by station name; setUrl does not clear it, only a parse that yields a non-empty list
     * does.
     */
    public HashMap<String, StationListItem> stationsNameMap;
    public boolean loaded = false;

    public StationListFeed() {
        super();
        stations = new ArrayList<>();
        displayStations = new ArrayList<>();
        displayBrandStations = new ArrayList<>();
        stationsMap = new HashMap<>();
        stationsNameMap = new HashMap<>();
    }

    @Override
    public void setUrl(String url) {
        stationsMap.clear();
        loaded = false;
        super.setUrl(url);
    }

    @Override
    public void parseData(InputStream inputStream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            stations = gson.fromJson(reader, new TypeToken<ArrayList<StationListItem>>() {
            }.getType());
            // A null or empty result leaves both indexes as they were, yet loaded still becomes
            // true and observers receive that null or empty list.
            if (stations != null && stations.size() > 0) {
                stationsMap.clear();
                stationsNameMap.clear();
                for (StationListItem station : stations) {
                    stationsMap.put(station.stationCode, station);
                    stationsNameMap.put(station.stationName, station);
                }
            }
            loaded = true;
        } catch (JsonSyntaxException e) {
            // On malformed JSON loaded stays false and observers receive the exception instead of
            // a list.
            setChanged();
            notifyObservers(e);
            return;
        }

        setChanged();
        notifyObservers(stations);
    }

    /**
     * Adds or replaces only the code index entry; stations and the name index are untouched, so
     * getStations and getStationListItemByName do not see the item.
     */
    public void setStationListItem(StationListItem item) {
        stationsMap.put(item.stationCode, item);
    }

    public StationListItem getStationListItem(String stationCode) {
        return stationsMap.get(stationCode);
    }

    /**
     * Scans the parsed list and returns the first item with a matching numeric id, or null.
     */
    public StationListItem getStationListItem(int stationId) {
        if (stations == null)
            return null;
        for (StationListItem i : stations)
            if (i.stationId == stationId)
                return i;
        return null;
    }

    public StationListItem getStationListItemByName(String stationName) {
        return stationsNameMap.get(stationName);
    }

    public int getStationStreamDelaySecs(String stationCode) {
        // Falls back to DEFAULT_STREAM_DELAY_SECS (60) for codes not in the index, including
        // before any parse.
        if (stationsMap.containsKey(stationCode)) {
            StationListItem item = stationsMap.get(stationCode);
            return item.stationStreamDelay;
        } else
            return StationListItem.DEFAULT_STREAM_DELAY_SECS;
    }

    /**
     * Null both for unknown codes and for known stations without a current track, since
     * toNowPlayingItem returns null then.
     */
    public NowPlayingItem getNowPlayingItem(String stationCode) {
        Log.d("NOW getNowPlayingItem(" + stationCode + ")");
        if (stationsMap.containsKey(stationCode)) {
            StationListItem item = stationsMap.get(stationCode);
            return item.toNowPlayingItem();
        } else
            return null;
    }

    public ArrayList<StationListItem> getStations() {
        // Rebuilds displayStations with only the items whose type is "radio"; when stations is
        // null or empty, the previous contents are returned unchanged.
        if (stations != null && stations.size() > 0) {
            displayStations.clear();
            for (StationListItem mainStation : stations) {
                if (mainStation.stationType.equals("radio"))
                    displayStations.add(mainStation);
            }
        }
        return displayStations;
    }

    public boolean hasStations() {
        // Also true when stations is empty but displayStations still holds items from an earlier
        // getStations call.
        return (stations != null && stations.size() > 0) || (displayStations != null && displayStations.size() > 0);
    }

    public ArrayList<StationListItem> getStationsByBrand(String strBrandCode) {
        if (stations != null && stations.size() > 0) {
            displayBrandStations.clear();
            for (StationListItem mainStation : stations) {
                // isBrand matches only radio stations, so other types never appear here.
                if (mainStation.isBrand(strBrandCode))
                    displayBrandStations.add(mainStation);
            }
        }
        // Sorted ascending by brandOrder. Collections.sort is stable, so items with equal order
        // keep feed order, e.g. orders 3,1,1 give 1,1,3 with the two 1s in feed order.
        Collections.sort(displayBrandStations, new BrandComparator());
        return displayBrandStations;
    }

    public List<StationListItem> getPremiumStations() {
        List<StationListItem> premiumStations = new ArrayList<>();

        if (stations != null && stations.size() > 0) {
            for (StationListItem station : stations) {
                // Only a value of exactly 1 counts; a new list is built on each call.
                if (station.premiumOnlyStation == 1)
                    premiumStations.add(station);
            }
        }

        return premiumStations;
    }

    /**
     * isBrand compares the argument with getBrandCode, so a match returns a value equal to
     * strBrandCode; the result is the argument when some radio station has that brand, and the
     * empty string otherwise.
     */
    public String getStationBrandCode(String strBrandCode) {
        if (stations != null && stations.size() > 0) {
            for (StationListItem mainStation : stations) {
                if (mainStation.isBrand(strBrandCode))
                    return mainStation.getBrandCode();
            }
        }
        return "";
    }

    /**
     * Gets the brand code of the radio station with the specified station code.
     *
     * @param strStationCode The station code to search the brand code for.
     * @return The brand code of the radio station with the specified code, or null if it doesn't exist.
     */
    public String getStationBrandCodeByStationCode(String strStationCode) {
        if (stations != null && stations.size() > 0) {
            displayStations.clear();
            for (StationListItem mainStation : stations) {
                if (mainStation.stationType.equals("radio") && mainStation.stationCode.equals(strStationCode)) {
                    return mainStation.getBrandCode();
                }
            }
        }
        return null;
    }

    /**
     * Returns the name of the first radio station in feed order that has this brand, or the empty
     * string when none matches.
     */
    public String getStationBrandName(String strBrandCode) {
        if (stations != null && stations.size() > 0) {
            displayStations.clear();
            for (StationListItem mainStation : stations) {
                if (mainStation.stationType.equals("radio") && mainStation.isBrand(strBrandCode))
                    return mainStation.stationName;
            }
        }
        return "";
    }

    public boolean isLoaded() {
        return loaded;
    }

    public class BrandComparator implements Comparator<StationListItem> {
        @Override
        public int compare(StationListItem a, StationListItem b) {
            // Integer.compare avoids the overflow that subtracting two large orders could hit.
            return Integer.compare(a.brandOrder, b.brandOrder);
        }
    }

}
