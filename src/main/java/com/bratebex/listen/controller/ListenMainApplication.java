package com.bratebex.listen.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.MainAggregatorActivity;
import com.bratebex.listen.model.welredor.WelredorManager;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.BlocksFeed;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.BrandItem;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.model.LanguagesFeed;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.NowPlayingFeed;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.PremiumInfoFeed;
import com.bratebex.listen.model.SettingsItem;
import com.bratebex.listen.model.ShowsFeed;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListFeed;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.model.search.SearchPageManager;
import com.bratebex.listen.model.video.VideoManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.okhttp3.ConfigFeed;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandInfoManager;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.utils.Installation;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;
import com.renvolia.framework.view.TypefaceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * The app: on top of the framework it holds the app's feeds and user state. initApp() runs after
 * the framework is initialised: it loads the global config (base URLs and switches per app) and
 * the texts, configures the API and the managers, then tells its listener, which starts the init
 * feed and the feeds that follow it.
 */
public class ListenMainApplication extends MainApplication {

    private static final String TAG = "ListenMainApplication";

    public interface AppInitialisedListener {
        void onAppInitialised();
    }

    // Feeds
    public InitFeed initFeed = new InitFeed();
    /**
     * The config the framework loaded, once initApp runs: besides the framework's sections it has
     * one per app id and "all" for the values the apps share.
     */
    public ConfigFeed globalConfigFeed;
    public LanguagesFeed languagesFeed = new LanguagesFeed();
    public Map<String, String> currentLanguage = new HashMap<>();
    public ShowsFeed showsFeed = new ShowsFeed();
    public ShowsFeed brandShowsFeed = new ShowsFeed();
    public BlocksFeed blocksFeed = new BlocksFeed();
    public PremiumInfoFeed premiumInfoFeed = new PremiumInfoFeed();
    public StationListFeed appStationsFeed = new StationListFeed();
    public StationListFeed allStationsFeed = new StationListFeed();
    public StationListFeed boxSetStationsFeed = new StationListFeed();
    public StationListFeed currentStationFeed = new StationListFeed();
    public NowPlayingFeed nowPlayingFeed = new NowPlayingFeed();
    public NowPlayingFeed nowPlayingStoppedFeed = new NowPlayingFeed();
    public AudiblesFeed relatedAudiblesFeed = new AudiblesFeed();

    // User state
    public Settings locationSettings;
    public OnDemandInfoManager userInfoManager;
    public ArrayList<OnDemandItem> playlist = new ArrayList<>();
    public int playlistIdx = 0;
    /**
     * Hides the framework's field of the same name; StationManager sets both.
     */
    public StationItem currentStation;
    public StationItem postLoginStation;
    public boolean pendingAudioPreviewLogin = false;
    public int pendingAudioPreviewPlaylistIdx = 0;
    public String androidAdvertisingID;
    public boolean appInitialised = false;

    private static final String AUTHORIZATION_TOKEN = "authorizationToken";
    private static final String AUTHORIZATION_EXPIRY = "authorizationExpiry";
    private static final int DEFAULT_COLOR = 0xFFE5007D;
    private static final int SHOWS_UPDATE_SECS = 900, BLOCKS_UPDATE_SECS = 900, STATIONS_UPDATE_SECS = 60, NOW_PLAYING_UPDATE_SECS = 30;

    private String apiSslUrl;
    private boolean appInitialising = false;
    private final ArrayList<AppInitialisedListener> appInitialisedListeners = new ArrayList<>();
    private StationListItem currentStationInfo;
    private String currentBrandName;
    private String loginRedirectUrl;
    private boolean promoDisplayed = false;
    private PlayerState currentStreamingState = PlayerState.STOPPED;
    private PlayerState currentOnDemandState = PlayerState.STOPPED;
    /** Set by a skip in the time-shift window, until the stream plays or stops again. */
    public boolean skipping = false;

    public static ListenMainApplication getInstance() {
        return (ListenMainApplication) theApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationSettings = new Settings();
        locationSettings.load(this, "LocationSettings");
        userInfoManager = OnDemandInfoManager.getInstance(this);
    }

    // ---- the class getters the app overrides ------------------------------------------------------

    public Class getStreamingServiceClass() {
        return streamingServiceClass;
    }

    public Class getOnDemandServiceClass() {
        return onDemandServiceClass;
    }

    public Class getStreamingIntentReceiverClass() {
        return streamingIntentReceiverClass;
    }

    public Class getIntroActivityClass() {
        return introActivityClass;
    }

    public String getAppId() {
        return appId;
    }

    public int getConfigResourceId() {
        return 0;
    }

    public String getConfigUrl() {
        return null;
    }

    public Class getMainActivityClass() {
        return isAggregator() ? MainAggregatorActivity.class : MainActivity.class;
    }

    // ---- start --------------------------------------------------------------------------------------

    /**
     * Runs once the framework has its config. The global config and the texts are loaded off the
     * main thread; the listener is called on the main thread when the app is ready to start its
     * init feed. A second caller while this runs, or after, is told as well.
     */
    public void initApp(final AppInitialisedListener listener) {
        Log.d("initApp()");
        synchronized (appInitialisedListeners) {
            if (listener != null) appInitialisedListeners.add(listener);
            if (appInitialising) return;
            appInitialising = true;
        }
        new Thread(new Runnable() {
            public void run() {
                globalConfigFeed = config;
                setupApi();
                loadLanguages();
                setupManagers();
                startStationFeeds();
                // a refreshed Alexa link needs the token and the config; it does blocking calls
                AlexaAccountManager.getInstance().init();
                handler.post(new Runnable() {
                    public void run() {
                        ArrayList<AppInitialisedListener> listeners;
                        synchronized (appInitialisedListeners) {
                            listeners = new ArrayList<>(appInitialisedListeners);
                            appInitialisedListeners.clear();
                            appInitialising = false;
                        }
                        for (AppInitialisedListener l : listeners) {
                            l.onAppInitialised();
                        }
                    }
                });
            }
        }, "initApp").start();
    }

    /**
     * A value for this app, else the value shared by all apps.
     */
    private String getGlobalValue(String key) {
        if (globalConfigFeed == null) return null;
        String value = globalConfigFeed.getValue(getAppId(), key);
        return value != null ? value : globalConfigFeed.getValue("all", key);
    }

    private void setupApi() {
        APIManager.setAppId(getAppId());
        APIManager.setDeviceId(Installation.id(this));
        apiSslUrl = isUseStaging() ? getGlobalValue("stagingApiSslUrl") : getGlobalValue("apiSslUrl");
        APIManager.setApiSslUrl(apiSslUrl);
        if (getGlobalValue("searchUrl") != null) APIManager.setSearchUrl(getGlobalValue("searchUrl"));
        if (getGlobalValue("subscriptionsUrl") != null) APIManager.setSubscriptionsUrl(getGlobalValue("subscriptionsUrl"));
        if (getGlobalValue("videoEventsUrl") != null) APIManager.setVideoEventsUrl(getGlobalValue("videoEventsUrl"));
        AdvertisingIdClient.Info info = getAndroidAdvertisingId();
        androidAdvertisingID = info != null ? info.getId() : null;
        // the first run is the one before any start got as far as the next screen ("nextScreenReached")
        if (settings.contains("userIdv9") || settings.contains("nextScreenReached")) {
            settings.delete("firstRun");
        } else {
            settings.set("firstRun", true);
        }
        settings.save();
    }

    private void loadLanguages() {
        languagesFeed.setCache(this, true);
        languagesFeed.setUrl(apiSslUrl + "languages/" + getAppId());
        if (!languagesFeed.load()) {
            languagesFeed.loadFromCache();
        }
        currentLanguage = languagesFeed.getDefaultLanguage();
    }

    private void setupManagers() {
        AnalyticsManager.getInstance().setFirebaseAnalyticsEnabled(getGlobalValue("firebaseAnalyticsEnabled"));
        SearchPageManager.getInstance().setEnabled(getGlobalValue("searchEnabled"), getGlobalValue("searchShowsEnabled"));
        VideoManager.getInstance().setEnabled(getGlobalValue("videoEventsEnabled"));
        SubscriptionsManager.getInstance().init();
        BookmarkManager.getInstance().init();
        ListeningManager.getInstance().init();
        WelredorManager.getInstance().init();
    }

    /**
     * The station lists are read all over the app, so they load without waiting for observers.
     * They start before the init feed names the app's type, and again for an aggregator once it has.
     */
    public void startStationFeeds() {
        startStationFeed(allStationsFeed, isAggregator() ? APIManager.getAggregatorAllStationsUrl() : APIManager.getAllStationsUrl());
        startStationFeed(appStationsFeed, isAggregator() ? APIManager.getAggregatorAppStationsUrl() : APIManager.getAppStationsUrl());
        startStationFeed(boxSetStationsFeed, isAggregator() ? APIManager.getAggregatorBoxSetStationsUrl() : APIManager.getBoxSetStationsUrl());
        premiumInfoFeed.stopFeed();
        premiumInfoFeed.setBackgroundUpdate(true);
        premiumInfoFeed.setUpdateInterval(-1);
        premiumInfoFeed.setUrl(APIManager.getPremiumInfoUrl());
        premiumInfoFeed.startFeed();
    }

    private void startStationFeed(StationListFeed feed, String url) {
        feed.stopFeed();
        feed.setBackgroundUpdate(true);
        feed.setUpdateInterval(STATIONS_UPDATE_SECS);
        feed.setMaxLoadErrors(2);
        feed.setUrl(url);
        feed.startFeed();
    }

    public void startInitFeed(Observer observer) {
        Log.d("startInitFeed()");
        initFeed.stopFeed();
        initFeed.addObserver(observer);
        initFeed.setUpdateInterval(-1);
        initFeed.setMaxLoadErrors(0);
        initFeed.setUrl(APIManager.getInitUrl(currentLocation, getBackendUserId(), DeepLinkManager.getInstance().getUniversalLinkId()));
        initFeed.startFeed();
    }

    public void startAppShowsFeed(Observer observer) {
        showsFeed.stopFeed();
        showsFeed.addObserver(observer);
        showsFeed.setUpdateInterval(SHOWS_UPDATE_SECS);
        showsFeed.setMaxLoadErrors(2);
        showsFeed.setUrl(isAggregator() ? APIManager.getAggregatorShowsUrl() : APIManager.getShowsUrl());
        showsFeed.startFeed();
    }

    /**
     * The promo blocks of the app's brand; the URL template is shared with the brand pages.
     */
    public void startAppBlocksFeed(Observer observer) {
        String url = globalConfigFeed != null ? globalConfigFeed.getValue("all", "apmBrandBlocksUrl") : null;
        if (url != null) {
            url = url.replace("#BRAND_CODE#", String.valueOf(initFeed.getBrandCode())).replace("#APP_ID#", APIManager.getBaseAppId());
        }
        blocksFeed.stopFeed();
        blocksFeed.addObserver(observer);
        blocksFeed.setUpdateInterval(BLOCKS_UPDATE_SECS);
        blocksFeed.setMaxLoadErrors(2);
        blocksFeed.setUrl(url);
        blocksFeed.startFeed();
    }

    /**
     * Episodes of the shows of the current station or of its regional split, for the now playing screen.
     */
    public void startRelatedAudiblesFeed() {
        if (currentStation == null) return;
        ArrayList<com.bratebex.listen.model.ShowItem> shows = new ArrayList<>();
        for (com.bratebex.listen.model.ShowItem show : showsFeed.shows != null ? showsFeed.shows : new ArrayList<com.bratebex.listen.model.ShowItem>()) {
            if (currentStation.getRootAttribute("id").equalsIgnoreCase(show.getStationCode())
                    || currentStation.getId().equalsIgnoreCase(show.getStationCode())) shows.add(show);
        }
        relatedAudiblesFeed.stopFeed();
        relatedAudiblesFeed.setUpdateInterval(-1);
        relatedAudiblesFeed.setUrl(APIManager.getAudiblesUrl(shows));
        relatedAudiblesFeed.startFeed();
    }

    public boolean isAppInitialised() {
        return appInitialised;
    }

    public void setAppInitialised(boolean appInitialised) {
        this.appInitialised = appInitialised;
    }

    /**
     * Makes the app's typefaces before the first screen needs them.
     */
    public void setupFonts() {
        TypefaceManager.getTypeface(getString(R.string.font_400_weight));
        TypefaceManager.getTypeface("Montserrat-Regular.ttf");
        TypefaceManager.getTypeface("Montserrat-SemiBold.ttf");
    }

    // ---- texts ----------------------------------------------------------------------------------

    /**
     * A text of the current language, else of the default language, else "".
     */
    public String getLanguageString(String key) {
        String text = currentLanguage != null ? currentLanguage.get(key) : null;
        if (text == null) text = languagesFeed.getDefaultLanguage().get(key);
        return text != null ? text : "";
    }

    /**
     * A text with a suffix text, as read out to accessibility services, e.g. "Continue, button".
     */
    public String getLanguageString(String key, String suffixKey) {
        return getLanguageString(key) + ", " + getLanguageString(suffixKey);
    }

    public String getAudioPreviewLoginMessage() {
        return settingsItem().audioPreviewExpiryText;
    }

    // ---- user ------------------------------------------------------------------------------------

    /**
     * The session token the backend gave, while it has not expired (expiry in epoch seconds, 0 for
     * none).
     */
    public String getAuthorizationToken() {
        String token = settings.getString(AUTHORIZATION_TOKEN);
        long expiry = settings.contains(AUTHORIZATION_EXPIRY) ? settings.getLong(AUTHORIZATION_EXPIRY) : 0;
        if (token != null && expiry > 0 && expiry * 1000 < System.currentTimeMillis()) {
            return null;
        }
        return token;
    }

    /**
     * Every backend answer carries the session: a token keeps or replaces it, none ends it.
     */
    public void setAuthorizationInfo(String token, String warning, long expiry) {
        if (warning != null) Log.e("Authorization warning: " + warning);
        if (token != null) {
            settings.set(AUTHORIZATION_TOKEN, token);
            settings.set(AUTHORIZATION_EXPIRY, expiry);
        } else {
            settings.delete(AUTHORIZATION_TOKEN);
            settings.delete(AUTHORIZATION_EXPIRY);
        }
        settings.save();
    }

    /**
     * The user id the backend gave at the last init, else the one saved by an earlier start.
     */
    public String getBackendUserId() {
        String userId = initFeed.getUserId();
        return userId != null ? userId : settings.getString("userIdv9");
    }

    public boolean isUserLoggedIn() {
        return initFeed.isUserLoggedIn();
    }

    public boolean isUserLogInEnabled() {
        return settingsItem().appLoginType != SettingsItem.AppLoginType.DISABLED;
    }

    public boolean isLoginEnabled() {
        return isUserLogInEnabled();
    }

    public boolean isUserLogInRequired() {
        return settingsItem().appLoginType == SettingsItem.AppLoginType.ENABLED;
    }

    public boolean isUserPremium() {
        return initFeed.isUserPremium();
    }

    public boolean isAppPremium() {
        return settingsItem().isPremiumEnabled;
    }

    public boolean showPremiumHomeBanner() {
        return isAppPremium() && !isUserPremium();
    }

    public boolean isAggregator() {
        return "aggregator".equalsIgnoreCase(settingsItem().appType);
    }

    public boolean isUseStaging() {
        return settings.getBoolean("staging") && getGlobalValue("stagingApiSslUrl") != null;
    }

    public boolean isAutoPlay() {
        return settings.getBoolean("autoplay");
    }

    public void setAutoPlay(boolean autoPlay) {
        settings.set("autoplay", autoPlay);
        settings.save();
    }

    /**
     * Logged-out users hear a preview of each episode when the init settings give a length.
     */
    public boolean isAudioPreviewEnabled() {
        return settingsItem().audioPreviewLength > 0 && !isUserLoggedIn();
    }

    public boolean isNielsenEnabled() {
        return "true".equalsIgnoreCase(getGlobalValue("nielsenEnabled"));
    }

    public String getNielsenOptOutUrl() {
        return getGlobalValue("nielsenOptOutUrl");
    }

    public String getLoginRedirectUrl() {
        return loginRedirectUrl;
    }

    public void setLoginRedirectUrl(String loginRedirectUrl) {
        this.loginRedirectUrl = loginRedirectUrl;
    }

    public boolean isPromoDisplayed() {
        return promoDisplayed;
    }

    public void setPromoDisplayed(boolean promoDisplayed) {
        this.promoDisplayed = promoDisplayed;
    }

    // ---- brand ---------------------------------------------------------------------------------

    private SettingsItem settingsItem() {
        return initFeed.settingsItem != null ? initFeed.settingsItem : new SettingsItem();
    }

    private BrandItem brand() {
        return initFeed.brandItem != null ? initFeed.brandItem : new BrandItem();
    }

    public String getBrandName() {
        return currentBrandName != null ? currentBrandName : brand().getName();
    }

    public void setCurrentBrandName(String currentBrandName) {
        this.currentBrandName = currentBrandName;
    }

    public String getHeaderLogoUrl() {
        return brand().getWhiteLogoImageUrl();
    }

    public String getSplashLogoUrl() {
        return brand().getSplashLogoImageUrl();
    }

    public String getTermsUrl() {
        return brand().getTermsUrl();
    }

    public String getPrivacyUrl() {
        return brand().getPrivacyUrl();
    }

    public int getAppColor() {
        return parseColor(brand().getColor(), DEFAULT_COLOR);
    }

    public int getAppSemiColor() {
        return (getAppColor() & 0x00FFFFFF) | 0x80000000;
    }

    public int getAppBackgroundColor() {
        return darken(getAppColor());
    }

    public String getAdUnitId() {
        return initFeed.adCallItem != null ? initFeed.adCallItem.appAndroidInterstitialAdId : null;
    }

    public boolean hasAdUnitId() {
        return !Utils.isEmpty(getAdUnitId());
    }

    private static int parseColor(String color, int fallback) {
        try {
            return color != null ? Color.parseColor(color) : fallback;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static int darken(int color) {
        return Color.rgb(Color.red(color) * 35 / 100, Color.green(color) * 35 / 100, Color.blue(color) * 35 / 100);
    }

    // ---- stations -------------------------------------------------------------------------------

    /**
     * The station a fresh start plays: the app config's deep link default, else the first one.
     */
    public StationItem getDefaultStation() {
        StationItem station = initFeed.getStation(String.valueOf(getGlobalValue("deepLinkDefaultStation")));
        return station != null ? station : initFeed.getStation(0);
    }

    public ArrayList<StationListItem> getAppStations() {
        return appStationsFeed.getStations();
    }

    /**
     * The app's stations that the init feed features, in the station list's order.
     */
    public ArrayList<StationListItem> getFeaturedStations() {
        ArrayList<StationListItem> featured = new ArrayList<>();
        for (StationListItem item : getAppStations()) {
            StationItem station = initFeed.getStation(item.stationCode);
            if (station != null && station.isFeatured()) featured.add(item);
        }
        return featured;
    }

    /**
     * The featured init stations; premium-only ones only for premium users.
     */
    public ArrayList<StationItem> getFeaturedInitStations(boolean premium) {
        ArrayList<StationItem> stations = new ArrayList<>();
        for (StationListItem item : getFeaturedStations()) {
            if (premium || !item.isPremium()) stations.add(initFeed.getStation(item.stationCode));
        }
        return stations;
    }

    /**
     * Keeps the station list data of the current station, for its name, colours and links.
     */
    public void setCurrentStationInfo() {
        if (currentStation == null) return;
        StationListItem item = null;
        for (String code : new String[]{currentStation.getId(), currentStation.getRootAttribute("id")}) {
            if (item == null) item = currentStationFeed.getStationListItem(code);
            if (item == null) item = allStationsFeed.getStationListItem(code);
        }
        if (item != null) currentStationInfo = item;
    }

    public void setCurrentStationInfo(StationListItem item) {
        currentStationInfo = item;
    }

    /**
     * Points the current station's feeds (its station list entry with the stations of its brand,
     * and its now playing) at the current station.
     */
    public void updateCurrentStationBrandStations() {
        if (currentStation == null) return;
        String code = currentStation.getId();
        currentStationFeed.stopFeed();
        currentStationFeed.setBackgroundUpdate(true);
        currentStationFeed.setUpdateInterval(STATIONS_UPDATE_SECS);
        currentStationFeed.setUrl(isAggregator() ? APIManager.getAggregatorCurrentStationUrl(code) : APIManager.getCurrentStationUrl(code));
        currentStationFeed.startFeed();
        for (NowPlayingFeed feed : new NowPlayingFeed[]{nowPlayingFeed, nowPlayingStoppedFeed}) {
            feed.stopFeed();
            feed.setUpdateInterval(NOW_PLAYING_UPDATE_SECS);
            feed.setUrl(APIManager.getNowPlayingUrl(currentStation));
            feed.startFeed();
        }
    }

    public boolean isCurrentStationAppStation() {
        return currentStation != null && appStationsFeed.getStationListItem(currentStation.getId()) != null;
    }

    public boolean isCurrentStationNextPreviousSupported() {
        ArrayList<StationItem> stations = getFeaturedInitStations(isUserPremium());
        return stations.size() > 1 && stations.contains(currentStation);
    }

    public String getCurrentStationName() {
        if (currentStationInfo != null && currentStation != null && currentStationInfo.stationCode.equals(currentStation.getId())) {
            return currentStationInfo.stationName;
        }
        return currentStation != null ? currentStation.getName() : null;
    }

    public String getCurrentStationPlaylistUrl() {
        return currentStationInfo != null ? currentStationInfo.stationPlaylistUrl : null;
    }

    public String getCurrentStationStudioEmail() {
        return currentStationInfo != null ? currentStationInfo.stationStudioEmail : null;
    }

    public int getStationColor(String stationId) {
        StationItem station = initFeed.getStation(stationId);
        return parseColor(station != null ? station.getColor() : null, getAppColor());
    }

    public int getCurrentStationColor() {
        return currentStation != null ? getStationColor(currentStation.getId()) : getAppColor();
    }

    public int getCurrentStationBackgroundColor() {
        return darken(getCurrentStationColor());
    }

    public String getStationHeroUrl(String stationCode) {
        StationItem station = initFeed.getStation(stationCode);
        return station != null ? station.getHeroUrl() : null;
    }

    public String getStationHeaderLogoUrl(String stationId) {
        StationItem station = initFeed.getStation(stationId);
        return station != null ? station.getHeaderLogoUrl() : getHeaderLogoUrl();
    }

    public String getStationListenBarLogoUrl(String stationCode) {
        StationListItem item = allStationsFeed.getStationListItem(stationCode);
        if (item != null && item.stationListenBarLogo != null) return item.stationListenBarLogo;
        StationItem station = initFeed.getStation(stationCode);
        return station != null ? station.getAttribute("listenbar") : null;
    }

    /**
     * The numeric app and station ids of the current station, for share links.
     */
    public int getAppIdNo() {
        return currentStationInfo != null ? currentStationInfo.stationAppId : 0;
    }

    public int getStationIdNo() {
        return currentStationInfo != null ? currentStationInfo.stationId : 0;
    }

    // ---- player ---------------------------------------------------------------------------------

    /**
     * Sets up the live stream of the current station with the given streams; high quality picks
     * the first.
     */
    @Override
    public void initStream(String name, String description, String hqUrl, String lqUrl, boolean highQuality, boolean parseShoutcastMetaData) {
        com.renvolia.framework.model.Station station = new com.renvolia.framework.model.Station(name, description, hqUrl, lqUrl,
                currentStation != null ? currentStation.getLogoUrl() : null, null, null);
        if (currentStation != null) station.setValue("id", currentStation.getId());
        initStream(station, highQuality, parseShoutcastMetaData);
    }

    /**
     * Each start of the station's stream is one station play for the audience analytics.
     */
    @Override
    protected void sendAnalyticsStreamStart() {
        super.sendAnalyticsStreamStart();
        WelredorManager.getInstance().trackStationPlay(StationManager.getInstance().getCurrentStationListItem());
    }

    /**
     * Keeps the live and on-demand player states the screens ask for.
     */
    @Override
    public void audioEventReceived(AudioEvent event) {
        if (event.state.ordinal() > PlayerState.ERROR.ordinal()) return;
        if (event.type == AudioEvent.AudioType.ON_DEMAND) {
            currentOnDemandState = event.state;
        } else {
            currentStreamingState = event.state;
            if (event.state != PlayerState.BUFFERING) skipping = false;
        }
    }

    public PlayerState getCurrentStreamingState() {
        return currentStreamingState;
    }

    public void setCurrentStreamingState(PlayerState state) {
        currentStreamingState = state;
    }

    public PlayerState getCurrentOnDemandState() {
        return currentOnDemandState;
    }

    public void setCurrentOnDemandState(PlayerState state) {
        currentOnDemandState = state;
    }

    /**
     * Buffering after a skip (not the buffering of a stream that is starting).
     */
    public boolean isSkipBuffering() {
        return skipping && currentStreamingState == PlayerState.BUFFERING;
    }

    /**
     * While playing, the now playing of the stream; while stopped, that of the station. The
     * station's is the one the screens observe (and so load), so it stands in when the stream's
     * has none.
     */
    public NowPlayingItem getNowPlayingItem() {
        NowPlayingItem item = isPlaying() ? nowPlayingFeed.getItem() : nowPlayingStoppedFeed.getItem();
        return item != null ? item : nowPlayingStoppedFeed.getItem();
    }

    public void updateStreamingNotification() {
        if (currentStation == null) return;
        NowPlayingItem item = getNowPlayingItem();
        String line2 = item != null && item.getTrackInfo() != null ? item.getTrackInfo() : currentStation.getDescription();
        String image = item != null && item.eventImageUrl != null ? item.eventImageUrl : currentStation.getLockscreenUrl();
        updateStreamingNotification(com.renvolia.framework.R.drawable.status, image, getCurrentStationName(), line2);
    }

    public boolean isOnDemandSelected(AudibleOnDemandItem item) {
        return item != null && currentOnDemand != null && item.id != null && item.id.equals(currentOnDemand.id);
    }

    public boolean isAudiblePlaying(AudibleOnDemandItem item) {
        return isOnDemandSelected(item) && isOnDemandPlaying() && !isOnDemandPaused();
    }

    public boolean isAudiblePlaying(AudibleItem item) {
        return item != null && isAudiblePlaying(item.toAudibleOnDemandItem());
    }

    /**
     * Makes the episode the one-item playlist, ready to start.
     */
    public void initAudibleOnDemand(AudibleOnDemandItem item) {
        stopOnDemand();
        playlist.clear();
        playlist.add(item);
        playlistIdx = 0;
        initOnDemand(playlist, playlistIdx, false);
    }

    public void initAudible(AudibleItem item) {
        initAudibleOnDemand(item.toAudibleOnDemandItem());
    }

    /**
     * Pauses or resumes the episode when it is the one playing, else plays it from where the user
     * left it.
     */
    public void playAudible(AudibleItem item) {
        AudibleOnDemandItem onDemandItem = item.toAudibleOnDemandItem();
        if (isPlaying()) stopStreaming();
        if (isOnDemandSelected(onDemandItem) && isOnDemandPlaying()) {
            pauseResumeOnDemand();
        } else {
            initAudibleOnDemand(onDemandItem);
            startOnDemand(getResumePosition(onDemandItem.id));
            WelredorManager.getInstance().trackOnDemandPlay(onDemandItem);
        }
    }

    /**
     * Starts the playlist item again, from where the user left it or from the start.
     */
    public void restartAudibleOnDemand(int idx, boolean resume) {
        if (idx < 0 || idx >= playlist.size()) return;
        stopOnDemand();
        playlistIdx = idx;
        initOnDemand(playlist, playlistIdx, false);
        startOnDemand(resume ? getResumePosition(playlist.get(idx).id) : 0);
    }

    /**
     * The preview's closing message is spoken by no player here; a paused preview stays paused.
     */
    public void stopAudioPreviewAudioMessage() {
        pendingAudioPreviewLogin = false;
    }

    /**
     * 15 s before the saved position, from the start when near the end.
     */
    private int getResumePosition(String id) {
        OnDemandInfo info = getOnDemandInfo(id);
        if (info == null || info.position <= REWIND_INTERVAL_MSECS) return 0;
        int position = info.position - REWIND_INTERVAL_MSECS;
        return info.position > info.duration - REWIND_INTERVAL_MSECS ? 0 : position;
    }

    // ---- sharing and accessibility ------------------------------------------------------------

    public void share(Activity activity, String subject, String text, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, url != null && text != null && !text.contains(url) ? text + " " + url : text);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    public void rateThisApp(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    public void sendAccessibilityEvent(String text) {
        AccessibilityManager manager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(text);
            manager.sendAccessibilityEvent(event);
        }
    }
}
