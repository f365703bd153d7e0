package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the episodes (audibles) of one or more shows, a page at a time:
 * {"data": [audible...], "meta": {"page": {"current": 1, "total_pages": 3}}}. Page 1 replaces
 * the list, later pages add to it. Observers get the list, or the exception when the answer
 * cannot be read.
 */
public class AudiblesFeed extends Feed {

    static class AudiblesPage {
        List<AudibleItem> data;
        Meta meta;
    }

    static class Meta {
        Page page;
    }

    static class Page {
        int current = 1;
        int total_pages = 1;
    }

    public List<AudibleItem> allAudibles = new ArrayList<>();
    public boolean loaded = false;

    private ShowItem show;
    private int currentPage = 0;
    private int totalPages = 0;

    public void setShow(ShowItem show) {
        this.show = show;
    }

    @Override
    public void parseData(InputStream is) {
        Object result;
        try {
            AudiblesPage page = new Gson().fromJson(new InputStreamReader(is, "UTF-8"), AudiblesPage.class);
            if (page == null || page.data == null) throw new JsonParseException("no audibles");
            int current = page.meta != null && page.meta.page != null ? page.meta.page.current : 1;
            synchronized (this) {
                ArrayList<AudibleItem> audibles = new ArrayList<>(current > 1 ? allAudibles : Collections.<AudibleItem>emptyList());
                audibles.addAll(page.data);
                allAudibles = audibles;
                currentPage = current;
                totalPages = page.meta != null && page.meta.page != null ? page.meta.page.total_pages : 1;
                loaded = true;
            }
            result = allAudibles;
        } catch (Exception e) {
            result = e;
        }
        setChanged();
        notifyObservers(result);
    }

    public synchronized void clear() {
        allAudibles = new ArrayList<>();
        loaded = false;
        currentPage = 0;
        totalPages = 0;
    }

    /**
     * Drops the episodes that have expired since they were loaded.
     */
    public synchronized void updateAllAudibles() {
        ArrayList<AudibleItem> audibles = new ArrayList<>();
        for (AudibleItem item : allAudibles) {
            if (!item.isExpired()) audibles.add(item);
        }
        allAudibles = audibles;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean hasAudibles() {
        return !allAudibles.isEmpty();
    }

    public ArrayList<AudibleItem> getAllAudibles() {
        return new ArrayList<>(allAudibles);
    }

    public AudibleItem getAudibleById(String id) {
        for (AudibleItem item : allAudibles) {
            if (item.id != null && item.id.equals(id)) return item;
        }
        return null;
    }

    public boolean hasNextPage() {
        return currentPage < totalPages;
    }

    public int getNextPage() {
        return currentPage + 1;
    }

    /**
     * The seasons of the podcast's episodes, in order.
     */
    public ArrayList<Integer> getSeasonNumbers() {
        ArrayList<Integer> seasons = new ArrayList<>();
        for (AudibleItem item : allAudibles) {
            if (item.podcastEpisode != null && item.podcastEpisode.podcastSeasonNumber > 0
                    && !seasons.contains(item.podcastEpisode.podcastSeasonNumber)) {
                seasons.add(item.podcastEpisode.podcastSeasonNumber);
            }
        }
        Collections.sort(seasons);
        return seasons;
    }

    public boolean hasMultipleSeasons() {
        return getSeasonNumbers().size() > 1;
    }

    /**
     * A serial podcast starts at its first season, any other show at its latest; 0 when there
     * are no seasons.
     */
    public int getDefaultSeason() {
        ArrayList<Integer> seasons = getSeasonNumbers();
        if (seasons.isEmpty()) return 0;
        return show != null && show.isSerialPodcast() ? seasons.get(0) : seasons.get(seasons.size() - 1);
    }

    /**
     * The episodes of a season (all episodes for season 0), teasers left out.
     */
    public ArrayList<AudibleItem> getAudiblesBySeason(int season) {
        ArrayList<AudibleItem> audibles = new ArrayList<>();
        for (AudibleItem item : allAudibles) {
            if (item.isTeaser()) continue;
            if (season == 0 || (item.podcastEpisode != null && item.podcastEpisode.podcastSeasonNumber == season)) {
                audibles.add(item);
            }
        }
        return audibles;
    }

    public ArrayList<AudibleItem> getAudiblesTeasers() {
        ArrayList<AudibleItem> teasers = new ArrayList<>();
        for (AudibleItem item : allAudibles) {
            if (item.isTeaser()) teasers.add(item);
        }
        return teasers;
    }
}
