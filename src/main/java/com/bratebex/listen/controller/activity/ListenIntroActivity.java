/*
 * Runs the app's launch screen. It stores any deep link or notification URL from the launching
 * intent, then either goes straight on (framework already initialised) or starts framework setup
 * and waits on several asynchronous sources. Framework init leads to app init; once both app init
 * and the location lookup are done, the init feed starts, and its result in update starts the
 * blocks, shows and video feeds and RevenueCat setup. Each of those sets a shared flag and calls
 * checkFeedsLoaded, which goes on only when all five are set. It then picks a station, may show
 * one interstitial, and routes to login or the main activity. Handler timers bound the init and ad
 * waits, and startupFailed lets only one failure screen open.
 */
package com.bratebex.listen.controller.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.OblenoManager;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.video.VideoManager;
import com.bratebex.listen.model.welredor.WelredorManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.SerendipityManager;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.PurchasesError;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.activity.FrameworkActivity;
import com.renvolia.framework.controller.fragment.MessageDialogFragment;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Receives framework, app, dialog and RevenueCat callbacks through its interfaces, and feed
 * results through update. The overridable getters near the end supply the configuration that
 * setupFramework hands to the application.
 */
public class ListenIntroActivity extends FrameworkActivity implements MainApplication.FrameworkInitialisedListener, MessageDialogFragment.MessageDialogListener, ListenMainApplication.AppInitialisedListener, RevenueCatManager.RevenueCatListener {

    private static final String TAG = ListenIntroActivity.class.getSimpleName();

    protected ListenMainApplication listenApp;

    private FusedLocationProviderClient fusedLocationClient;

    private static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 1000;

    /**
     * INIT_TIMEOUT_SECS is in seconds and is multiplied by 1000 in setInitTimer, giving 60000 ms.
     * AD_CHECK_TIMEOUT_MSEC is already in milliseconds, so it gives 10 s.
     */
    private final static int INIT_TIMEOUT_SECS = 60, LOCATION_CHECK_TIMEOUT_MSEC = 5000, AD_CHECK_TIMEOUT_MSEC = 10000;

    /**
     * Holds a loaded interstitial only until it is shown; it is set back to null on show, on
     * failure to show and on load failure.
     */
    private AdManagerInterstitialAd mPublisherInterstitialAd;

    /**
     * Closes this screen when the clear-activity-stack broadcast arrives. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver clearActivityStackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive()");

            Log.d(TAG, "Closing Activity...");
            finish();
        }
    };

    /**
     * adDisplayed makes ad completion one-shot: the first of dismissal, show failure, load failure
     * or ad timeout sets it and calls onInitialised, and later ones do nothing. appInitialised and
     * locationChecked gate startInitFeed. The other three flags, together with
     * premiumProductsLoaded, gate checkFeedsLoaded.
     */
    private boolean adDisplayed = false, appInitialised = false, locationChecked = false, blocksLoaded = false, showsLoaded = false, videoEventsLoaded = false;

    /**
     * The subscription, purchase, restore and login callbacks do nothing here. Startup depends
     * only on RevenueCat init and offerings.
     */
    @Override
    public void onSubscriptions(List<SkuDetails> products) {

    }

    @Override
    public void onSubscriptionsError(PurchasesError error) {

    }

    @Override
    public void onPurchase(Purchase purchase, PurchaserInfo purchaserInfo) {

    }

    @Override
    public void onPurchaseError(PurchasesError error, boolean userCancelled) {

    }

    @Override
    public void onRestore(PurchaserInfo purchaserInfo) {

    }

    @Override
    public void onRestoreError(PurchasesError error) {

    }

    @Override
    public void onLogin(PurchaserInfo purchaserInfo) {

    }

    /**
     * Runs after RevenueCat init, which update starts. It asks for the "premium" subscription and
     * for the offerings; the offerings result arrives in onOfferings or onOfferingsError. Both
     * parameters are ignored.
     */
    @Override
    public void onInitComplete(boolean amazon, boolean environmentKey) {
        List<String> subscriptionIds = new ArrayList<String>();
        subscriptionIds.add("premium");
        RevenueCatManager.getInstance().checkSubscriptions(subscriptionIds);
        RevenueCatManager.getInstance().checkOfferings();
    }

    /**
     * The offerings content is ignored; its arrival only marks the premium step as done. The check
     * and set happen under the activity's lock, so if both a result and an error arrive, only the
     * first one triggers a check.
     */
    @Override
    public synchronized void onOfferings(Offerings offerings) {
        if (!premiumProductsLoaded) {
            premiumProductsLoaded = true;
            checkFeedsLoaded();
        }
    }

    /**
     * An error also marks the step done, so a RevenueCat failure does not hold up startup.
     */
    @Override
    public synchronized void onOfferingsError(PurchasesError error) {
        if (!premiumProductsLoaded) {
            premiumProductsLoaded = true;
            checkFeedsLoaded();
        }
    }

    private boolean premiumProductsLoaded = false;

    /**
     * Set by the first call to startNoInternetActivity or startNoDataActivity. After that, both of
     * those only log, and startNextActivity no longer navigates.
     */
    private boolean startupFailed = false;

    /**
     * Counts init feed results that came back as an Exception. retryInitFeed compares it against
     * the configured or default maximum.
     */
    private int initRetryCount = 0;
    private static final int DEFAULT_MAX_INIT_RETRY_COUNT = 3;

    /**
     * Reads the intent before any init starts, so DeepLinkManager already holds a link when later
     * steps call hasLink.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "DEEP onCreate ()");
        super.onCreate(savedInstanceState);

        listenApp = (ListenMainApplication) ListenMainApplication.getInstance();

        Intent intent = getIntent();

        // Data URIs containing "/alexa/" are left alone here; startListening handles them. For
        // http or https links only the path is stored, as the universal link id. Any other scheme
        // stores the whole URI.
        if (intent.getData() != null) {
            Log.d(TAG, "DEEP Starting from intent (" + getIntent().getData().toString() + ")");

            if (!intent.getDataString().contains("/alexa/")) {

                String scheme = intent.getData().getScheme();
                if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                    DeepLinkManager.getInstance().setUniversalLinkId(getIntent().getData().getPath());
                } else {
                    DeepLinkManager.getInstance().setLink(getIntent().getData());
                }
            }

        } else if (intent.hasExtra("url") || intent.hasExtra("app_url")) {
            Log.d(TAG, "DEEP Starting from intent (Notification)");

            String url = intent.getStringExtra("url");

            // When both extras are present, "url" takes precedence over "app_url".
            if (url == null) url = intent.getStringExtra("app_url");

            Log.d(TAG, "DEEP url: " + url);
            DeepLinkManager.getInstance().setLink(Uri.parse(url));
        } else {
            Log.d(TAG, "DEEP else");
        }

        Log.d(TAG, "DEEP listenApp.frameworkInitialised: " + listenApp.frameworkInitialised);

        // When the framework is already initialised, all init is skipped and startListening runs
        // at once. The layout is only set on the first-launch branch.
        if (listenApp.frameworkInitialised) {
            startListening();
        } else {
            if (Utils.isNetworkConnected(this)) {
                setContentView(R.layout.activity_intro);

                ((TextView) findViewById(R.id.txtVersion)).setText("");

                // setupFramework leads asynchronously to onFrameworkInitialised. migrateUserId
                // runs alongside it and only touches stored settings.
                setupFramework();
                migrateUserId();
            } else {
                // Without a network the framework is never initialised, so none of the startup
                // flags move and the no-internet screen opens instead.
                startNoInternetActivity();
            }
        }

        // Check location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG, "Check location...");

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // The success and failure listeners end the same way: they mark the location step done
            // and start the init feed only if app init has already finished. Otherwise
            // onAppInitialised starts it, so whichever of the two finishes last triggers the feed.
            // A null location is stored as is.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            Log.d(TAG, "onSuccess(" + (location != null ? location.toString() : "null") + ")");

                            listenApp.currentLocation = location;

                            locationChecked = true;

                            if (appInitialised) {
                                startInitFeed();
                            }
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "onFailure(" + e.getMessage() + ")");
                            // Couldn't get current location
                            locationChecked = true;

                            if (appInitialised) {
                                startInitFeed();
                            }
                        }
                    });
        }
        else {
            // Without fine-location permission no lookup runs, so the location step counts as done
            // immediately.
            locationChecked = true;
        }

        // Registered now so that the listener is already in place when update later calls
        // RevenueCatManager init.
        RevenueCatManager.getInstance().addEventListener(this);

        // The Mobile Ads init result is only logged; loadInterstitialAd does not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d(TAG, "onInitializationComplete(" + initializationStatus.toString() + ")");
            }
        });

        // Lets another part of the app close this screen by sending this action as a broadcast.
        IntentFilter IntentFilter = new IntentFilter();
        IntentFilter.addAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
        registerReceiver(clearActivityStackReceiver, IntentFilter);
    }

    @Override
    public void onDestroy() {
        // Undoes the receiver and listener registrations made in onCreate.
        super.onDestroy();

        unregisterReceiver(clearActivityStackReceiver);

        RevenueCatManager.getInstance().removeEventListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed by returning true, so it has no effect on this screen. All
        // other keys go to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onFrameworkInitialised(MainApplication.InitStatus status, Object data) {
        // Only STATUS_INITIALISED continues startup. NO_CONFIG and NO_STATIONS just log and take
        // no further step here. The other statuses show a dialog or start an update download.
        Log.d(TAG, "onFrameworkInitialised()");

        switch (status) {
            case STATUS_INITIALISED:
                Log.d(TAG, "STATUS_INITIALISED");

                // Armed before initApp, so the whole chain through the feeds is bounded by 60 s.
                // checkFeedsLoaded stops it on success, and update stops it when the init feed
                // data is bad.
                setInitTimer();

                listenApp.initApp(this);
                break;

            case STATUS_DISABLED:
                Log.d(TAG, "STATUS_DISABLED");

                showDisabledDialog();
                break;

            case STATUS_FORCE_UPDATE:
                Log.d(TAG, "STATUS_FORCE_UPDATE");

                showForceUpdateDialog();
                break;

            case STATUS_NO_CONFIG:
                Log.d(TAG, "STATUS_NO_CONFIG");
                break;

            case STATUS_NO_STATIONS:
                Log.d(TAG, "STATUS_NO_STATIONS");
                break;

            case STATUS_NO_NETWORK:
                Log.d(TAG, "STATUS_NO_NETWORK");

                showNetworkErrorDialog();
                break;

            case STATUS_OTA_UPDATE_AVAILABLE:
                Log.d(TAG, "STATUS_OTA_UPDATE_AVAILABLE");

                // The status data is cast to JSONObject, so this status must carry one.
                downloadUpdatedApk((JSONObject) data);
                break;

            case STATUS_TIMEOUT:
                Log.d(TAG, "STATUS_TIMEOUT");

                showTimeoutDialog();
                break;

            default:
                break;
        }
    }

    @Override
    public void onAppInitialised() {
        // The app-init half of the handshake with the location lookup in onCreate.
        appInitialised = true;

        if (locationChecked) {
            startInitFeed();
        }
    }

    private void setupFonts() {
        if (listenApp == null) return;

        listenApp.setupFonts();
    }

    /**
     * The application must be configured from the getters before initFramework is called. The
     * values set here are read during framework init.
     */
    protected void setupFramework() {
        // Configure app before initialising the framework

        listenApp.setStreamingService(getStreamingService());
        listenApp.setOnDemandService(getOnDemandService());
        listenApp.setRemoteControl(getStreamingIntentReceiver());
        listenApp.appId = getAppId();
        listenApp.setIntroActivityClass(getIntroActivity());
        listenApp.setConfigLocation(getConfigUrl(), getDefaultConfigRes());

        setupFonts();

        // Initialise the framework

        listenApp.initFramework(this);
    }

    /**
     * Both conditions must hold before the init feed starts. Its result arrives later in update.
     */
    protected void startInitFeed() {
        Log.d(TAG, "startInitFeed()");

        if (listenApp != null && app != null) {
            try {
                // Reads both decoder delays from the config's "misc" section. If either value is
                // missing or not numeric, parseInt throws and both offsets become 10000.
                app.setMetadataOffset(Integer.parseInt(app.config.getValue("misc", "aacDecoderMetadataDelay")), Integer.parseInt(app.config.getValue("misc", "ffmpegDecoderMetadataDelay")));
            } catch (Exception e) {
                app.setMetadataOffset(10000, 10000);
            }

            try {
                if (listenApp != null) {
                    // Passes this activity so that the init feed's result comes back through
                    // update.
                    listenApp.startInitFeed(this);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    // From Observable
    @Override
    public synchronized void update(Observable obs, Object data) {
        // Dispatches on the identity of the observable. Any other observable is left to the
        // superclass call only.
        super.update(obs, data);

        if (obs == listenApp.initFeed) {
            Log.d(TAG, "observable == listenApp.initFeed");

            // Removes every observer, so each init feed result is handled once. A retry passes
            // this activity to startInitFeed again.
            listenApp.initFeed.deleteObservers();

            // Only an Exception payload counts as a data error, and only that case is retried.
            // With null or any other payload, the feed's dataParsed and error flags decide, and a
            // bad result goes straight to the no-data screen with no retry.
            final boolean dataError;
            if (data == null) {
                dataError = false;
            } else if (data instanceof Exception) {
                dataError = true;
            } else {
                dataError = false;
            }

            if (dataError) {
                retryInitFeed();
            } else if (listenApp.initFeed.dataParsed && !listenApp.initFeed.error) {

                // Start additional feeds
                if (listenApp.isAggregator()) {
                    // Station feeds are started only for aggregator apps and are not tracked by
                    // any startup flag.
                    listenApp.startStationFeeds();
                }
                // The blocks and shows feeds report back through update, which sets their flags.
                listenApp.startAppBlocksFeed(this);
                listenApp.startAppShowsFeed(this);

                // When video is disabled, its step is marked done without starting a feed.
                if (VideoManager.getInstance().isEnabled()) {
                    VideoManager.getInstance().addObserver(this);
                    VideoManager.getInstance().startVideoEventsFeed();
                } else {
                    videoEventsLoaded = true;
                }

                // Staging uses "revenueCatApiKey" and live uses "revenueCatApiKeyLive", both
                // looked up under the base app id. With no key, RevenueCat is skipped and the
                // premium step counts as done.
                final String key = listenApp.isUseStaging() ? "revenueCatApiKey" : "revenueCatApiKeyLive";
                String apiKey = listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), key);
                if (apiKey != null) {
                    RevenueCatManager.getInstance().init(apiKey, listenApp.initFeed.getBrandCode());
                } else {
                    premiumProductsLoaded = true;
                }

            } else {
                // Stops the timer before opening the no-data screen, so the timeout cannot start
                // the same failure path again.
                stopInitTimer();
                startNoDataActivity();
            }
        } else if (obs == listenApp.blocksFeed) {
            Log.d(TAG, "observable == listenApp.blocksFeed");

            // Removes only this activity from the feed, unlike the init feed branch, which clears
            // all observers.
            listenApp.blocksFeed.deleteObserver(this);

            blocksLoaded = true;

            checkFeedsLoaded();
        } else if (obs == listenApp.showsFeed) {
            Log.d(TAG, "observable == listenApp.showsFeed");

            listenApp.showsFeed.deleteObserver(this);

            showsLoaded = true;

            checkFeedsLoaded();
        } else if (obs == VideoManager.getInstance()) {
            Log.d(TAG, "observable == VideoManager.getInstance()");

            VideoManager.getInstance().deleteObserver(this);

            videoEventsLoaded = true;

            checkFeedsLoaded();
        }
    }

    /**
     * Runs on every flag change but does work only once all five flags are true. Any exception
     * from the success path is logged and swallowed.
     */
    private void checkFeedsLoaded() {
        Log.d(TAG, "checkFeedsLoaded()");

        Log.d(TAG, "blocksLoaded: " + blocksLoaded);
        Log.d(TAG, "showsLoaded: " + showsLoaded);
        Log.d(TAG, "videoEventsLoaded: " + videoEventsLoaded);
        Log.d(TAG, "locationChecked: " + locationChecked);
        Log.d(TAG, "premiumProductsLoaded: " + premiumProductsLoaded);

        try {
            // All five flags must be true before startup continues. Each is set once by its own
            // callback (blocks feed, shows feed, video events, location lookup, premium
            // offerings), and those can arrive in any order and on their feeds' threads, so every
            // callback sets its flag and calls this method under the activity's lock, and only the
            // last one gets past this check.
            if (blocksLoaded && showsLoaded && locationChecked && premiumProductsLoaded && videoEventsLoaded) {
                // Marks the app initialised before picking a station. The station order is: a
                // saved lastPlayedStationId wins; with none saved, aggregator apps get no station
                // and other apps get the global config's "deepLinkDefaultStation".
                listenApp.setAppInitialised(true);

                Log.d(TAG, "appId: " + getAppId());
                Log.d(TAG, "listenApp.settings.contains(\"lastPlayedStationId\"): " + listenApp.settings.contains("lastPlayedStationId"));

                if (listenApp.settings.contains("lastPlayedStationId")) {
                    Log.d(TAG, "lastPlayedStationId: " + listenApp.settings.getString("lastPlayedStationId"));
                    StationManager.getInstance().setCurrentStation(listenApp.initFeed.getStation(listenApp.settings.getString("lastPlayedStationId")));
                } else {
                    if (listenApp.isAggregator()) {
                        Log.d(TAG, "Don't set initial station for aggregator apps");
                    } else {
                        Log.d(TAG, "deepLinkDefaultStation: " + listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation"));
                        StationManager.getInstance().setCurrentStation(listenApp.initFeed.getStation(listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation")));
                    }
                }

                // Startup has succeeded here, so the 60 s timeout must not fire.
                stopInitTimer();

                Log.d(TAG, "Check for a deferred deep link");

                // If we don't have already stored a deep link and we have a link provided through a custom domain...
                Log.d(TAG, "DeepLinkManager.getInstance().hasLink(): " + DeepLinkManager.getInstance().hasLink());
                Log.d(TAG, "listenApp.initFeed.settingsItem.deeplink: " + listenApp.initFeed.settingsItem.deeplink);

                // A deferred link from the init feed settings is used only when the intent
                // supplied none. A bad URI is logged and ignored.
                if (!DeepLinkManager.getInstance().hasLink() && listenApp.initFeed.settingsItem.deeplink != null) {
                    try {
                        DeepLinkManager.getInstance().setLink(Uri.parse(listenApp.initFeed.settingsItem.deeplink));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Set the current language if defined...
                if (listenApp.initFeed.settingsItem.appLanguage != null) {
                    // The language code from the init feed is resolved through the languages feed.
                    listenApp.currentLanguage = listenApp.languagesFeed.getLanguage(listenApp.initFeed.settingsItem.appLanguage);
                }

                // Don't do anything if no ad call is configured.
                // Don't try to show ads if deep link is being requested. This is only applicable to first installs
                if (listenApp.settings.contains("firstRun") && listenApp.initFeed.adCallItem != null && listenApp.hasAdUnitId() && !DeepLinkManager.getInstance().hasLink()) {
                    loadInterstitialAd();
                } else {
                    // Continue with normal flow
                    onInitialised();
                }

                // Reads the stored "gdprConsent" setting and passes it on as the consent state.
                SerendipityManager.getInstance().setConsentsGranted(app.settings.getBoolean("gdprConsent"));

                // Posted to the UI thread because this method can be reached from feed callbacks.
                runOnUiThread(new Runnable() {
                    public void run() {
                        OblenoManager.getInstance().initObleNo();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * With the default maximum of 3, the first and second failures retry and the third opens the
     * no-data screen. A numeric "initRetryCount" in the global config's "all" section replaces the
     * default; a missing or bad value keeps 3.
     */
    private void retryInitFeed() {
        Log.d(TAG, "retryInitFeed()");

        initRetryCount++;
        Log.d(TAG, "initRetryCount:" + initRetryCount);

        int maxRetryCount = DEFAULT_MAX_INIT_RETRY_COUNT;

        try {
            maxRetryCount = Integer.parseInt(listenApp.globalConfigFeed.getValue("all", "initRetryCount"));
        } catch (Exception e) {

        }

        Log.d(TAG, "maxRetryCount:" + maxRetryCount);

        if (initRetryCount < maxRetryCount) {

            // Start a new thread
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }

                    if (listenApp != null) {
                        listenApp.startInitFeed(ListenIntroActivity.this);
                    }
                }
            }).start();

        } else {
            // Display an error and quit
            startNoDataActivity();
        }
    }

    /**
     * Opens the user database and refreshes brand stations, ignoring any error from the refresh.
     * It stops if thisActivity is null. Login is forced when it is required and the user is not
     * logged in. It is also offered when the settings contain "firstRun", login is enabled, the
     * user is not logged in and no deep link is pending.
     */
    public void onInitialised() {
        Log.d(TAG, "onInitialised()");
        Log.d(TAG, "listenApp.isUserLoggedIn(): " + listenApp.isUserLoggedIn());
        Log.d(TAG, "listenApp.isUserLogInEnabled(): " + listenApp.isUserLogInEnabled());

        listenApp.userInfoManager.openDb();

        try {
            listenApp.updateCurrentStationBrandStations();
        } catch (Exception e) {

        }

        if (thisActivity == null) return;

        if (listenApp.isUserLogInRequired() && !listenApp.isUserLoggedIn()) {
            Intent nextIntent = new Intent(thisActivity, LoginActivity.class);
            startNextActivity(nextIntent);
        } else if (app.settings.contains("firstRun") && !listenApp.isUserLoggedIn() && listenApp.isUserLogInEnabled() && !DeepLinkManager.getInstance().hasLink()) {
            Intent nextIntent = new Intent(thisActivity, LoginActivity.class);
            startNextActivity(nextIntent);
        } else {
            // We are on this screen because either ...

            // link not opened and another deep link or station is set
            // or link not opened and no ad
            // or deep link has come and ad does not display

            if (!listenApp.settings.contains("autoplay")) {
                // Set the AutoPlay setting
                listenApp.setAutoPlay(listenApp.initFeed.settingsItem == null ? true : listenApp.initFeed.settingsItem.autoplay);
            }

            startListening();
        }
    }

    /**
     * Also called directly from onCreate when the framework was already initialised, so it relies
     * on init feed data from the earlier start.
     */
    private void startListening() {
        Log.d(TAG, "startListening()");
        // Overwrites "userIdv9" with the backend user id on every call. The RevenueCat login below
        // reads it back.
        app.settings.set("userIdv9", listenApp.getBackendUserId());
        app.settings.save();

        Intent intent = getIntent();
        // Handles the "/alexa/" links that onCreate deliberately did not store.
        if (null != intent && intent.getDataString() != null && intent.getDataString().contains("/alexa/")) {
            // Launched from an Alexa account linking process
            AlexaAccountManager.getInstance().setLink(intent.getData());
        }

        if (listenApp.isUserLogInRequired() && !listenApp.isUserLoggedIn()) {
            Intent nextIntent = new Intent(thisActivity, LoginActivity.class);
            startNextActivity(nextIntent);
        } else {
            RevenueCatManager.getInstance().login(app.settings.getString("userIdv9"), listenApp.initFeed.getBrandCode());
            if (listenApp.isUserLoggedIn()) WelredorManager.getInstance().startUserFeed();

            Intent nextIntent = new Intent(thisActivity, listenApp.getMainActivityClass());
            // Forwards the launch extras, such as notification data, to the main activity.
            if (getIntent().getExtras() != null) {
                nextIntent.putExtras(getIntent().getExtras());
            }
            startNextActivity(nextIntent);
        }
    }

    /**
     * Arms the 10 s ad timeout before the load is posted to the UI thread. If the ad loads first,
     * the timer is cancelled and the ad is shown. Startup then continues when the ad is dismissed
     * or fails to show.
     */
    private void loadInterstitialAd() {
        Log.d(TAG, "loadInterstitialAd()");

        setAdCheckTimer();

        runOnUiThread(new Runnable() {
            public void run() {

                Log.d(TAG, "adUnitId: " + listenApp.getAdUnitId());

                if (listenApp.hasAdUnitId()) {
                    AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
                    AdManagerInterstitialAd.load(ListenIntroActivity.this,listenApp.getAdUnitId(), adRequest,
                            new AdManagerInterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(@NonNull AdManagerInterstitialAd interstitialAd) {
                                    mPublisherInterstitialAd = interstitialAd;
                                    Log.i(TAG, "onAdLoaded");

                                    // If the timeout has already continued startup, a late ad is
                                    // kept but not shown.
                                    if (!adDisplayed) {
                                        AnalyticsManager.getInstance().sendPageView("/interstitial/");
                                        cancelAdCheckTimer();

                                        mPublisherInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                                        mPublisherInterstitialAd.show(ListenIntroActivity.this);
                                    }
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    Log.i(TAG, loadAdError.getMessage());
                                    mPublisherInterstitialAd = null;

                                    cancelAdCheckTimer();

                                    if (!adDisplayed) {
                                        adDisplayed = true;
                                        onInitialised();
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Either callback that ends the ad continues startup through onInitialised, but only once,
     * because of adDisplayed.
     */
    private FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            Log.d("TAG", "The ad was dismissed.");

            if (!adDisplayed) {

                AnalyticsManager.getInstance().sendEvent("advert", "close", "interstitial", 0L);

                adDisplayed = true;
                onInitialised();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when fullscreen content failed to show.
            Log.d("TAG", "The ad failed to show.");
            mPublisherInterstitialAd = null;

            if (!adDisplayed) {
                adDisplayed = true;
                onInitialised();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
            // Make sure to set your reference to null so you don't
            // show it a second time.
            mPublisherInterstitialAd = null;
            Log.d("TAG", "The ad was shown.");
        }
    };

    // Return the application ID here
    public String getAppId() {
        // setupFramework stores this value in listenApp.appId. The same applies to the other
        // getters below: whatever an override returns is what the framework receives.
        return null;
    }

    // Return the application's remote configuration file URL
    public String getConfigUrl() {
        return null;
    }

    // Return a resource ID for the default configuration file included in the application assets
    public int getDefaultConfigRes() {
        return 0;
    }

    // Return the class for the intro activity (this class)
    public Class getIntroActivity() {
        return null;
    }

    // Return the class for the application's main streaming service
    public Class getStreamingService() {
        return null;
    }

    // Return the class for the application's notification/remote control receiver
    public Class getStreamingIntentReceiver() {
        return null;
    }

    // Return the class for the application's main on-demand service
    public Class getOnDemandService() {
        return null;
    }

    // Return the class for the application's on-demand service notification/remote control receiver
    public Class getOnDemandIntentReceiver() {
        return null;
    }

    /**
     * Removes any pending task first, so repeated calls leave only one timeout. With no handler
     * there is no ad timeout at all.
     */
    protected void setAdCheckTimer() {
        Log.d(TAG, "setAdCheckTimer()");

        if (handler != null) {
            handler.removeCallbacks(cancelAdCheckTask);
            handler.postDelayed(cancelAdCheckTask, AD_CHECK_TIMEOUT_MSEC);
        }
    }

    protected void cancelAdCheckTimer() {
        Log.d(TAG, "cancelAdCheckTimer()");

        if (handler != null) {
            handler.removeCallbacks(cancelAdCheckTask);
        }
    }

    /**
     * When the ad has not finished within the 10 s timeout, marks it done and continues startup
     * without it.
     */
    private Runnable cancelAdCheckTask = new Runnable() {
        public void run() {
            Log.d(TAG, "cancelAdCheckTask()");

            if (!adDisplayed) {
                adDisplayed = true;
                onInitialised();
            }
        }
    };

    /**
     * 1000 * 60 gives a 60000 ms limit for framework-to-feeds startup.
     */
    protected void setInitTimer() {
        Log.d(TAG, "setInitTimer()");

        if (handler != null) {
            handler.removeCallbacks(onInitTimerTask);
            handler.postDelayed(onInitTimerTask, 1000 * INIT_TIMEOUT_SECS);
        }
    }

    protected void stopInitTimer() {
        Log.d(TAG, "stopInitTimer()");

        if (handler != null) {
            handler.removeCallbacks(onInitTimerTask);
        }
    }

    /**
     * When the init timer fires, the no-data screen opens; startupFailed keeps that to a single
     * failure screen.
     */
    private Runnable onInitTimerTask = new Runnable() {
        public void run() {
            Log.d(TAG, "onInitTimerTask()");

            startNoDataActivity();
        }
    };

    private void startNoInternetActivity() {
        Log.d(TAG, "INIT startNoInternetActivity()");

        if (!startupFailed) {
            startupFailed = true;

            // Stops the init feed and drops its observers, so a late result cannot resume startup
            // after the failure screen opens.
            if (listenApp != null && listenApp.initFeed != null) {
                listenApp.initFeed.stopFeed();
                listenApp.initFeed.deleteObservers();
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    Intent noInternetIntent = new Intent(ListenIntroActivity.this, NoInternetActivity.class);
                    startActivity(noInternetIntent);
                }
            });
        } else {
            Log.e(TAG, "INIT startupFailed = true");
        }
    }

    /**
     * Works like startNoInternetActivity, but opens NoDataActivity. Both share startupFailed, so
     * only the first failure shows its screen.
     */
    private void startNoDataActivity() {
        Log.d(TAG, "INIT startNoDataActivity()");

        if (!startupFailed) {
            startupFailed = true;

            if (listenApp != null && listenApp.initFeed != null) {
                listenApp.initFeed.stopFeed();
                listenApp.initFeed.deleteObservers();
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    Intent noDataIntent = new Intent(ListenIntroActivity.this, NoDataActivity.class);
                    startActivity(noDataIntent);
                }
            });
        } else {
            Log.e(TAG, "INIT startupFailed = true");
        }
    }

    private void startNextActivity(Intent intent) {
        Log.d(TAG, "startNextActivity()");

        try {
            // StationManager is initialised even when startup has failed; only the navigation is
            // skipped.
            StationManager.getInstance().init();

            Log.d(TAG, "startupFailed: " + startupFailed);

            if (!startupFailed) {
                final Intent nextIntent = intent;
                // this start got as far as the next screen: later starts are not the first run
                app.settings.set("nextScreenReached", true);
                app.settings.save();

                // Posted to the UI thread because callers can run on feed or ad callback threads.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "startActivity()");
                        Log.d(TAG, "intent: " + String.valueOf(nextIntent));

                        startActivity(nextIntent);
                    }
                });

            } else {
                Log.e(TAG, "startupFailed = true");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Copies a legacy integer "userId" into "userIdv9" as a string, so 42 becomes "42". It runs on
     * every fresh start while the old key exists, and startListening later overwrites the value
     * with the backend id.
     */
    private void migrateUserId() {
        if (app.settings.contains("userId")) {
            final int userId = app.settings.getInt("userId");
            app.settings.set("userIdv9", String.valueOf(userId));

            app.settings.save();
        }
    }
}
