/*
 * Parses a JSON array of shows into the main list and sorts each show into derived collections: an
 * id map, featured shows, featured podcasts, listen-again items, box sets, podcasts, and podcast
 * categories built from tags. The parse also loads the stored per-show view times, which
 * setShowViewed and hasShowNewEpisodes use to flag new episodes. The get methods filter the parsed
 * lists by the user's premium status and, for shows, by the default station's regional split. Each
 * get method clears and refills its own display list rather than returning a new one, so a list
 * handed out earlier changes on the next call.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ShowsFeed extends Feed {

    /**
     * The Gson instance is kept for the object's lifetime and reused on every parse.
     */
    private Gson gson = new Gson();
    /**
     * Holds the parsed feed, replaced wholesale on each successful parse and sorted A-Z unless the
     * app is an aggregator and sortAZ is off.
     */
    public ArrayList<ShowItem> shows = new ArrayList<>();
    public ArrayList<ShowItem> listenAgain = new ArrayList<>();
    public ArrayList<ShowItem> boxset = new ArrayList<>();
    public ArrayList<ShowItem> podcast = new ArrayList<>();
    public ArrayList<ShowItem> highlightedShows = new ArrayList<>();
    public ArrayList<ShowItem> highlightedPodcasts = new ArrayList<>();
    /**
     * getShows and getPodcastsByRecent both clear and refill this list, so each call overwrites
     * what the other returned.
     */
    public ArrayList<ShowItem> displayShows = new ArrayList<>();
    public ArrayList<ShowItem> displayHighlightedShows = new ArrayList<>();
    public ArrayList<ShowItem> displayHighlightedPodcasts = new ArrayList<>();
    public ArrayList<ShowItem> displayBrandShows = new ArrayList<>();
    public ArrayList<ShowItem> displayBrandHighlightedShows = new ArrayList<>();
    /**
     * Keyed by ShowItem.getId(); if two shows share an id, the later one in the feed wins.
     */
    public HashMap<Integer, ShowItem> showsMap = new HashMap<>();
    /**
     * Keys are raw tag strings as split from podcastChannelTags, each mapped to the shows carrying
     * that tag.
     */
    public HashMap<String, ArrayList<ShowItem>> podcastCategories = new HashMap<>();

    /**
     * Read only inside parseData, so setSortAZ must be called before a parse to change the order.
     */
    private boolean sortAZ = false;
    /**
     * Holds the last view time in milliseconds for each show id; parseData loads it, and
     * setShowViewed persists it.
     */
    private Settings showViewDateSettings = new Settings();

    @Override
    public void parseData(InputStream inputStream) {
        try {
            // Reloading the view times before each parse keeps hasShowNewEpisodes reading what was
            // last saved.
            showViewDateSettings.load(ListenMainApplication.getInstance(), "ShowViewDateSettings");

            // Derived collections are cleared, not replaced, so references held elsewhere see the
            // new contents; if the JSON is malformed they stay empty while shows keeps its
            // previous list.
            highlightedShows.clear();
            highlightedPodcasts.clear();
            podcast.clear();
            boxset.clear();
            listenAgain.clear();
            podcastCategories.clear();
            showsMap.clear();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // A null result (for example, an empty or "null" body) is replaced with an empty list
            // so the loop and later getters can iterate without checks.
            shows = gson.fromJson(bufferedReader, new TypeToken<ArrayList<ShowItem>>() {}.getType());
            if (shows == null) {
                shows = new ArrayList<>();
            }
            // A single show can land in several derived lists; for example, a featured show with a
            // podcast channel goes into highlightedShows, highlightedPodcasts and podcast.
            for (ShowItem show : shows) {
                showsMap.put(show.getId(), show);
                if (show.isFeatured) {
                    highlightedShows.add(show);
                }
                if (show.podcastChannel != null
                        && show.podcastChannel.podcastChannelFeatured == 1) {
                    highlightedPodcasts.add(show);
                }
                if (show.listenAgainShow != null) {
                    listenAgain.add(show);
                }
                if (show.boxSet != null) {
                    boxset.add(show);
                }
                if (show.podcastChannel != null) {
                    podcast.add(show);
                    addPodcastToCategory(show);
                }
            }
            // Sorting runs after the loop, so every derived list keeps feed order and only shows
            // is reordered.
            logPodcastCategories();
            if (!ListenMainApplication.getInstance().isAggregator()
                    || sortAZ) {
                Collections.sort(shows, new ShowComparator());
            }
        } catch (JsonSyntaxException e) {
            // On malformed JSON, observers receive the exception instead of the list, and the
            // method returns before the success notification.
            Log.d("IMD", "Exception: " + e.getMessage());
            setChanged();
            notifyObservers(e);
            return;
        }
        setChanged();
        notifyObservers(shows);
    }

    public void setSortAZ(boolean sort) {
        sortAZ = sort;
    }

    /**
     * Orders titles case-insensitively after trimming whitespace, so " apple" sorts before
     * "Banana".
     */
    public class ShowComparator implements Comparator<ShowItem> {
        @Override
        public int compare(ShowItem lhs, ShowItem rhs) {
            return lhs.title.toLowerCase().trim().compareTo(
                    rhs.title.toLowerCase().trim());
        }
    }

    /**
     * Records the current time as the view time for this show and saves it in the background.
     */
    public void setShowViewed(ShowItem show) {
        showViewDateSettings.set(show.id, System.currentTimeMillis());
        showViewDateSettings.saveAsync();
    }

    /**
     * A show counts as new when it has a last-episode date and either was never viewed or was
     * viewed before that date. For example, a view stored at 1000 ms with a last episode at 2000
     * ms gives true; shows without lastEpisodePublishedAt always give false.
     */
    public boolean hasShowNewEpisodes(ShowItem show) {
        boolean hasShowNewEpisodes = false;
        if (show.lastEpisodePublishedAt != null) {
            Date lastEpisodePublishedDate = show.getLastEpisodePublishedDate();
            if (!showViewDateSettings.contains(show.id)
                || lastEpisodePublishedDate.getTime() > showViewDateSettings.getLong(show.id)) {
                hasShowNewEpisodes = true;
            }
        }
        return hasShowNewEpisodes;
    }

    // Looks up a show from an ID given as a string
    public ShowItem getShowItem(String showId) {
        try {
            // Any parse failure, such as "abc" or null, returns null rather than throwing.
            return showsMap.get(Integer.parseInt(showId));
        } catch (Exception e) {
            return null;
        }
    }

    public ShowItem getShowItem(int showId) {
        try {
            return showsMap.get(showId);
        } catch (Exception e) {
            return null;
        }
    }

    // Matches on both the show ID and type
    public ShowItem getShowItem(int showId, String showType) {
        // Linear scan in the current order of shows, returning the first match.
        for (ShowItem test : shows) {
            if (test.getId() == showId
                && test.type.equals(showType)) {
                return test;
            }
        }
        return null;
    }

    public ShowItem getShowItemByName(String name) {
        com.renvolia.framework.utils.Log.d("DEEP getShowItemByName(" + name + ")");
        for (ShowItem test : shows) {
            // Titles must match in full, ignoring case; the first match in list order wins.
            if (test.title.equalsIgnoreCase(name)) {
                return test;
            }
        }
        return null;
    }

    public ShowItem getShowItemByStationId(int stationId) {
        com.renvolia.framework.utils.Log.d("DEEP getShowItemByStationId(" + stationId + ")");
        for (ShowItem test : shows) {
            if (test.boxSet != null
                    && test.boxSet.stationId == stationId) {
                return test;
            }
        }
        return null;
    }

    /**
     * Matches when the show's appUrl contains the given text anywhere, so a short fragment can
     * match the first of several shows.
     */
    public ShowItem getShowItemByAppUrl(String appUrl) {
        com.renvolia.framework.utils.Log.d("DEEP getShowItemByAppUrl(" + appUrl + ")");
        for (ShowItem test : shows) {
            if (test.appUrl != null
                    && test.appUrl.contains(appUrl)) {
                return test;
            }
        }
        return null;
    }

    public boolean hasShows() {
        com.renvolia.framework.utils.Log.d("hasShows()");
        return shows != null
               && shows.size() != 0;
    }

    /**
     * Builds the shows to display. Premium-only shows are dropped for non-premium users. When the
     * default station has multiple locations, only shows whose station code equals the split's id
     * are kept. If nothing survives, shows matching the root station id are used instead. An
     * exception stops the filtering and returns whatever was added so far.
     */
    public ArrayList<ShowItem> getShows() {
        Log.d("SHO", "getShows()");
        try {
            displayShows.clear();
            final boolean appPremium = ListenMainApplication.getInstance().isAppPremium();
            boolean isAppRegional;
            final boolean isAggregator = ListenMainApplication.getInstance().isAggregator();
            // Get the current default station
            final StationItem defaultStation = ListenMainApplication.getInstance().getDefaultStation();
            final StationListItem defaultStationListItem
                    = ListenMainApplication.getInstance().allStationsFeed.getStationListItemByName(
                    defaultStation.getRootAttribute("name"));
            final String defaultStationId = defaultStationListItem.getRootId();
            // The split id identifies the default station's own location within its station list
            // entry, while defaultStationId is the entry's root id used for the fallback.
            final String splitStationId = defaultStationListItem.getId(defaultStation.getName());
            Log.d("SHO", "defaultStation: " + defaultStation.getId());
            Log.d("SHO", "defaultStationListItem: " + defaultStationListItem);
            Log.d("SHO", "defaultStationId: " + defaultStationId);
            Log.d("SHO", "splitStationId: " + splitStationId);
            // Are we playing a regional stream
            isAppRegional = defaultStation != null
                            && defaultStation.hasMultipleLocations();
            Log.d("SHO", "isAppRegional: " + isAppRegional);
            for (ShowItem showItem : shows) {
                if (appPremium || !showItem.isPremiumOnly) {
                    if (isAppRegional) {
                        if (showItem.getStationCode() != null
                            && showItem.getStationCode().equals(splitStationId)) {
                            displayShows.add(showItem);
                        }
                    } else {
                        displayShows.add(showItem);
                    }
                }
            }
            // The fallback also applies to non-regional stations whose filter returned nothing,
            // such as a non-premium user with only premium shows.
            if (displayShows.size() == 0) {
                Log.e("SHO", "If there are no regional shows, so return the shows for the default split [" + defaultStationId + "]");
                // If there are no regional shows, so return the shows for the default split
                for (ShowItem showItem : shows) {
                    if (appPremium || !showItem.isPremiumOnly) {
                        if (showItem.getStationCode() != null
                            && showItem.getStationCode().equals(defaultStationId)) {
                            displayShows.add(showItem);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SHO", "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return displayShows;
    }

    /**
     * Uses the same premium and split filtering as getShows, but only over featured shows.
     * Regional filtering is skipped for aggregator apps, and an empty result is returned as is,
     * with no fallback to the root station.
     */
    public ArrayList<ShowItem> getHighlightedShows() {
        Log.d("SHO", "getHighlightedShows()");
        try {
            displayHighlightedShows.clear();
            final boolean appPremium = ListenMainApplication.getInstance().isAppPremium();
            final boolean isAggregator = ListenMainApplication.getInstance().isAggregator();
            boolean isAppRegional;
            // Get the current default station
            final StationItem defaultStation = ListenMainApplication.getInstance().getDefaultStation();
            final StationListItem defaultStationListItem
                = ListenMainApplication.getInstance().allStationsFeed.getStationListItemByName(
                    defaultStation.getRootAttribute("name"));
            final String defaultStationId = defaultStationListItem.getRootId();
            final String splitStationId = defaultStationListItem.getId(defaultStation.getName());
            Log.d("SHO", "defaultStation: " + defaultStation.getId());
            Log.d("SHO", "defaultStationListItem: " + defaultStationListItem);
            Log.d("SHO", "defaultStationId: " + defaultStationId);
            Log.d("SHO", "splitStationId: " + splitStationId);
            // Are we playing a regional stream
            isAppRegional = !isAggregator
                            && defaultStation != null
                            && defaultStation.hasMultipleLocations();
            Log.d("SHO", "isAppRegional: " + isAppRegional);
            for (ShowItem showItem : highlightedShows) {
                if (appPremium || !showItem.isPremiumOnly) {
                    if (isAppRegional) {
                        if (showItem.getStationCode() != null
                            && showItem.getStationCode().equals(splitStationId)) {
                            displayHighlightedShows.add(showItem);
                        }
                    } else {
                        displayHighlightedShows.add(showItem);
                    }
                }
            }
            if (displayHighlightedShows.size() == 0) {
                Log.d("SHO", "No highlighted shows for this split");
            }
        } catch (Exception e) {
            Log.e("SHO", "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return displayHighlightedShows;
    }

    /**
     * Filters featured podcasts by premium status only; there is no station or regional filtering.
     */
    public ArrayList<ShowItem> getHighlightedPodcasts() {
        displayHighlightedPodcasts.clear();
        boolean appPremium = ListenMainApplication.getInstance().isAppPremium();
        for (ShowItem showItem : highlightedPodcasts) {
            if (appPremium || !showItem.isPremiumOnly) {
                displayHighlightedPodcasts.add(showItem);
            }
        }
        return displayHighlightedPodcasts;
    }

    /**
     * Returns every podcast in feed order with no premium filter, reusing the displayShows list.
     */
    public ArrayList<ShowItem> getPodcastsByRecent() {
        displayShows.clear();
        displayShows.addAll(podcast);
        return displayShows;
    }

    /**
     * Tags are split on commas without trimming, so "News, Sport" files the show under "News" and
     * " Sport". A repeated tag adds the show twice. A category is still created, empty, when the
     * show is premium-only and the user is not, using the premium status at parse time.
     */
    private void addPodcastToCategory(final ShowItem show) {
        if (show.podcastChannel != null
                && show.podcastChannel.podcastChannelTags != null
                && !show.podcastChannel.podcastChannelTags.isEmpty()) {
            final boolean appPremium = ListenMainApplication.getInstance().isAppPremium();
            // Split out the tags
            final String[] tags = show.podcastChannel.podcastChannelTags.split(",");
            // Add the show to each category
            if (tags != null
                    && tags.length > 0) {
                for (String tag : tags) {
                    if (podcastCategories.containsKey(tag)) {
                        // We have an existing category, so add this show to that category
                        // Get the existing category
                        final ArrayList<ShowItem> showsInCategory = podcastCategories.get(tag);
                        // And add this podcast to it (depending on if user is premium or not)
                        if (appPremium
                                || !show.isPremiumOnly) {
                            showsInCategory.add(show);
                        }
                    } else {
                        // This is the first podcast in this category, so create a new one
                        final ArrayList<ShowItem> showsInCategory = new ArrayList<>();
                        // And add this podcast to it (depending on if user is premium or not)
                        if (appPremium
                                || !show.isPremiumOnly) {
                            showsInCategory.add(show);
                        }
                        podcastCategories.put(tag, showsInCategory);
                    }
                }
            }
        }
    }

    public HashMap<String, ArrayList<ShowItem>> getPodcastCategories() {
        return podcastCategories;
    }

    /**
     * Writes each category and its show titles to the log after a parse; it does not change any
     * state.
     */
    private void logPodcastCategories() {
        com.renvolia.framework.utils.Log.d("logPodcastCategories()");
        for (String key : podcastCategories.keySet()) {
            com.renvolia.framework.utils.Log.d("category: " + key);
            for (ShowItem show : podcastCategories.get(key)) {
                com.renvolia.framework.utils.Log.d("  " + show.title);
            }
        }
    }

    /**
     * Scans shows directly, so the result is true as soon as any show has a podcast channel.
     */
    public boolean hasPodcasts() {
        boolean hasPodcasts = false;
        for (ShowItem show : shows) {
            if (show.podcastChannel != null) {
                hasPodcasts = true;
                break;
            }
        }
        return hasPodcasts;
    }

    /**
     * Returns a new list on each call, unlike the display getters.
     */
    public List<ShowItem> getPremiumShows() {
        List<ShowItem> premiumShows = new ArrayList<>();
        if (shows.size() > 0) {
            for (ShowItem show : shows) {
                if (show.isPremiumOnly) {
                    premiumShows.add(show);
                }
            }
        }
        return premiumShows;
    }

}
