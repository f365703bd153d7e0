/*
 * Exposes the app's live stations, station regions, show episodes and bookmarks to an Android Auto
 * media browser as a browsable and playable tree, on top of a base framework service that calls
 * the overridden hooks here. Start-up goes through the app singleton: onAppInitialised starts the
 * init, shows, all-stations and subscription feeds, and update() records each load until
 * checkAppInitialised sees the init, shows and stations flags all set. While building browse
 * lists, getChildren fills per-category metadata maps keyed "id|type". playFromMediaId later picks
 * one of those maps by the category in the played media id and turns it into the session queue.
 * playRequestFromQueue then resolves the chosen id back into a station or on-demand item and plays
 * it. Show episodes load lazily: the first browse of a show starts its feed and reports a pending
 * result, which is completed when that feed notifies update().
 */
package com.bratebex.listen.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import com.bratebex.listen.androidautoutils.BauerMetaDataHelper;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListFeed;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.androidauto.AimAndroidAutoService;
import com.renvolia.framework.androidauto.MediaIDHelper;
import com.renvolia.framework.androidauto.MetaDataHelper;
import com.renvolia.framework.androidauto.QueueHelper;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;

/**
 * The first type argument is the live item type and the second the on-demand item type used by the
 * base service's play hooks. Implementing the app's initialised-listener lets initialiseApp pass
 * this service to initApp, so onAppInitialised can start the remaining feeds.
 */
public class BauerAndroidAutoService extends AimAndroidAutoService<StationItem, OnDemandItem> implements ListenMainApplication.AppInitialisedListener {

    private static final String TAG = "AA";
    /**
     * Either the app's own all-stations feed, copied in onCreate when the app is already
     * initialised, or this service's instance started by startAllStationsFeed. update() matches it
     * by identity, so only notifications from the instance held here count as the stations load.
     */
    private StationListFeed allStationsFeed = new StationListFeed();
    /**
     * Holds one episodes feed per show, keyed by ShowItem.id. Feeds are created on first request
     * in startAudiblesFeed and reused after that; nothing here removes them. getAudibles,
     * haveLoadedAudibles and getAudibleItemById all read this map.
     */
    private final HashMap<String, AudiblesFeed> audiblesFeeds = new LinkedHashMap<>();
    private ListenMainApplication listenApp;
    /**
     * Limits the route analytics event to the first root browse of each service instance.
     */
    private boolean routeAnalyticsSent = false;
    /**
     * Checked against PlaybackStateCompat constants; playFromMediaId turns a paused value into
     * stopped before starting a new item.
     */
    private int mState;
    /**
     * Only one of the two image URLs is set at a time: a live play request clears the on-demand
     * URL and an episode play request clears the live one, so the base class reads the image that
     * matches what is playing.
     */
    private String nowPlayingLiveImageUrl;
    private String nowPlayingOnDemandImageUrl;

    /**
     * Root of every analytics page path, for example "android auto/home/shows" once joined with
     * File.separator, which is "/" on Android.
     */
    private static final String ANALYTIC_PATH_PREFIX = "android auto";

    // All station media items
    private HashMap<String, MediaMetadataCompat> allStationMediaItems;
    // Top level station converted items
    private HashMap<String, MediaMetadataCompat> topLevelStationMediaItems;
    // Audibles media items
    private HashMap<String, MediaMetadataCompat> audiblesMediaItems;
    // Last played station converted items
    private HashMap<String, MediaMetadataCompat> lastPlayedStationMediaItem;
    // Last played on demand converted items
    private HashMap<String, MediaMetadataCompat> lastPlayedODMediaItem;
    // Listen later media items
    private HashMap<String, MediaMetadataCompat> listenLaterMediaItems;
    // Location media items
    private HashMap<String, MediaMetadataCompat> locationMediaItems;

    /**
     * Field initialisers, including the three load flags declared near update(), run at
     * construction before onCreate. That is why the flags set to true here survive, and
     * checkAppInitialised does not wait for feeds that have already loaded.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        super.onCreate();

        // Nearly every hook below returns early or returns empty results while this is null, so it
        // must be set before any browse or play call arrives.
        listenApp = ListenMainApplication.getInstance();

        // check if app already initialised
        if (listenApp.isAppInitialised()) {
            // if so copy feeds in
            allStationsFeed = listenApp.allStationsFeed;
            // and set booleans
            initLoaded = true;
            showsLoaded = true;
            stationsLoaded = true;
        }

    }

    /**
     * Registers for current-station, now-playing and bookmark changes so update() can refresh the
     * session metadata while a client is bound. Feeds that are still null at bind time are not
     * observed until the next bind. onUnbind removes the same observers.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        if (listenApp != null) {
            // add observers
            if (listenApp.currentStationFeed != null) {
                listenApp.currentStationFeed.addObserver(this);
            }
            if (listenApp.nowPlayingFeed != null) {
                listenApp.nowPlayingFeed.addObserver(this);
            }
            BookmarkManager.getInstance().addObserver(this);
        }

        return super.onBind(intent);
    }

    /**
     * Mirrors onBind and removes the same three observers before the base class unbinds, so feed
     * updates stop reaching this service once no client is bound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()");
        if (listenApp != null) {
            // remove observers
            if (listenApp.currentStationFeed != null) {
                listenApp.currentStationFeed.deleteObserver(this);
            }
            if (listenApp.nowPlayingFeed != null) {
                listenApp.nowPlayingFeed.deleteObserver(this);
            }
            BookmarkManager.getInstance().deleteObserver(this);
        }

        return super.onUnbind(intent);
    }

    /**
     * Copies the app's service classes, remote-control receiver, app id, intro activity and fonts
     * into the shared application object. It then sets the base class fields configUrl and
     * configResId. These assignments come before the super call so they are already in place when
     * the base implementation runs.
     */
    @Override
    protected void initialiseFramework() {
        Log.d(TAG, "initialiseFramework()");
        if (listenApp == null) {
            return;
        }
        // setup MainApplication stuff
        listenApp.setStreamingService(listenApp.getStreamingServiceClass());
        listenApp.setOnDemandService(listenApp.getOnDemandServiceClass());
        listenApp.setRemoteControl(listenApp.getStreamingIntentReceiverClass());
        listenApp.appId = listenApp.getAppId();
        listenApp.setIntroActivityClass(listenApp.getIntroActivityClass());
        listenApp.setupFonts();
        // setup remote config/resources
        configUrl = listenApp.getConfigUrl();
        configResId = listenApp.getConfigResourceId();
        // call init framework
        super.initialiseFramework();
    }

    /**
     * All three conditions must hold: the app exists, the app has flagged itself initialised, and
     * the init feed has been parsed. Any one missing makes the service report that it is not
     * ready.
     */
    @Override
    public boolean isAppInitialised() {
        return listenApp != null && listenApp.appInitialised && initFeedParsed();
    }

    /**
     * Dereferences listenApp without a check. It is only called after the null test in
     * isAppInitialised has short-circuited.
     */
    private boolean initFeedParsed() {
        return listenApp.initFeed != null && listenApp.initFeed.dataParsed;
    }

    /**
     * Passing this service to initApp registers it as the listener whose onAppInitialised callback
     * continues start-up.
     */
    @Override
    protected void initialiseApp() {
        Log.d(TAG, "initialiseApp()");
        // check listenApp
        if (listenApp == null) {
            return;
        }

        // init app
        listenApp.initApp(this);
    }

    /**
     * Starts the init, shows, all-stations and subscription feeds. The first three pass this
     * service as the observer, and their notifications arrive in update(), which sets the matching
     * load flag.
     */
    @Override
    public void onAppInitialised() {
        Log.d(TAG, "onAppInitialised()");
        if (listenApp == null) {
            return;
        }

        // now start other feeds init, shows and subscriptions
        listenApp.startInitFeed(this);
        listenApp.startAppShowsFeed(this);
        startAllStationsFeed();
        BookmarkManager.getInstance().startSubscriptionsFeed();

    }

    /**
     * Whatever title the caller supplies, the queue is always labelled "__LAST_PLAYED_STATION__".
     * playRequestFromQueue treats that label like the station queue and resolves entries through
     * getStationById.
     */
    @Override
    public void preLoadQueue(ArrayList mediaItems, String queueTitle) {
        Log.d(TAG, "preLoadQueue()");
        // check listenApp
        if (listenApp == null) {
            return;
        }

        super.preLoadQueue(mediaItems, "__LAST_PLAYED_STATION__");
    }

    /**
     * Returns the children of a browse node plus a flag that says whether the result will come
     * later. Exact ids are tested before the substring tests for "__REGIONS__" and "__SHOWS__",
     * because "__SHOWS__" alone would otherwise be parsed as a show id and split into only one
     * part. An unknown id gives an empty, non-pending result. mediaId must not be null, because
     * the contains calls dereference it.
     */
    @Override
    protected Pair<Boolean, List<MediaBrowserCompat.MediaItem>> getChildren(String mediaId) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // Becomes true only when a show's episodes have not loaded yet and their feed has just
        // been started.
        boolean pendingResult = false;

        // The root always offers Home and Stations once the app exists. Shows and Bookmarks are
        // added only when the user is logged in or login is switched off, and only when that
        // content exists.
        if ("__ROOT__".equals(mediaId)) {
            Log.d(TAG, "MEDIA_ID_ROOT");

            // Any exception while building the root is logged and swallowed, so the client still
            // gets whatever items were added before the failure.
            try {
                if (listenApp != null) {

                    // send route analytics
                    if (!routeAnalyticsSent) {
                        AnalyticsManager.getInstance().sendEvent("drawer", "routes", "Android Auto", 0L);
                        routeAnalyticsSent = true;
                    }

                    mediaItems.add(generateBrowsableMediaItem("__HOME__", listenApp.getLanguageString("main_navbar_home"), "/drawable/home_menu"));

                    // Aggregator mode differs only in the shows entry: it is gated on podcasts
                    // rather than on any shows, and it uses the podcasts header string as its
                    // title.
                    if (listenApp.isAggregator()) {

                        mediaItems.add(generateBrowsableMediaItem("__MORE_STATIONS__", listenApp.getLanguageString("main_navbar_stations"), "/drawable/shows_menu_alt"));

                        // if logged in or logged in not enabled
                        if (listenApp.isUserLoggedIn() || !listenApp.isUserLogInEnabled()) {
                            // show shows
                            if (hasPodcasts()) {
                                mediaItems.add(generateBrowsableMediaItem("__SHOWS__", listenApp.getLanguageString("podcasts_all_podcasts_header"), "/drawable/shows_menu"));
                            }
                            // and bookmarks
                            if (hasBookmarks()) {
                                mediaItems.add(generateBrowsableMediaItem("__BOOKMARKS__", listenApp.getLanguageString("my_list_bookmarks"), "/drawable/later_menu"));
                            }
                        }

                    } else {
                        mediaItems.add(generateBrowsableMediaItem("__MORE_STATIONS__", listenApp.getLanguageString("main_navbar_stations"), "/drawable/shows_menu_alt"));

                        // if logged in or logged in not enabled
                        if (listenApp.isUserLoggedIn() || !listenApp.isUserLogInEnabled()) {
                            // show shows
                            if (hasShows()) {
                                mediaItems.add(generateBrowsableMediaItem("__SHOWS__", listenApp.getLanguageString("main_navbar_shows"), "/drawable/shows_menu"));
                            }
                            // and bookmarks
                            if (hasBookmarks()) {
                                mediaItems.add(generateBrowsableMediaItem("__BOOKMARKS__", listenApp.getLanguageString("my_list_bookmarks"), "/drawable/later_menu"));
                            }
                        }

                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
            }
        } else if (mediaId.contains("__REGIONS__")) {
            Log.d(TAG, "MEDIA_ID_REGIONS");

            // getting regions for attribute
            if (listenApp != null && listenApp.initFeed != null) {

                // The bar is escaped because String.split takes a regular expression, in which an
                // unescaped "|" is alternation.
                String[] splitArray = mediaId.split("\\|");
                if (!Utils.isEmpty(splitArray) && splitArray.length == 2) {
                    mediaItems.addAll(getLocations(listenApp.initFeed.getRootStation(splitArray[1])));
                }
            }
        } else if ("__SHOWS__".equals(mediaId)) {
            Log.d(TAG, "MEDIA_ID_SHOWS");

            // getting shows
            mediaItems.addAll(getShowItems());
        } else if (mediaId.contains("__SHOWS__")) {
            Log.d(TAG, mediaId);

            String[] splitArray = mediaId.split("\\|");
            if (!Utils.isEmpty(splitArray) && splitArray.length == 2) {

                // getting show
                ShowItem item = getShowByName(splitArray[1]);
                if (item != null) {
                    // if audibles not loaded
                    if (!haveLoadedAudibles(item)) {
                        // start audibles fetch, result follows when the feed has loaded
                        startAudiblesFeed(item);
                        pendingResult = true;
                    } else {
                        // have loaded audibles
                        mediaItems.addAll(getAudibles(item));
                    }
                } else {
                    mediaItems.addAll(new ArrayList<MediaBrowserCompat.MediaItem>());
                }
            }
        } else if ("__HOME__".equals(mediaId)) {
            Log.d(TAG, "MEDIA_ID_HOME");

            // getting home
            mediaItems.addAll(getHome());
        } else if ("__BOOKMARKS__".equals(mediaId)) {
            Log.d(TAG, "MEDIA_ID_BOOKMARKS");

            // getting Listen Later
            mediaItems.addAll(getBookmarks());
        } else if ("__MORE_STATIONS__".equals(mediaId)) {
            Log.d(TAG, "MEDIA_ID_MORE_STATIONS");

            // get stations
            mediaItems.addAll(getMoreStations());
        }

        Log.d(TAG, "pendingResult: " + pendingResult);
        Log.d(TAG, "mediaItems: " + mediaItems);

        return new Pair<>(pendingResult, mediaItems);
    }



    // check if we have shows
    private boolean hasShows() {
        if (listenApp == null) {
            return false;
        }

        return !Utils.isEmpty(listenApp.showsFeed.shows);
    }

    // check if we have podcasts
    private boolean hasPodcasts() {
        if (listenApp == null) {
            return false;
        }

        return listenApp.showsFeed.hasPodcasts();
    }

    // gets audible by id or null if doesnt have it
    private AudibleItem getAudibleItemById(String id) {
        if (listenApp == null || Utils.isEmpty(id)) {
            return null;
        }

        // make sure the audible id contains the show id
        String[] splitArray = id.split("&");
        if (!Utils.isEmpty(splitArray) && splitArray.length == 2) {
            String AudibleItemId = splitArray[0];
            String showId = splitArray[1];

            // get audibles for the show by audibles id
            AudiblesFeed feed = audiblesFeeds.get(showId);
            if (feed != null) {

                // find the audible in the feed
                return feed.getAudibleById(AudibleItemId);
            }
        }

        return null;
    }

    // gets the station for the id
    private StationItem getStationById(String id) {
        if (listenApp == null || listenApp.initFeed == null) {
            return null;
        }

        // get station item by station id
        return listenApp.initFeed.getStation(id);
    }

    // gets list of audibles or empty list
    private List<MediaBrowserCompat.MediaItem> getAudibles(ShowItem item) {
        List<MediaBrowserCompat.MediaItem> mediaItems;

        if (item == null || item.id == null) {
            return new ArrayList<>();
        }

        // if we have already parsed and stored this audibles feed
        AudiblesFeed feed = audiblesFeeds.get(item.id);
        if (feed != null && !Utils.isEmpty(feed.allAudibles)) {

            // loop through audibles info and build list of MediaItems
            mediaItems = new ArrayList<>();

            // create map
            List<AudibleItem> audibles = feed.allAudibles;
            audiblesMediaItems = new LinkedHashMap<>();

            for (AudibleItem audible : audibles) {

                // add audible to map
                MediaMetadataCompat mediaMetadata = BauerMetaDataHelper.createMediaMetaData(audible, item);

                if (listenApp.isUserPremium() || !audible.isPremiumOnly) {
                    // The key "<audible id>&<show id>|<type>" must match what playFromMediaId
                    // rebuilds from musicId and musicType to find the queue index. The part before
                    // the bar is what getAudibleItemById later splits on "&".
                    audiblesMediaItems.put(audible.id + "&" + item.id + "|" + MetaDataHelper.MUSIC_TYPE_OD, mediaMetadata);
                    // The category given here is the one playFromMediaId matches to choose
                    // audiblesMediaItems as the play queue.
                    MediaBrowserCompat.MediaItem mediaItem = MetaDataHelper.createPlayableItem(mediaMetadata, "__AUDIBLES__");

                    mediaItems.add(mediaItem);
                }
            }
        } else {
            // return empty list
            mediaItems = new ArrayList<>();
        }

        return mediaItems;
    }

    // gets shows item as list
    private List<MediaBrowserCompat.MediaItem> getShowItems() {
        List<MediaBrowserCompat.MediaItem> mediaItems;

        // check for shows feed
        if (listenApp != null && listenApp.showsFeed != null && !Utils.isEmpty(listenApp.showsFeed.shows)) {

            mediaItems = new ArrayList<>();

            if (listenApp.isAggregator()) {
                // loop through shows and create list
                for (int i = 0; i < listenApp.showsFeed.shows.size(); i++) {
                    ShowItem item = listenApp.showsFeed.shows.get(i);

                    // if have subscription than add show
                    if (listenApp.isUserPremium() || !item.isPremiumOnly) {

                        if (item.podcastChannel != null) {

                            String title = item.title;
                            if (item.isPremiumOnly) {
                                title = "\uD83D\uDC51 " + title;
                            }

                            // The id uses the raw title, not the prefixed display title, so
                            // getShowByName can still match it when the folder is opened.
                            mediaItems.add(generateBrowsableMediaItem("__SHOWS__|" + item.title, title, item.getHighlightedImageUrl()));
                        }
                    }
                }
            } else {
                // loop through shows and create list
                for (int i = 0; i < listenApp.showsFeed.shows.size(); i++) {
                    ShowItem item = listenApp.showsFeed.shows.get(i);

                    // if have subscription than add show
                    if (listenApp.isUserPremium() || !item.isPremiumOnly) {

                        String title = item.title;
                        if (item.isPremiumOnly) {
                            title = "\uD83D\uDC51 " + title;
                        }

                        mediaItems.add(generateBrowsableMediaItem("__SHOWS__|" + item.title, title, item.getHighlightedImageUrl()));
                    }
                }
            }
        } else {
            // return empty list
            mediaItems = new ArrayList<>();
        }

        return mediaItems;
    }

    // gets show by name or null if none with that name
    private ShowItem getShowByName(String name) {
        if (listenApp == null || listenApp.showsFeed == null || Utils.isEmpty(name)) {
            return null;
        }
        Log.d(TAG, "name: " + name);
        ShowItem item = listenApp.showsFeed.getShowItemByName(name);
        Log.d(TAG, "item: " + item);

        return item;
    }

    // check if we have bookmarks
    private boolean hasBookmarks() {
        if (listenApp == null || listenApp.userInfoManager == null) {
            return false;
        }

        return !Utils.isEmpty(BookmarkManager.getInstance().getBookmarkAudibles());
    }

    // gets bookmark by id or null
    private AudibleOnDemandItem getBookmarkById(String id) {
        if (listenApp == null || listenApp.userInfoManager == null || Utils.isEmpty(listenApp.showsFeed.listenAgain)) {
            return null;
        }

        return BookmarkManager.getInstance().getBookmarkAudible(id);
    }

    // gets list of bookmarks or empty list
    private List<MediaBrowserCompat.MediaItem> getBookmarks() {
        List<MediaBrowserCompat.MediaItem> mediaItems;

        if (listenApp == null || listenApp.userInfoManager == null || Utils.isEmpty(listenApp.showsFeed.listenAgain)) {
            return new ArrayList<>();
        }

        // loop through bookmarks
        mediaItems = new ArrayList<>();

        List<AudibleOnDemandItem> audibles = BookmarkManager.getInstance().getBookmarkAudibles();

        // create map
        listenLaterMediaItems = new LinkedHashMap<>();

        for (AudibleOnDemandItem audible : audibles) {

            // add audible to map
            MediaMetadataCompat mediaMetadata = BauerMetaDataHelper.createMediaMetaData(audible);
            listenLaterMediaItems.put(audible.id + "|" + MetaDataHelper.MUSIC_TYPE_OD, mediaMetadata);
            // Tagging items with "__BOOKMARKS__" makes playFromMediaId pick listenLaterMediaItems
            // as the queue when one of them is played.
            MediaBrowserCompat.MediaItem mediaItem = MetaDataHelper.createPlayableItem(mediaMetadata, "__BOOKMARKS__");

            mediaItems.add(mediaItem);
        }

        return mediaItems;
    }

    // gets featured home stations
    private List<MediaBrowserCompat.MediaItem> getHome() {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        if (listenApp.isAggregator()) {

            ArrayList<StationItem> featuredStations = null;

            // get featured stations
            if (listenApp.initFeed != null) {
                featuredStations = listenApp.getFeaturedInitStations(listenApp.isUserPremium());
            }

            // create media items
            if (!Utils.isEmpty(featuredStations)) {

                // The map is replaced only when there are featured stations. getStationMediaItem
                // writes into it, so it must exist before the loop starts.
                topLevelStationMediaItems = new LinkedHashMap<>();
                for (StationItem station : featuredStations) {

                    if (station == null || station.isLocationSet()) {
                        // add to list
                        mediaItems.add(getStationMediaItem(station));

                    } else {
                        // add as a browsable item as it has children
                        mediaItems.add(generateBrowsableMediaItem("__REGIONS__|" + station.getRootAttribute("id"), station.getName(), station.getAttribute("listenbar")));
                    }
                }
            }

        } else {

            ArrayList<StationItem> featuredStations = null;

            // get featured stations
            if (listenApp.initFeed != null) {
                featuredStations = listenApp.getFeaturedInitStations(listenApp.isUserPremium());
            }

            // create media items
            if (!Utils.isEmpty(featuredStations)) {

                topLevelStationMediaItems = new LinkedHashMap<>();
                for (StationItem station : featuredStations) {

                    if (station == null || station.isLocationSet()) {
                        // add to list
                        mediaItems.add(getStationMediaItem(station));

                    } else {
                        // add as a browsable item as it has children
                        mediaItems.add(generateBrowsableMediaItem("__REGIONS__|" + station.getRootAttribute("id"), station.getName(), station.getAttribute("listenbar")));
                    }
                }
            }
        }

        return mediaItems;
    }

    // gets more stations or empty list
    private List<MediaBrowserCompat.MediaItem> getMoreStations() {
        List<MediaBrowserCompat.MediaItem> mediaItems;

        if (allStationsFeed == null || Utils.isEmpty(allStationsFeed.stations)) {
            return new ArrayList<>();
        }

        // list to store items
        mediaItems = new ArrayList<>();

        // map for media meta data
        allStationMediaItems = new LinkedHashMap<>();
        for (StationListItem item : allStationsFeed.stations) {

            // if have subscription than add station and station
            if (listenApp.isUserPremium() || !item.isPremium()) {

                StationItem stationItem = listenApp.initFeed.getRootStationByName(item.stationName);

                if (stationItem == null || stationItem.isLocationSet()) {
                    // add to list
                    mediaItems.add(getAllStationMediaItem(stationItem));

                } else {
                    mediaItems.add(generateBrowsableMediaItem("__REGIONS__|" + stationItem.getRootAttribute("id"), stationItem.getName(), stationItem.getAttribute("listenbar")));
                }
            }
        }

        return mediaItems;
    }

    // gets stationList item by id or null
    private StationListItem getMoreStationById(String id) {
        if (allStationsFeed == null || Utils.isEmpty(allStationsFeed.stations)) {
            return null;
        }

        // find item with id
        return allStationsFeed.getStationListItem(id);
    }

    // gets locations or empty
    private List<MediaBrowserCompat.MediaItem> getLocations(StationItem stationItem) {
        List<MediaBrowserCompat.MediaItem> mediaItems;

        if (stationItem == null) {
            return new ArrayList<>();
        }

        List<Map<String, String>> locations = stationItem.getLocations();
        if (Utils.isEmpty(locations)) {
            return new ArrayList<>();
        }

        mediaItems = new ArrayList<>();
        locationMediaItems = new LinkedHashMap<>();

        for (Map<String, String> map : locations) {

            if (map != null) {

                StationItem item = new StationItem();
                item.add(map);

                // add meta data to map
                MediaMetadataCompat mediaMetadata = BauerMetaDataHelper.createMediaMetaData(item, stationItem.getRootAttribute("id"));

                // The key "<location id>&<root station id>|<type>" is what lets
                // playRequestFromQueue split the music id on "&" into the location and the region
                // to persist.
                locationMediaItems.put(item.getId() + "&" + stationItem.getRootAttribute("id") + "|" + MetaDataHelper.MUSIC_TYPE_LIVE, mediaMetadata);
                MediaBrowserCompat.MediaItem mediaItem = MetaDataHelper.createPlayableItem(mediaMetadata, "__LOCATIONS__");

                // add to list
                mediaItems.add(mediaItem);
            }
        }

        return mediaItems;
    }

    // get station media item
    private MediaBrowserCompat.MediaItem getStationMediaItem(StationItem item) {
        if (item == null) {
            return null;
        }

        // add to map
        MediaMetadataCompat mediaMetadata = BauerMetaDataHelper.createMediaMetaData(item, allStationsFeed.getStationListItem(item.getId()));
        topLevelStationMediaItems.put(item.getId() + "|" + MetaDataHelper.MUSIC_TYPE_LIVE, mediaMetadata);
        return MetaDataHelper.createPlayableItem(mediaMetadata, "___STATION__");
    }

    // get station media item
    private MediaBrowserCompat.MediaItem getAllStationMediaItem(StationItem item) {
        if (item == null) {
            return null;
        }

        // add to map
        MediaMetadataCompat mediaMetadata = BauerMetaDataHelper.createMediaMetaData(item, allStationsFeed.getStationListItem(item.getId()));
        allStationMediaItems.put(item.getId() + "|" + MetaDataHelper.MUSIC_TYPE_LIVE, mediaMetadata);
        return MetaDataHelper.createPlayableItem(mediaMetadata, "__ALL_STATION__");
    }


    // generates a browsable item
    private MediaBrowserCompat.MediaItem generateBrowsableMediaItem(String mediaId, String title, String iconPath) {

        if (iconPath != null && iconPath.startsWith("http")) {

            return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setIconUri(Uri.parse(iconPath))
                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

        } else {

            return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setIconUri(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + iconPath))
                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
        }
    }

    @Override
    protected String getNowPlayingImage() {
        return nowPlayingLiveImageUrl;
    }

    @Override
    protected String getODNowPlayingImage() {
        return nowPlayingOnDemandImageUrl;
    }

    /**
     * The title is always the current station's name. The subtitle is the track info from the
     * now-playing feed; without a now-playing item it is the show info from the station list
     * entry, and the station description fills in when either text is null. Returns null when
     * neither feed yields an item. listenApp.currentStation must be set once the current-station
     * feed exists.
     */
    @Override
    protected Pair<String, String> getNowPlayingText() {
        if (listenApp == null) {
            return null;
        }

        Pair<String, String> result = null;
        NowPlayingItem nowPlayingItem = null;
        StationListItem listItem = null;

        // get scrolling now playing item
        if (listenApp.nowPlayingFeed != null) {
            nowPlayingItem = listenApp.nowPlayingFeed.getItem();
        }
        // get station list item
        if (listenApp.currentStationFeed != null) {
            listItem = listenApp.currentStationFeed.getStationListItem(listenApp.currentStation.getId());
        }

        if (nowPlayingItem != null) {

            String trackInfo = nowPlayingItem.getTrackInfo();

            result = new Pair<>(((MainApplication) listenApp).currentStation.getValue("name"), (trackInfo == null) ? listenApp.currentStation.getDescription() : trackInfo);

        } else {
            if (listItem != null) {
                String infoText = listItem.getShowInfo();

                result = new Pair<>(((MainApplication) listenApp).currentStation.getValue("name"), (infoText == null) ? listenApp.currentStation.getDescription() : infoText);
            }
        }

        return result;
    }

    /**
     * The title comes from the metadata of the queue entry at mCurrentIndexOnQueue, and the
     * description comes from the app's current on-demand item. Returns null when nothing on-demand
     * is current.
     */
    @Override
    protected Pair<String, String> getODNowPlaying() {
        MediaMetadataCompat metaData = getCurrentContentMetaData(((MediaSessionCompat.QueueItem) nowPlayingQueue.getPlayingQueue()
                .get(mCurrentIndexOnQueue)).getDescription().getMediaId());
        Pair<String, String> result = null;

        if (listenApp.currentOnDemand != null) {
            result = new Pair<>(metaData.getString(MediaMetadataCompat.METADATA_KEY_TITLE), listenApp.currentOnDemand.description);
        }

        return result;
    }

    // plays a request from the queue
    @Override
    protected void playRequestFromQueue(String mediaId, QueueHelper.QueueWrapper queueWrapper, String musicType) {
        if (mediaId == null) {
            return;
        }

        // Preloaded queues carry the last-played label (see preLoadQueue), so they resolve through
        // the init feed exactly like the featured-station queue.
        if ("___STATION__".equals(nowPlayingQueue.getMediaId()) || "__LAST_PLAYED_STATION__".equals(nowPlayingQueue.getMediaId())) {
            StationItem item = getStationById(mediaId);
            handlePlayLiveRequest(item);

        } else if ("__AUDIBLES__".equals(nowPlayingQueue.getMediaId())) {
            AudibleItem AudibleItem = getAudibleItemById(mediaId);
            handlePlayODRequest(AudibleItem);

        } else if ("__ALL_STATION__".equals(nowPlayingQueue.getMediaId())) {
            StationListItem item = getMoreStationById(mediaId);
            StationItem stationItem = listenApp.initFeed.getRootStationByName(item.stationName);
            handlePlayLiveRequest(stationItem);

        } else if ("__LOCATIONS__".equals(nowPlayingQueue.getMediaId())) {

            // make sure the station id contains the location
            String[] splitArray = mediaId.split("&");
            if (Utils.isEmpty(splitArray) || splitArray.length != 2) {
                return;
            }

            // set station
            String id = splitArray[0];
            String regionId = splitArray[1];

            listenApp.locationSettings.set(regionId, id);
            listenApp.locationSettings.save();

            StationManager.getInstance().setCurrentStation(listenApp.initFeed.getRootStation(regionId));
            listenApp.currentStation.setCurrentStation(id);

            listenApp.settings.set("lastPlayedStationId", listenApp.currentStation.getId());
            listenApp.settings.delete("lastPlayedOd");
            listenApp.settings.save();

            handlePlayLiveRequest(listenApp.currentStation);

        } else if ("__BOOKMARKS__".equals(nowPlayingQueue.getMediaId())) {
            AudibleOnDemandItem bookmark = getBookmarkById(mediaId);
            handlePlayODRequest(bookmark);
        }
    }

    /**
     * MediaIDHelper splits the played id into browse categories, a music id and a music type. At
     * least two categories are required, or nothing happens. The first category selects which
     * stored map becomes mCurrentList and the session queue; a null map leaves the previous queue
     * in place.
     */
    @Override
    protected void playFromMediaId(String mediaId, Bundle extras) {
        Log.d(TAG, "playFromMediaId(" + mediaId + ", " + extras + ")");

        // reset a paused state
        if (mState == PlaybackStateCompat.STATE_PAUSED) {
            mState = PlaybackStateCompat.STATE_STOPPED;
        }

        String[] categories = MediaIDHelper.extractBrowseCategoryFromMediaID(mediaId);
        String musicId = MediaIDHelper.extractMusicIDFromMediaID(mediaId);
        String musicType = MediaIDHelper.extractMusicTypeFromMediaID(mediaId);

        if (categories.length >= 2) {

            String categoryType = categories[0];

            if ("__LAST_PLAYED_STATION__".equals(categoryType)) {
                Log.d(TAG, "MEDIA_ID_LAST_PLAYED_STATION");

                // lastPlayedStationMediaItem is never assigned in this class, so the queue is only
                // replaced when it has been filled elsewhere.
                if (lastPlayedStationMediaItem != null) {
                    mCurrentList = lastPlayedStationMediaItem;
                    nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(new ArrayList<>(lastPlayedStationMediaItem.values())));
                    nowPlayingQueue.setMediaId("__LAST_PLAYED_STATION__");
                }

            } else if ("___STATION__".equals(categoryType)) {
                Log.d(TAG, "MEDIA_ID_STATION");

                if (topLevelStationMediaItems != null) {
                    mCurrentList = topLevelStationMediaItems;
                    nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(new ArrayList<>(topLevelStationMediaItems.values())));
                    nowPlayingQueue.setMediaId("___STATION__");
                }

            } else if ("__ALL_STATION__".equals(categoryType)) {
                Log.d(TAG, "MEDIA_ID_ALL_STATION");

                if (allStationMediaItems != null) {
                    mCurrentList = allStationMediaItems;
                    nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(new ArrayList<>(allStationMediaItems.values())));
                    nowPlayingQueue.setMediaId("__ALL_STATION__");
                }

            } else if ("__BOOKMARKS__".equals(categoryType)) {
                Log.d(TAG, "MEDIA_ID_BOOKMARKS");

                if (listenLaterMediaItems != null) {
                    mCurrentList = listenLaterMediaItems;
                    nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(new ArrayList<>(listenLaterMediaItems.values())));
                    nowPlayingQueue.setMediaId("__BOOKMARKS__");
                }

            } else if ("__ALL_STATIONS__".equals(categoryType)) {
                Log.d(TAG, "MEDIA_ID_ALL_STATIONS");

                if (allStationMediaItems != null) {
                    mCurrentList = allStationMediaItems;
                    nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(new ArrayList<>(allStationMediaItems.values())));
                    nowPlayingQueue.setMediaId("__ALL_STATIONS__");
                }

            } else if ("__LOCATIONS__".equals(categoryType)) {
                Log.d(TAG, "MEDIA_ID_LOCATIONS");

                if (locationMediaItems != null) {
                    mCurrentList = locationMediaItems;
                    nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(new ArrayList<>(locationMediaItems.values())));
                    nowPlayingQueue.setMediaId("__LOCATIONS__");
                }

            } else if ("__AUDIBLES__".equals(categoryType)) {
                Log.d(TAG, "MEDIA_ID_AUDIBLES");

                if (audiblesMediaItems != null) {
                    mCurrentList = audiblesMediaItems;
                    nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(new ArrayList<>(audiblesMediaItems.values())));
                    nowPlayingQueue.setMediaId("__AUDIBLES__");
                }
            }

            // This may still be the queue from an earlier selection when the chosen category's map
            // was never built.
            ArrayList<MediaSessionCompat.QueueItem> activeQueue = nowPlayingQueue.getPlayingQueue();
            if (activeQueue != null && !activeQueue.isEmpty()) {

                // set queue
                MediaSessionHandler.getInstance(MainApplication.getInstance()).setQueue(activeQueue);

                // get music index on queue and play
                mCurrentIndexOnQueue = QueueHelper.getMusicIndexOnQueue(activeQueue, musicId + "|" + musicType);
                playRequestFromQueue(musicId, nowPlayingQueue, musicType);
            }
        }
    }

    /**
     * Ignores a null station. Otherwise it clears the on-demand image and uses the station's
     * lockscreen URL as the now-playing image. It stops both players and clears the current
     * on-demand item before changing station, so the base class starts from an idle state.
     */
    @Override
    protected void handlePlayLiveRequest(StationItem station) {
        Log.d(TAG, "handlePlayLiveRequest(" + station + ")");
        if (station == null) {
            return;
        }

        nowPlayingOnDemandImageUrl = null;
        nowPlayingLiveImageUrl = station.getLockscreenUrl();

        // stop on demand and streaming
        listenApp.stopOnDemand();
        listenApp.stopStreaming();
        listenApp.currentOnDemand = null;


        // set station and play
        StationManager.getInstance().changeStation(station, false);
        super.handlePlayLiveRequest(station);
    }

    /**
     * The bookmark is turned into the app's current on-demand item, which is then passed to the
     * OnDemandItem overload. Unlike the AudibleItem overload, it leaves both image URLs as they
     * were.
     */
    private void handlePlayODRequest(AudibleOnDemandItem audible) {
        Log.d(TAG, "handlePlayODRequest(" + audible + ")");

        // initialise the OD item
        listenApp.initAudibleOnDemand(audible);

        handlePlayODRequest(listenApp.currentOnDemand);
    }

    /**
     * Ignores a null episode. Otherwise it switches the now-playing image to the episode's wide
     * image and makes the episode the app's current on-demand item before handing that item on.
     */
    private void handlePlayODRequest(AudibleItem audible) {
        Log.d(TAG, "handlePlayODRequest(" + audible + ")");
        if (audible == null) {
            return;
        }

        nowPlayingLiveImageUrl = null;
        nowPlayingOnDemandImageUrl = audible.getImageWideUrl();

        // initialise the OD item
        listenApp.initAudible(audible);

        handlePlayODRequest(listenApp.currentOnDemand);
    }

    /**
     * Every on-demand play path ends here: both players are stopped before the base class starts
     * the item.
     */
    @Override
    protected void handlePlayODRequest(OnDemandItem item) {
        Log.d(TAG, "handlePlayODRequest(" + item + ")");
        listenApp.stopOnDemand();
        listenApp.stopStreaming();

        super.handlePlayODRequest(item);
    }

    /**
     * Resumes a little before the saved position. With an interval of 10000 ms, a position of
     * 65000 in a 600000 ms item starts at 55000, a position of 4000 clamps to 0, and a position of
     * 595000 restarts at 0 because it lies within the interval of the end. There is no saved info,
     * or no item, means the item starts at 0.
     */
    @Override
    protected int getOnDemandStartPosition(OnDemandItem item) {
        Log.d(TAG, "getOnDemandStartPosition(" + item + ")");

        int startPosition = 0;
        if (listenApp != null && item != null) {
            // get info
            OnDemandInfo info = listenApp.getOnDemandInfo(item.id);
            Log.d(TAG, "info: " + ((info != null) ? info.toString() : "null"));

            if (info != null) {
                startPosition = info.position;
                Log.d(TAG, "startPosition: " + startPosition);
                Log.d(TAG, "duration: " + info.duration);

                startPosition = Math.max(startPosition - listenApp.REWIND_INTERVAL_MSECS, 0);
                // check we arent at end of on demand
                if (info.position > info.duration - listenApp.REWIND_INTERVAL_MSECS) {
                    startPosition = 0;
                }
            }
        }

        return startPosition;
    }

    // starts the all stations feed
    private void startAllStationsFeed() {
        Log.d(TAG, "startAllStationsFeed()");

        allStationsFeed.stopFeed();
        allStationsFeed.setUpdateInterval(-1);
        allStationsFeed.setMaxLoadErrors(0);
        allStationsFeed.addObserver(this);
        allStationsFeed.setBackgroundUpdate(true);

        if (listenApp.isAggregator()) {
            allStationsFeed.setUrl(APIManager.getAggregatorAllStationsUrl());
            Log.d(TAG, "allStationsUrl: " + APIManager.getAggregatorAllStationsUrl());
        } else {
            allStationsFeed.setUrl(APIManager.getAllStationsUrl());
            Log.d(TAG, "allStationsUrl: " + APIManager.getAllStationsUrl());
        }
        allStationsFeed.startFeed();
    }

    // check if we have parsed and stored audibles for a given (show) audibles feed
    private boolean haveLoadedAudibles(ShowItem item) {
        Log.d(TAG, "haveLoadedAudibles(" + ((item != null) ? item.toString() : "null") + ")");

        boolean result = false;
        if (item != null && item.id != null) {
            AudiblesFeed feed = audiblesFeeds.get(item.id);
            if (feed != null) {
                result = feed.loaded;
            }
        }

        return result;
    }

    // starts audibles feed
    private void startAudiblesFeed(ShowItem showItem) {
        Log.d(TAG, "startAudiblesFeed(" + ((showItem != null) ? showItem.toString() : "null") + ")");
        if (showItem != null && showItem.id != null) {

            // if we don't have a audible feed for this show create one
            AudiblesFeed feed = audiblesFeeds.get(showItem.id);
            if (feed == null) {
                feed = new AudiblesFeed();
                audiblesFeeds.put(showItem.id, feed);
            }
            feed.setShow(showItem);

            feed.stopFeed();
            feed.setUpdateInterval(-1);
            feed.setMaxLoadErrors(0);
            feed.addObserver(this);
            feed.setBackgroundUpdate(true);
            feed.setUrl(APIManager.getAudiblesUrl(showItem));
            Log.d(TAG, "audiblesUrl: " + APIManager.getAudiblesUrl(showItem));

            // start audibles feed
            feed.startFeed();
        }
    }

    /**
     * Load flags for the init, shows and all-stations feeds. update() sets them as each feed
     * notifies, and onCreate sets all three when the app was already initialised.
     */
    private boolean initLoaded = false;
    private boolean showsLoaded = false;
    private boolean stationsLoaded = false;

    /**
     * The base class handles the notification first. Nothing else happens until the init feed
     * exists. The one-shot feeds (all stations, show episodes, shows) drop this observer after
     * their first notification. The now-playing and current-station feeds stay subscribed and
     * refresh the session metadata on every change.
     */
    @Override
    public void update(Observable observable, Object data) {
        // call super
        super.update(observable, data);

        if (listenApp != null && listenApp.initFeed != null) {
            if (observable == allStationsFeed) {
                observable.deleteObserver(this);

                // set all stations loaded
                stationsLoaded = true;
                checkAppInitialised();

            } else if (observable instanceof AudiblesFeed) {
                // Any episodes feed counts. Running the pending operations completes the deferred
                // browse result that getChildren reported for that show.
                observable.deleteObserver(this);

                executePendingOperations();

            } else if (observable == listenApp.nowPlayingFeed || observable == listenApp.currentStationFeed) {

                updateMetadata(getCurrentMetadata());
            } else if (observable == listenApp.initFeed) {
                initLoaded = true;

                Log.d(TAG, "appId: " + listenApp.getAppId());
                Log.d(TAG, "listenApp.settings.contains(\"lastPlayedStationId\"): " + listenApp.settings.contains("lastPlayedStationId"));

                // The saved last-played station id wins. Without one, the default station named in
                // the global config for the base app id becomes current.
                if (listenApp.settings.contains("lastPlayedStationId")) {
                    Log.d(TAG, "lastPlayedStationId: " + listenApp.settings.getString("lastPlayedStationId"));
                    listenApp.currentStation = listenApp.initFeed.getStation(listenApp.settings.getString("lastPlayedStationId"));
                } else {
                    Log.d(TAG, "deepLinkDefaultStation: " + listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation"));
                    listenApp.currentStation = listenApp.initFeed.getStation(listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation"));
                }
                // The language changes only when the init feed's settings name one.
                if (listenApp.initFeed.settingsItem.appLanguage != null) {
                    listenApp.currentLanguage = listenApp.languagesFeed.getLanguage(listenApp.initFeed.settingsItem.appLanguage);
                }

                checkAppInitialised();

            } else if (observable == listenApp.showsFeed) {
                observable.deleteObserver(this);

                showsLoaded = true;
                checkAppInitialised();
            }
        }
    }

    // if theres no more work than we are initialised
    private void checkAppInitialised() {
        Log.d(TAG, "checkAppInitialised()");

        Log.d(TAG, "initLoaded: " + initLoaded);
        Log.d(TAG, "showsLoaded: " + showsLoaded);
        Log.d(TAG, "stationsLoaded: " + stationsLoaded);

        if (initLoaded && showsLoaded && stationsLoaded) {
            listenApp.setAppInitialised(true);
            appInitialised();
        }
    }

    /**
     * An empty or null query only speaks a no-results message. Otherwise the best-scoring station
     * is resolved to its root station by name and played live, so a location match plays its
     * parent station.
     */
    @Override
    protected void search(final String query, final Bundle extras) {
        Log.d(TAG, "search(" + query + ")");

        if (query == null || query.isEmpty()) {
            speak("No results found");
            return;
        }

        List<StationItem> searchResults = searchForStation(query);
        if (searchResults.size() > 0) {
            handlePlayLiveRequest(listenApp.initFeed.getRootStationByName(searchResults.get(0).getName()));
        } else {
            speak("No results found for " + query);
        }
    }

    // orders by score, best match first
    private final Comparator<Pair<Integer, StationItem>> comparator = new Comparator<Pair<Integer, StationItem>>() {
        @Override
        public int compare(Pair<Integer, StationItem> stationItem, Pair<Integer, StationItem> stationItem2) {
            return stationItem2.first.compareTo(stationItem.first);
        }
    };

    /**
     * Station names are stripped to letters, digits and spaces before scoring. A whole-query match
     * ignoring case scores 200; otherwise a lower-cased name containing the query as typed scores
     * 100. Each word of the query then adds 10 if it equals the whole name exactly, or 5 if the
     * name contains it ignoring case. For the query "jazz", "Jazz" scores 200+5=205 and "Jazz
     * Live" scores 100+5=105. Stations scoring 0 are dropped.
     */
    private ArrayList<StationItem> searchForStation(String query) {
        List<Pair<Integer, StationItem>> results = new ArrayList<>();
        ArrayList<StationItem> finalResult = new ArrayList<>();

        if (TextUtils.isEmpty(query)) {
            return finalResult;
        }

        String[] splitArray = query.split("\\s+");

        String station;
        int score = 0;
        for (StationItem item : listenApp.initFeed.stationItems) {
            station = item.getName();

            if (station != null) {
                station = station.replaceAll("[^A-Za-z0-9 ]", "").trim();
            }

            score = 0;

            if (station != null && station.equalsIgnoreCase(query)) {
                score = 200;
            } else if (station != null && station.toLowerCase(Locale.getDefault()).contains(query)) {
                score = 100;
            }

            for (String searchQuery : splitArray) {

                if (station != null && station.equals(searchQuery)) {
                    score += 10;
                } else if (station != null && station.toLowerCase(Locale.getDefault()).contains(searchQuery.toLowerCase(Locale.getDefault()))) {
                    score += 5;
                }
            }

            if (score > 0) {
                results.add(new Pair<>(score, item));
            }
        }

        // sort
        Collections.sort(results, comparator);

        for (Pair<Integer, StationItem> pair : results) {
            finalResult.add(pair.second);
        }

        return finalResult;
    }

    /**
     * Parses browse ids the same way getChildren does and sends one page view per node. For
     * example, opening a show titled T sends "android auto/home/shows/T", and a region folder
     * appends its root station id to the home path. Unknown ids send nothing.
     */
    @Override
    protected void onPageView(String mediaId) {
        if ("__ROOT__".equals(mediaId)) {
            AnalyticsManager.getInstance().sendPageView(getHomeAnalyticPath());
        } else if (mediaId.contains("__REGIONS__")) {

            String[] splitArray = mediaId.split("\\|");
            if (!Utils.isEmpty(splitArray) && splitArray.length == 2) {
                AnalyticsManager.getInstance().sendPageView(getHomeAnalyticPath() + File.separator + splitArray[1]);
            }
        } else if ("__SHOWS__".equals(mediaId)) {
            AnalyticsManager.getInstance().sendPageView(getShowsAnalyticPath());
        } else if (mediaId.contains("__SHOWS__")) {
            String[] splitArray = mediaId.split("\\|");

            if (!Utils.isEmpty(splitArray) && splitArray.length == 2) {
                // getting show
                ShowItem item = getShowByName(splitArray[1]);
                if (item != null) {
                    AnalyticsManager.getInstance().sendPageView(getShowsAnalyticPath() + File.separator + item.title);
                }
            }
        } else if ("__BOOKMARKS__".equals(mediaId)) {
            AnalyticsManager.getInstance().sendPageView(getListenLateranalyticPath());
        } else if ("__MORE_STATIONS__".equals(mediaId)) {
            AnalyticsManager.getInstance().sendPageView(getMoreStationAnalyticPath());
        }
    }

    private String getMoreStationAnalyticPath() {
        return getHomeAnalyticPath() + File.separator + "more stations";
    }

    private String getListenLateranalyticPath() {
        return getHomeAnalyticPath() + File.separator + "listen later";
    }

    private String getShowsAnalyticPath() {
        return getHomeAnalyticPath() + File.separator + "shows";
    }

    /**
     * Every other analytics path hangs off this one, so changing the prefix or this segment moves
     * all of them.
     */
    private String getHomeAnalyticPath() {
        return ANALYTIC_PATH_PREFIX + File.separator + "home";
    }

    /**
     * The builder is left unchanged, so no custom playback actions are offered to the client.
     */
    @Override
    public void addCustomActions(PlaybackStateCompat.Builder stateBuilder) {
        // none
    }

    /**
     * The service is itself a Context, so it is returned to the base class directly.
     */
    @Override
    public Context getContext() {
        return this;
    }
}
