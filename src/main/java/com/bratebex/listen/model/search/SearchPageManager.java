/*
 * Runs one text query against up to five remote result feeds (stations, podcasts, podcast
 * episodes, shows and show episodes) and turns their raw results into rows for a search page.
 * search points each feed at a new query URL, registers this manager on it and starts it; each
 * feed notification is passed straight on to this manager's own observers, who then pull fresh
 * rows through the getters. The getters resolve result ids against catalogs held by the
 * application instance and drop results with no match. The item builders wrap those rows with
 * dividers, titles and load-more buttons, and clear stops and empties every feed, then notifies
 * observers once.
 */
package com.bratebex.listen.model.search;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.APIManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SearchPageManager extends Observable implements Observer{

    private static final String TAG = SearchPageManager.class.getSimpleName();
    /**
     * Cap used only by getAllItems: each kind of row shows at most this many entries there, and
     * going over it adds a load-more button for the section.
     */
    private static final int MAX_ALL_RESULTS = 10;

    private static SearchPageManager instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static SearchPageManager getInstance() {
        if(instance == null) {
            instance = new SearchPageManager();
        }
        return instance;
    }

    private boolean enabled = false;
    private boolean enabledShows = false;

    /**
     * Only the exact string "true" turns a flag on, so null, "TRUE" or "yes" all leave it false;
     * enabledShows decides whether search starts the two show feeds.
     */
    public void setEnabled(String enabled, String enabledShows){
        Log.d(TAG, "setEnabled(" + enabled + ")");
        this.enabled = (enabled != null && enabled.equals("true"));
        this.enabledShows = (enabledShows != null && enabledShows.equals("true"));
    }

    public boolean isEnabled(){
        return enabled;
    }

    public boolean isEnabledShows(){
        return enabledShows;
    }

    /**
     * Holds the text of the last search call; clear resets it to the empty string.
     */
    private String latestQuery = "";

    private SearchFeed stationsFeed = new SearchFeed();
    private SearchFeed podcastsFeed = new SearchFeed();
    private SearchFeed podcastsEpisodesFeed = new SearchFeed();
    private SearchFeed showsFeed = new SearchFeed();
    private SearchFeed showsEpisodesFeed = new SearchFeed();

    /**
     * Read once, when the manager is constructed; the getters resolve result ids through its
     * allStationsFeed and showsFeed catalogs.
     */
    private ListenMainApplication app = ListenMainApplication.getInstance();

    /**
     * Each feed is stopped before its URL is swapped and is then restarted for the new query.
     * Removing this manager as an observer before adding it again keeps it registered once per
     * feed, however often search runs.
     */
    public void search(String query){
        Log.d(TAG, "search(" + query + ")");

        latestQuery = query;

        stationsFeed.stopFeed();
        stationsFeed.setUrl(APIManager.getSearchStationsUrl(query));
        Log.d(TAG, "stationsFeed: " + APIManager.getSearchStationsUrl(query));
        stationsFeed.setMaxLoadErrors(1);
        stationsFeed.setUpdateInterval(-1);
        stationsFeed.deleteObserver(this);
        stationsFeed.addObserver(this);
        stationsFeed.startFeed();

        podcastsFeed.stopFeed();
        podcastsFeed.setUrl(APIManager.getSearchPodcastsUrl(query));
        Log.d(TAG, "podcastsFeed: " + APIManager.getSearchPodcastsUrl(query));
        podcastsFeed.setMaxLoadErrors(1);
        podcastsFeed.setUpdateInterval(-1);
        podcastsFeed.deleteObserver(this);
        podcastsFeed.addObserver(this);
        podcastsFeed.startFeed();

        podcastsEpisodesFeed.stopFeed();
        podcastsEpisodesFeed.setUrl(APIManager.getSearchPodcastsEpisodesUrl(query));
        Log.d(TAG, "podcastsEpisodesFeed: " + APIManager.getSearchPodcastsEpisodesUrl(query));
        podcastsEpisodesFeed.setMaxLoadErrors(1);
        podcastsEpisodesFeed.setUpdateInterval(-1);
        podcastsEpisodesFeed.deleteObserver(this);
        podcastsEpisodesFeed.addObserver(this);
        podcastsEpisodesFeed.startFeed();

		// When the shows flag is off, the two show feeds are not touched, so getShows and
		// getShowsEpisodes reflect whatever those feeds last held.
		if(isEnabledShows()) {
			showsFeed.stopFeed();
			showsFeed.setUrl(APIManager.getSearchShowsUrl(query));
			Log.d(TAG, "showsFeed: " + APIManager.getSearchShowsUrl(query));
			showsFeed.setMaxLoadErrors(1);
			showsFeed.setUpdateInterval(-1);
			showsFeed.deleteObserver(this);
			showsFeed.addObserver(this);
			showsFeed.startFeed();

			showsEpisodesFeed.stopFeed();
			showsEpisodesFeed.setUrl(APIManager.getSearchShowsEpisodesUrl(query));
			Log.d(TAG, "showsEpisodesFeed: " + APIManager.getSearchShowsEpisodesUrl(query));
			showsEpisodesFeed.setMaxLoadErrors(1);
			showsEpisodesFeed.setUpdateInterval(-1);
			showsEpisodesFeed.deleteObserver(this);
			showsEpisodesFeed.addObserver(this);
			showsEpisodesFeed.startFeed();
		}
    }

    /**
     * Unlike search, this resets all five feeds whatever the shows flag says. Detaching this
     * manager first means later feed changes no longer reach it until the next search registers it
     * again, and observers get a single notification at the end.
     */
    public void clear(){
        Log.d(TAG, "clear()");
        latestQuery = "";
        stationsFeed.stopFeed();
        stationsFeed.deleteObserver(this);
        stationsFeed.clear();
        podcastsFeed.stopFeed();
        podcastsFeed.deleteObserver(this);
        podcastsFeed.clear();
        podcastsEpisodesFeed.stopFeed();
        podcastsEpisodesFeed.deleteObserver(this);
        podcastsEpisodesFeed.clear();
        showsFeed.stopFeed();
        showsFeed.deleteObserver(this);
        showsFeed.clear();
        showsEpisodesFeed.stopFeed();
        showsEpisodesFeed.deleteObserver(this);
        showsEpisodesFeed.clear();
        setChanged();
        notifyObservers();
    }

    public String getLatestQuery() {
        return latestQuery;
    }

    /**
     * Keeps the feed's result order. Each entityId is parsed as an int, so a non-numeric id throws
     * NumberFormatException and no list is returned; ids missing from the station catalog are
     * skipped.
     */
    public List<PageItem> getStations(){
        List<PageItem> list = new ArrayList<>();

        List<SearchFeed.SearchResult> results = stationsFeed.getResults();

        for(SearchFeed.SearchResult result : results){
            StationListItem s = app.allStationsFeed.getStationListItem(Integer.parseInt(result.entityId));
            if(s != null){
                list.add(new PageItem(PageItemType.STATION, s));
            }
        }

        return list;
    }

    /**
     * Podcast results are looked up in the same show catalog that getShows uses and become SHOW
     * rows.
     */
    public List<PageItem> getPodcasts(){
        List<PageItem> list = new ArrayList<>();

        List<SearchFeed.SearchResult> results = podcastsFeed.getResults();

        for(SearchFeed.SearchResult result : results){
            ShowItem s = app.showsFeed.getShowItem(Integer.parseInt(result.entityId));
            if(s != null){
                list.add(new PageItem(PageItemType.SHOW, s));
            }
        }

        return list;
    }

    /**
     * A result is dropped if it has no resource or if its show id is not in the catalog. The show
     * title is written into the result's own AudibleItem before conversion, so the item stored in
     * the feed changes too. If the converted item has no station code, it takes the first of the
     * result's station codes: codes [X, Y] give X, and an empty list leaves it null.
     */
    public List<PageItem> getPodcastsEpisodes(){
        List<PageItem> list = new ArrayList<>();

        List<SearchFeed.SearchResult> results = podcastsEpisodesFeed.getResults();

        for(SearchFeed.SearchResult result : results){
            if(result.resource != null){
                AudibleItem a = result.resource;
                ShowItem s = app.showsFeed.getShowItem(a.getShowId());
                if(s != null){
                    a.show = s.title;

                    AudibleOnDemandItem ai = a.toAudibleOnDemandItem();

                    if(ai.stationCode == null && result.stationCodes.size() > 0){
                        ai.stationCode = result.stationCodes.get(0);
                    }

                    list.add(new PageItem(PageItemType.AUDIBLE, ai));
                }
            }
        }

        return list;
    }

    /**
     * Same lookup as getPodcasts, but fed from the shows feed.
     */
    public List<PageItem> getShows(){
        List<PageItem> list = new ArrayList<>();

        List<SearchFeed.SearchResult> results = showsFeed.getResults();

        for(SearchFeed.SearchResult result : results){
            ShowItem s = app.showsFeed.getShowItem(Integer.parseInt(result.entityId));
            if(s != null){
                list.add(new PageItem(PageItemType.SHOW, s));
            }
        }

        return list;
    }

    /**
     * Same filtering, title copy and station-code fallback as getPodcastsEpisodes, applied to the
     * show-episodes feed.
     */
    public List<PageItem> getShowsEpisodes(){
        List<PageItem> list = new ArrayList<>();

        List<SearchFeed.SearchResult> results = showsEpisodesFeed.getResults();

        for(SearchFeed.SearchResult result : results){
            if(result.resource != null){
                AudibleItem a = result.resource;
                ShowItem s = app.showsFeed.getShowItem(a.getShowId());
                if(s != null){
                    a.show = s.title;

                    AudibleOnDemandItem ai = a.toAudibleOnDemandItem();

                    if(ai.stationCode == null && result.stationCodes.size() > 0){
                        ai.stationCode = result.stationCodes.get(0);
                    }

                    list.add(new PageItem(PageItemType.AUDIBLE, ai));
                }
            }
        }
        return list;
    }

    /**
     * When every source is empty, the result is an empty list with no dividers. Example: 12
     * stations, 3 podcasts and nothing else give DIVIDER, stations TITLE, 10 stations, a STATIONS
     * load-more button, podcasts TITLE, 3 podcasts and DIVIDER, which is 18 rows.
     */
    public List<PageItem> getAllItems(){
        List<PageItem> list = new ArrayList<>();

        List<PageItem> stations = getStations();
        List<PageItem> pods = getPodcasts();
        List<PageItem> podsEpisodes = getPodcastsEpisodes();
        List<PageItem> shows = getShows();
        List<PageItem> showsEpisodes = getShowsEpisodes();

        if(!stations.isEmpty() || !pods.isEmpty() || !podsEpisodes.isEmpty() || !shows.isEmpty() || !showsEpisodes.isEmpty()){
            list.add(new PageItem(PageItemType.DIVIDER));

            // Stations
            if(!stations.isEmpty()){
                PageItem title = new PageItem(PageItemType.TITLE, app.getLanguageString("search_stations"));
                list.add(title);

                if(stations.size() > MAX_ALL_RESULTS){
                    list.addAll(stations.subList(0, MAX_ALL_RESULTS));
                    list.add(new PageItem(PageItemType.LOAD_MORE_BUTTON, app.getLanguageString("search_more_results"), SearchType.STATIONS));
                }else{
                    list.addAll(stations);
                }
            }

            // Podcasts
            if(!pods.isEmpty() || !podsEpisodes.isEmpty()){
                // The section title appears when either podcasts or episodes exist. With no
                // podcasts but some episodes, the podcasts title and the episodes title therefore
                // sit back to back.
                PageItem title = new PageItem(PageItemType.TITLE, app.getLanguageString("search_podcasts"));
                list.add(title);

                if(pods.size() > MAX_ALL_RESULTS){
                    list.addAll(pods.subList(0, MAX_ALL_RESULTS));
                }else{
                    list.addAll(pods);
                }

                if(podsEpisodes.size() > 0){
                    title = new PageItem(PageItemType.TITLE, app.getLanguageString("search_podcast_episodes"));
                    list.add(title);
                }

                if(podsEpisodes.size() > MAX_ALL_RESULTS){
                    list.addAll(podsEpisodes.subList(0, MAX_ALL_RESULTS));
                }else{
                    list.addAll(podsEpisodes);
                }

                // One load-more button serves both podcasts and episodes and is placed after both
                // lists whenever either one went over the cap.
                if(pods.size() > MAX_ALL_RESULTS || podsEpisodes.size() > MAX_ALL_RESULTS){
                    list.add(new PageItem(PageItemType.LOAD_MORE_BUTTON, app.getLanguageString("search_more_results"), SearchType.PODCASTS));
                }
            }

			// Shows
            if(!shows.isEmpty() || !showsEpisodes.isEmpty()){
                // Built the same way as the podcasts section: a section title, capped shows, an
                // optional episodes title, capped episodes, then one SHOWS load-more button if
                // either list went over the cap.
                PageItem title = new PageItem(PageItemType.TITLE, app.getLanguageString("search_shows"));
                list.add(title);

                if(shows.size() > MAX_ALL_RESULTS){
                    list.addAll(shows.subList(0, MAX_ALL_RESULTS));
                }else{
                    list.addAll(shows);
                }

				if(showsEpisodes.size() > 0){
                    title = new PageItem(PageItemType.TITLE, app.getLanguageString("search_show_episodes"));
                    list.add(title);
                }

                if(showsEpisodes.size() > MAX_ALL_RESULTS){
                    list.addAll(showsEpisodes.subList(0, MAX_ALL_RESULTS));
                }else{
                    list.addAll(showsEpisodes);
                }

                if(shows.size() > MAX_ALL_RESULTS || showsEpisodes.size() > MAX_ALL_RESULTS){
                    list.add(new PageItem(PageItemType.LOAD_MORE_BUTTON, app.getLanguageString("search_more_results"), SearchType.SHOWS));
                }
            }

            list.add(new PageItem(PageItemType.DIVIDER));
        }

        return list;
    }

    /**
     * Returns every station without the cap and wrapped in dividers; no results give an empty
     * list.
     */
    public List<PageItem> getStationsItems() {
        List<PageItem> list = new ArrayList<>();

        List<PageItem> stations = getStations();

        if(!stations.isEmpty()){
            list.add(new PageItem(PageItemType.DIVIDER));
            list.addAll(stations);
            list.add(new PageItem(PageItemType.DIVIDER));
        }

        return list;
    }

    /**
     * Neither list is capped here, and the podcasts get no section title of their own; only the
     * episodes get the generic "search_episodes" title, so the two groups can be told apart.
     */
    public List<PageItem> getPodcastsItems() {
        List<PageItem> list = new ArrayList<>();

        List<PageItem> pods = getPodcasts();
        List<PageItem> podsEpisodes = getPodcastsEpisodes();

        if(!pods.isEmpty() || !podsEpisodes.isEmpty()){
            list.add(new PageItem(PageItemType.DIVIDER));
            if(!pods.isEmpty()){
                list.addAll(pods);
            }
            if(!podsEpisodes.isEmpty()){
                PageItem title = new PageItem(PageItemType.TITLE, app.getLanguageString("search_episodes"));
                list.add(title);
                list.addAll(podsEpisodes);
            }
            list.add(new PageItem(PageItemType.DIVIDER));
        }

        return list;
    }
	
	/**
	 * Mirrors getPodcastsItems for the two show feeds.
	 */
	public List<PageItem> getShowsItems() {
        List<PageItem> list = new ArrayList<>();

        List<PageItem> shows = getShows();
        List<PageItem> showsEpisodes = getShowsEpisodes();

        if(!shows.isEmpty() || !showsEpisodes.isEmpty()){
            list.add(new PageItem(PageItemType.DIVIDER));
            if(!shows.isEmpty()){
                list.addAll(shows);
            }
            if(showsEpisodes != null && showsEpisodes.size() > 0){
				PageItem title = new PageItem(PageItemType.TITLE, app.getLanguageString("search_episodes"));
				list.add(title);
				list.addAll(showsEpisodes);
            }
            list.add(new PageItem(PageItemType.DIVIDER));
        }

        return list;
    }

    /**
     * Any feed update produces one notification here, whichever feed sent it and whatever its
     * data. Observers are expected to rebuild from the getters, which read all five feeds each
     * time.
     */
    @Override
    public void update(Observable observable, Object data) {
        setChanged();
        notifyObservers();
    }
}
