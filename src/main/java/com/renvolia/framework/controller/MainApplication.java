/*
 * Boots the app's framework and then routes every live-stream and on-demand command either to a
 * connected cast session or to the local player inherited from StreamingApplication. initFramework
 * does its setup on the calling thread and then starts a worker thread. That thread waits for the
 * network and loads shared settings, config, analytics, adverts and stations in that order, and it
 * reports one InitStatus to the registered listener; a 60-second handler timeout acts as a
 * backstop. Nearly every playback method first asks AimChromecast.getInstance().isConnected(), and
 * update() moves playing audio onto the cast device when a connection appears. Activity lifecycle
 * events, a screen-off receiver and an optional 500 ms timer track foreground state, which decides
 * when media notifications are shown or hidden.
 */
package com.renvolia.framework.controller;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.renvolia.framework.R;
import com.renvolia.framework.analytics.Analytics;
import com.renvolia.framework.analytics.AudioMode;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.chromecast.AimChromecastType;
import com.renvolia.framework.model.DynamicHostManager;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.model.okhttp3.AimAdvertFeed;
import com.renvolia.framework.model.okhttp3.AimAdvertManager;
import com.renvolia.framework.model.okhttp3.ConfigFeed;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.model.okhttp3.PlayoutFeed;
import com.renvolia.framework.model.okhttp3.SharedSettingsManager;
import com.renvolia.framework.model.okhttp3.StationsFeed;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.OnDemandServiceBinder;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.player.StreamingServiceBinder;
import com.renvolia.framework.player.UrlDecorationListener;
import com.renvolia.framework.utils.ActivityHistory;
import com.renvolia.framework.utils.Installation;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;
import com.renvolia.framework.utils.Version;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends StreamingApplication implements Observer, LifecycleObserver {

    /**
     * Assigned as the first step of onCreate and read through getInstance(), so it is null until
     * the platform has created the application object.
     */
    protected static MainApplication theApp;

    /**
     * Holds the handler that was installed before onCreate replaced it. handleUncaughtException
     * passes every crash on to it after saving the trace, so the platform's normal crash handling
     * still runs.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Sent as custom data with every cast request made in this class. setLiveCustomChromecastData
     * swaps in a new object rather than merging keys into this one.
     */
    protected JSONObject customChromecastData = new JSONObject();
    /**
     * Entries copied into the cast MediaMetadata by addCustomMediaMetadata when live audio is
     * cast. A null map is tolerated and simply skips the copy.
     */
    protected HashMap<String, String> customChromecastMetadata = new HashMap<String, String>();

    /**
     * Activity class handed to every notification init call below. It stays null unless the host
     * app calls setIntroActivityClass, and null is then passed through unchanged.
     */
    public Class introActivityClass;


    protected String chromecastApplicationId;

    /**
     * When true, initFramework starts the notification polling timer and copies this flag into the
     * static fields of the streaming, on-demand and cast service classes. It must therefore be set
     * before initFramework to have any effect there.
     */
    protected boolean useNewNotificationBehaviour;

    /**
     * Receives the single InitStatus callback; updateStatus clears it after the first delivery, so
     * each init run reports at most once.
     */
    private FrameworkInitialisedListener frameworkInitialisedListener;

    public interface FrameworkInitialisedListener {
        public void onFrameworkInitialised(InitStatus status, Object data);
    }

    /**
     * One of these values reaches the listener per initFramework call: from the worker thread for
     * load results, or from the handler for STATUS_TIMEOUT. STATUS_OTA_UPDATE_AVAILABLE carries
     * the update JSON as data, and every other status carries null.
     */
    public enum InitStatus {
        STATUS_NO_NETWORK,
        STATUS_NO_STATIONS,
        STATUS_NO_CONFIG,
        STATUS_OTA_UPDATE_AVAILABLE,
        STATUS_FORCE_UPDATE,
        STATUS_DISABLED,
        STATUS_INITIALISED,
        STATUS_TIMEOUT,
        STATUS_UNEXPECTED_ERROR
    }

    private AdvertisingIdClient.Info advertisingIdClientInfo;
    private Class alarmReceiverClass;
    private Class reminderReceiverClass;

    /**
     * The timer is created by initFramework only when useNewNotificationBehaviour is set, and
     * cancelled by stopTimers. Its task is rebuilt on every init because a cancelled Timer cannot
     * be rescheduled.
     */
    private Timer notificationTimer;
    private TimerTask notificationTimerTask;

    public Class getChromecastServiceClass() {
        return chromecastServiceClass;
    }

    public void setChromecastServiceClass(Class chromecastServiceClass) {
        this.chromecastServiceClass = chromecastServiceClass;
    }

    public Class chromecastServiceClass;

    public void setUseNewNotificationBehaviour(boolean useNewNotificationBehaviour) {
        this.useNewNotificationBehaviour = useNewNotificationBehaviour;
    }

    public boolean isUseNewNotificationBehaviour() {
        return this.useNewNotificationBehaviour;
    }

    protected boolean showNewNotificationInForeground = false;

    public void setShowNewNotificationInForeground(boolean showNewNotificationInForeground) {
        this.showNewNotificationInForeground = showNewNotificationInForeground;
    }

    public boolean isShowNewNotificationInForeground() {
        return this.showNewNotificationInForeground;
    }

    public boolean locationPermissionAllow;
    public Location currentLocation;

    public static MainApplication getInstance() {
        return theApp;
    }


    /**
     * Reads versionCode for this app's own package. A NameNotFoundException is rethrown unchecked,
     * so a caller never receives a fallback value.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Shared history object that other parts of the framework can reach through the application
     * instance; nothing in this class reads or writes it.
     */
    public ActivityHistory activityHistory = new ActivityHistory();

    /**
     * Builds the task polled by notificationTimer. Its own notificationShowing flag makes it act
     * only on a change: when the app becomes visible and unlocked it hides both notifications
     * once, and when the app goes to the background or the device locks it shows them once, rather
     * than re-posting on every 500 ms tick. It runs on the Timer's own thread and reads the static
     * foreground flag maintained by setForeground.
     */
    private void initializeNotificationTimerTask() {

        notificationTimerTask = new TimerTask() {
            public boolean notificationShowing = false;

            public void run() {
                KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // A locked device is treated like a backgrounded app, so notifications are offered
                // even while an activity is still counted as started.
                boolean locked = myKM.inKeyguardRestrictedInputMode();
                if (!MainApplication.isBackground() && !locked) {
                    // App is visible and unlocked, so hide any notification that is showing
                    if (this.isNotificationShowing()) {
                        hideOnDemandNotification();
                        hideStreamingNotification();
                        this.setNotificationShowing(false);
                    }
                } else if (!this.isNotificationShowing()) {
                    if (isOnDemandPlaying()) {
                        // A blank title is used instead of null when no on-demand item has been
                        // selected.
                        String title = currentOnDemand == null ? "" : currentOnDemand.title;
                        showOnDemandNotification(title);
                    }
                    if (isPlaying()) {
                        // Uses the station's "name" value as the notification title, or a blank
                        // string when no station is set.
                        String stationName = currentStation != null ? currentStation.getValue("name") : "";
                        showStreamingNotification(stationName);
                    }
                    this.setNotificationShowing(true);
                }
            }

            private boolean isNotificationShowing() {
                return this.notificationShowing;
            }

            public void setNotificationShowing(boolean showing) {
                this.notificationShowing = showing;
            }
        };

    }

    public Analytics analytics = null;
    public StationsFeed stations = null;
    public ConfigFeed config = null;
    public AimAdvertFeed aimAdverts = null;
    public PlayoutFeed playoutFeed = null;
    public PlayoutFeed epgFeed = null;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * its callbacks, including the init timeout, run on that thread.
     */
    public Handler handler = new Handler();
    public Settings settings;
    public Station currentStation;
    public OnDemandItem currentOnDemand;

    public AudioManager audioManager = null;

    /**
     * Rewind applied by update() when on-demand playback moves to a cast device: a local position
     * above this value resumes that much earlier, and anything at or below it restarts from 0.
     */
    public int REWIND_INTERVAL_MSECS = 15000;
    /**
     * Raw resource passed to aimAdverts.load next to the feed URL when adverts pre-loading is
     * switched on in the config.
     */
    protected int aimAdvertsResourceId = R.raw.aim_adverts;
    protected String httpBasicAuthUsername = null;
    protected String httpBasicAuthPassword = null;
    public String onDemandName = null;
    public String stationName = null;

    @Override
    public void onCreate() {
        // Assigned before anything else so that code reached from the later steps, including
        // super.onCreate, can already use getInstance().
        theApp = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Settings are loaded before the crash handler is installed, so handleUncaughtException
        // normally finds them already present.
        loadSettings();

        // Captured before the replacement is installed; reading it afterwards would return the new
        // handler, and forwarding crashes to it would loop.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                handleUncaughtException(thread, exception);
            }
        });

        android.util.Log.d("MainApplication", "Aim Framework v499");
        // The parent's onCreate runs last, after settings and the crash handler are in place, so a
        // crash during its setup is still recorded for upload on the next run.
        super.onCreate();
    }

    /**
     * Settings are named after the app_name string resource. If that resource is missing, the
     * trace is printed and settings stays a fresh, unloaded object rather than null.
     */
    protected void loadSettings() {
        settings = new Settings();
        try {
            settings.load(this.getApplicationContext(), this.getString(R.string.app_name));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setInitialisedListener(FrameworkInitialisedListener listener) {
        frameworkInitialisedListener = listener;
    }

    /**
     * Shared settings come from this URL, with the raw resource as the bundled copy; both are
     * passed to SharedSettingsManager.load during init. Override them with
     * setSharedSettingsLocation before initFramework.
     */
    private String sharedSettingsUrl = "http://config.example/startup/shared_settings_android.json.enc";
    private int sharedSettingsResourceId = R.raw.shared_settings_android_enc;

    public void setSharedSettingsLocation(String url, int resId) {
        Log.d("setSharedSettingsLocation(" + url + ", " + resId + ")");
        sharedSettingsUrl = url;
        sharedSettingsResourceId = resId;
    }

    /**
     * While configUrl stays null the init thread skips config and everything that depends on it:
     * analytics, the force-update and disable checks, adverts and crash upload. A resource id of
     * -1 means no bundled copy.
     */
    private String configUrl = null;
    private int configResourceId = -1;

    public void setConfigLocation(String url, int resId) {
        Log.d("setConfigLocation(" + url + ", " + resId + ")");
        configUrl = url;
        configResourceId = resId;
    }

    /**
     * The stations feed is loaded only when stationsUrl is set; -1 means no bundled resource.
     */
    private String stationsUrl = null;
    private int stationsResourceId = -1;

    public void setStationsLocation(String url, int resId) {
        Log.d("setStationsLocation(" + url + ", " + resId + ")");
        stationsUrl = url;
        stationsResourceId = resId;
    }

    public void setIntroActivityClass(Class clazz) {
        introActivityClass = clazz;
    }

    public void setAlarmReceiverClass(Class clazz) {
        alarmReceiverClass = clazz;
    }

    public void setReminderReceiverClass(Class clazz) {
        reminderReceiverClass = clazz;
    }

    public Class getAlarmReceiverClass() {
        return alarmReceiverClass;
    }

    public Class getReminderReceiverClass() {
        return reminderReceiverClass;
    }

    /**
     * This overload passes prioritiseCache = false, so shared settings and config are fetched from
     * the network whenever it is connected.
     */
    public void initFramework(FrameworkInitialisedListener listener) {
        this.initFramework(listener, false);
    }

    /**
     * Cancels any earlier notification timer before possibly starting a new one, so repeated init
     * calls never leave two timers polling. The first run comes after 500 ms and then every 500
     * ms. This path always enables standard analytics events.
     */
    public void initFramework(FrameworkInitialisedListener listener, boolean prioritiseCache) {
        stopTimers();

        if (useNewNotificationBehaviour) {
            initializeNotificationTimerTask();

            notificationTimer = new Timer();
            notificationTimer.schedule(notificationTimerTask, 500, 500);
        }

        this.initFramework(listener, true, prioritiseCache);
    }

    /**
     * Safe to call repeatedly: the null check plus reset makes a second call a no-op.
     */
    protected void stopTimers() {
        if (notificationTimer != null) {
            notificationTimer.cancel();
            notificationTimer = null;
        }
    }

    /**
     * Prepares state on the calling thread and does all network and disk loading on a new worker
     * thread. The listener is stored and the init timer armed before the thread starts, so any
     * result, or STATUS_TIMEOUT after INIT_TIMEOUT_SECS (60 s, posted as 60000 ms), reaches the
     * caller. frameworkInitialising stays true until updateStatus clears it.
     */
    public void initFramework(FrameworkInitialisedListener listener, boolean createStandardAnalyticsEvents, boolean prioritiseCache) {
        frameworkInitialising = true;

        this.init();

        frameworkInitialisedListener = listener;

        // These static flags are copied here so that services created after init pick up the same
        // notification behaviour as this object.
        StreamingServiceBinder.useNewNotificationBehaviour = useNewNotificationBehaviour;
        OnDemandServiceBinder.useNewNotificationBehaviour = useNewNotificationBehaviour;
        AimChromecastService.useNewNotificationBehaviour = useNewNotificationBehaviour;

        // Both feeds are created fresh on every init and bound to this object's handler; clean()
        // later removes their observers and stops them.
        playoutFeed = new PlayoutFeed(handler, 0);
        epgFeed = new PlayoutFeed(handler, 0);

        setInitTimer(INIT_TIMEOUT_SECS);

        // Init hosts
        DynamicHostManager.getInstance().initHosts(this);

        Thread t = new Thread() {
            public void run() {
                try {
                    // Touch InstallationUUID
                    Installation.id(MainApplication.this);

                    // Create a reference to the shared singleton instance of SharedSettingsManager
                    SharedSettingsManager sharedSettingsManager;

                    // Abort loading if network is required and is not available after a short wait
                    if (networkRequired) {
                        // Polls up to 5 times with a WAIT_FOR_WIFI_INTERVAL sleep between checks,
                        // so it waits at most 5 × 2000 ms = 10 s and leaves early once connected.
                        // An interrupt only cuts one sleep short; the loop carries on.
                        for (int ii = 0; ii < 5; ii++) {
                            if (!Utils.isNetworkConnected(MainApplication.this.getApplicationContext())) {
                                try {
                                    sleep(WAIT_FOR_WIFI_INTERVAL);
                                } catch (InterruptedException e) {
                                }
                            } else {
                                break;
                            }
                        }
                    }

                    // Connectivity is read again after the wait. When networkRequired is false the
                    // wait is skipped, and a missing network leads to offline mode at the end of
                    // this thread instead of a failure.
                    boolean networkConnected = Utils.isNetworkConnected(app);
                    boolean initSuccess = true;

                    // Fail, updating status to STATUS_NO_NETWORK, if network is not available
                    if (!networkConnected && networkRequired) {
                        updateStatus(InitStatus.STATUS_NO_NETWORK, null);
                        return;
                    }

                    // The platform's http.agent property becomes the default user agent before any
                    // feed request is made.
                    Feed.setDefaultUserAgent(System.getProperty("http.agent"));

                    // Load shared settings (singleton)

                    sharedSettingsManager = SharedSettingsManager.getInstance();

                    // With prioritiseCache the last argument is false instead of the connectivity
                    // flag. The refresh block after STATUS_INITIALISED repeats this load with
                    // true.
                    if (prioritiseCache) {
                        Log.d("Prioritise cache : loading shared settings");
                        sharedSettingsManager.load(getApplicationContext(), sharedSettingsUrl, sharedSettingsResourceId, false);
                    } else {
                        sharedSettingsManager.load(getApplicationContext(), sharedSettingsUrl, sharedSettingsResourceId, networkConnected);
                    }

                    if (configUrl != null) {
                        Log.d("configUrl != null");
                        // Load config
                        config = new ConfigFeed();
                        // The config feed authenticates with credentials taken from shared
                        // settings, which is why shared settings must be loaded first.
                        config.setHTTPAuthorization(sharedSettingsManager.getConfigUsername(), sharedSettingsManager.getConfigPassword());

                        if (prioritiseCache) {
                            Log.d("Prioritise cache : loading config");
                            initSuccess = config.load(getApplicationContext(), configUrl, configResourceId, false);
                        } else {
                            initSuccess = config.load(getApplicationContext(), configUrl, configResourceId, networkConnected);
                        }

                        Log.d("config load success: " + initSuccess);

                        // A failed config load ends init with STATUS_NO_CONFIG, so analytics,
                        // adverts and stations are never set up in that run.
                        if (!initSuccess) {
                            updateStatus(InitStatus.STATUS_NO_CONFIG, null);
                            return;
                        }

                        // Init analytics
                        analytics = getNewAnalytics();

                        analytics.setAppName(appName);
                        analytics.configureAnalytics();
                        analytics.setStandardEvents(createStandardAnalyticsEvents);

                        // A session start and a foreground event are recorded at init, separately
                        // from the ones setForeground sends on later transitions.
                        if (analytics.aimAnalytics != null) {
                            analytics.aimAnalytics.initEnabledEventTypes(config.getValue("analytics", "aimAnalyticsEnabledEventTypes"));
                            analytics.aimAnalytics.sessionStart();
                        }

                        if (analytics != null && analytics.aimAnalytics != null) {
                            analytics.aimAnalytics.appEnterForeground();
                        }

                        // Check if app updated is required
                        if (checkAppUpdated()) {
                            updateStatus(InitStatus.STATUS_FORCE_UPDATE, null);
                            return;
                        }

                        // Check if app is disabled
                        if (checkAppDisabled()) {
                            updateStatus(InitStatus.STATUS_DISABLED, null);
                            return;
                        }

                        //  Load Android Advertising Id
                        setAndroidAdvertisingId();

                        //  Init AIM ADVERTS
                        initAimAdverts(sharedSettingsManager);

                        // Check for cached crash report
                        try {
                            // A trace saved by handleUncaughtException in an earlier run is
                            // uploaded here and then deleted, so it is sent once. CrashReportTime
                            // is left in place and overwritten by the next crash. Any failure is
                            // ignored and init continues.
                            if (config.hasValue("misc", "aimCrashReportUrl") && settings.contains("CrashReportStackTrace")) {
                                sendCrashReport(settings.getString("CrashReportStackTrace"), settings.getString("CrashReportTime"));

                                settings.delete("CrashReportStackTrace");
                                settings.save();
                            }
                        } catch (Exception exception) {
                        }
                    }

                    if (stationsUrl != null) {
                        Log.d("stationsUrl != null");
                        // Load stations list if stationsUrl has been set
                        stations = new StationsFeed();
                        stations.setHTTPAuthorization(sharedSettingsManager.getConfigUsername(), sharedSettingsManager.getConfigPassword());

                        // Stations always use the live connectivity flag; prioritiseCache does not
                        // affect them. A failure ends init with STATUS_NO_STATIONS.
                        initSuccess = stations.load(getApplicationContext(), stationsUrl, stationsResourceId, networkConnected);

                        if (!initSuccess) {
                            updateStatus(InitStatus.STATUS_NO_STATIONS, null);
                            return;
                        }
                    }

                    // Check for any strict mode issues from AIM
                    checkStrictMode();

                    // Allow Chromecast implementation to initialise on the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Initialise Chromecast implementation
                            checkChromecast();
                        }
                    });

                    //  Enable WebView debugging
                    if (Build.VERSION.SDK_INT >= 19) {
                        if (config != null && config.hasValue("misc", "webViewDebugEnable") && config.getValue("misc", "webViewDebugEnable").equalsIgnoreCase("true")) {
                            try {
                                if (frameworkInitialisedListener != null && (frameworkInitialisedListener instanceof FragmentActivity)) {
                                    // call on Ui thread
                                    ((FragmentActivity) frameworkInitialisedListener).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            WebView.setWebContentsDebuggingEnabled(true);
                                        }
                                    });
                                }
                            } catch (Exception exception) {
                            } catch (Error error) {
                            }

                        }
                    }

                    // Check if app update is available
                    if (networkConnected) {
                        // checkAppUpdate returns null on every path, so a connected run reaches
                        // STATUS_INITIALISED here unless an earlier step returned.
                        JSONObject updateInfo = checkAppUpdate();
                        if (updateInfo != null) {
                            updateStatus(InitStatus.STATUS_OTA_UPDATE_AVAILABLE, updateInfo);
                            return;
                        } else {
                            frameworkInitialised = true;

                            updateStatus(InitStatus.STATUS_INITIALISED, null);

                            // After success has been reported, shared settings are reloaded with
                            // the network allowed and the config is fetched into a separate
                            // ConfigFeed. This refreshes the caches for the next launch, while the
                            // config object used in this session stays the cached copy loaded
                            // above.
                            if (prioritiseCache) {
                                Log.d("Prioritise cache : loading shared settings for cache in preparation for the next launch");
                                SharedSettingsManager ssmcache = SharedSettingsManager.getInstance();
                                sharedSettingsManager.load(getApplicationContext(), sharedSettingsUrl, sharedSettingsResourceId, true);
                                Log.d("Prioritise cache : loading config for cache in preparation for the next launch");
                                ConfigFeed configcache = new ConfigFeed();
                                configcache.setHTTPAuthorization(ssmcache.getConfigUsername(), ssmcache.getConfigPassword());
                                if (configUrl != null) {
                                    configcache.load(getApplicationContext(), configUrl, configResourceId, true);
                                }
                            }
                        }
                    } else {
                        // Reachable only when networkRequired is false, because a required but
                        // missing network returned earlier with STATUS_NO_NETWORK.
                        offlineMode = true;
                        frameworkInitialised = true;
                        updateStatus(InitStatus.STATUS_INITIALISED, null);
                    }
                } catch (Exception exception) {
                    // Any exception thrown anywhere in the worker thread ends init with
                    // STATUS_UNEXPECTED_ERROR.
                    Log.e("Exception: " + exception.getMessage());
                    exception.printStackTrace();

                    updateStatus(InitStatus.STATUS_UNEXPECTED_ERROR, null);
                }
            }
        };
        t.start();
    }

    /**
     * Reads config directly, so it is called only from the config branch of init, after config has
     * loaded. The feed is handed to the AimAdvertManager singleton. When a feed URL is configured
     * and aimAdvertsPreLoad is "true", the feed is fetched through the manager's URL with the
     * bundled resource as fallback; in every other case only the cache is read through init. A
     * null manager returns before aimAdverts is touched.
     */
    protected void initAimAdverts(SharedSettingsManager sharedSettingsManager) {
        if (sharedSettingsManager == null) {
            return;
        }

        aimAdverts = getNewAdvertsFeed();
        aimAdverts.setHTTPAuthorization(sharedSettingsManager.getConfigUsername(), sharedSettingsManager.getConfigPassword());

        AimAdvertManager ssm = AimAdvertManager.getInstance();
        ssm.setAdvertFeed(aimAdverts);

        String advertsFeedUrl = config.getValue("ads", "aimAdvertsUrl");
        if (advertsFeedUrl != null) {
            ssm.setAdvertFeedUrl(advertsFeedUrl, null);
            if (config.hasValue("ads", "aimAdvertsPreLoad") && config.getValue("ads", "aimAdvertsPreLoad").equalsIgnoreCase("true")) {
                // aimAdvertsUrl has been set, load the adverts feed
                aimAdverts.load(this.getApplicationContext(), ssm.getAdvertFeedUrl(), aimAdvertsResourceId);
            } else {
                // aimAdvertsUrl has been set and pre load has not been defined try to load the advert feed cache only
                aimAdverts.init(this.getApplicationContext());
            }
        } else {
            // aimAdvertsUrl has not been set, try to load the advert feed cache only
            aimAdverts.init(this.getApplicationContext());
        }
    }

    /**
     * Factory for the advert feed; it is protected so a subclass can return its own feed type.
     */
    protected AimAdvertFeed getNewAdvertsFeed() {
        return new AimAdvertFeed(this.getApplicationContext());
    }

    /** Tells analytics whether the audio plays through Android Auto, a TV or the device itself. */
    private void setAnalyticsAudioMode() {
        if (analytics != null) {
            // Android Auto takes precedence over TV, and TV over the default. Cast mode is never
            // chosen here; the cast branches set CHROMECAST_MODE themselves.
            if (androidAutoEnabled) {
                analytics.setCurrentAudioMode(AudioMode.ANDROID_AUTO_MODE);
            } else if (isTV()) {
                analytics.setCurrentAudioMode(AudioMode.ANDROID_TV_MODE);
            } else {
                analytics.setCurrentAudioMode(AudioMode.DEFAULT_MODE);
            }
        }
    }

    /**
     * Factory for analytics; it receives the loaded config, so it is only meaningful after config
     * has loaded.
     */
    protected Analytics getNewAnalytics() {
        return new Analytics(this.getApplicationContext(), config);
    }

    public void init() {
        super.init();
    }

    /**
     * Defaults to true: init waits for a network and fails with STATUS_NO_NETWORK without one.
     * When false, an offline start sets offlineMode and still reports STATUS_INITIALISED.
     */
    private boolean networkRequired = true;

    public boolean isNetworkRequired() {
        return networkRequired;
    }

    public void setNetworkRequired(boolean required) {
        networkRequired = required;
    }

    private boolean offlineMode = false;

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean mode) {
        offlineMode = mode;
    }

    /**
     * Does nothing unless config has chromecastEnabled set to "true". The application id is
     * optional and may stay null, and "v3" switches the static cast version before initialise.
     * Registering this object as an observer is what lets update() react to cast connection
     * changes.
     */
    protected void checkChromecast() {
        if (config == null) {
            return;
        }

        if (config.hasValue("app", "chromecastEnabled") && config.getValue("app", "chromecastEnabled").equalsIgnoreCase("true")) {
            if (config.hasValue("app", "chromecastApplicationId")) {
                chromecastApplicationId = config.getValue("app", "chromecastApplicationId");
            }

            if (config.hasValue("app", "chromecastVersion") && Utils.safeStringCompare(config.getValue("app", "chromecastVersion"), "v3")) {
                AimChromecast.castVersion = AimChromecast.CastVersionType.V3;
            }

            AimChromecast.getInstance().initialise(this, chromecastApplicationId, chromecastServiceClass);

            AimChromecast.getInstance().addObserver(this);
        }
    }

    private static final String CHROMECAST_ACTION = "Chromecast";
    private static final String CATEGORY_DEVICE = "Device";
    private static final String CHROMECAST_CONNECT = CHROMECAST_ACTION + " Connect";

    /**
     * Returns null whether or not autoUpdate is "true", so the worker thread never reports
     * STATUS_OTA_UPDATE_AVAILABLE through this method.
     */
    private JSONObject checkAppUpdate() {
        if(config == null) {
            return null;
        }

        if(config.hasValue("app", "autoUpdate") && config.getValue("app", "autoUpdate").equalsIgnoreCase("true")) {
            // The OTA update check is currently disabled
        }
        return null;
    }

    // No strict mode policy is currently applied
    private void checkStrictMode() {
        // Returns immediately without config; with config it also does nothing further.
        if(config == null) {
            return;
        }
    }

    /**
     * Splits the version name at its last dot: for example "3.2.145" gives version "3.2" and build
     * "145", and both go into the query string with the package name and device id. Returns the
     * server's JSON only when CanUseThisBuild is true and DownloadUrl is neither null nor the text
     * "null". Any other reply, a missing key, a parse error or a network failure gives null.
     */
    private JSONObject otaUpdateStatus() {
        String versionString = Utils.getVersionName(this.getApplicationContext(), this.getClass());
        String versionNumber = versionString.substring(0, versionString.lastIndexOf('.'));
        String buildNumber = versionString.substring(versionString.lastIndexOf('.') + 1);
        String url = config.getValue("app", "autoUpdateBaseUrl") + "ota/startup?platform=android&bundleid=" + this.getPackageName() + "&udid=" + Utils.getUdid(this.getApplicationContext()) + "&version=" + versionNumber + "&build=" + buildNumber;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // Runs synchronously through execute(), so it blocks its caller for up to the 5-second
            // timeouts set in buildClient.
            Response response = buildClient().newCall(request).execute();

            if (response.isSuccessful()) {
                String jsonString = response.body().string();
                response.body().close();

                if (jsonString != null) {
                    JSONObject json;
                    try {
                        json = new JSONObject(jsonString);
                        if (json.getBoolean("CanUseThisBuild")) {
                            // We have an update available
                            String downloadUrl = json.getString("DownloadUrl");

                            if(downloadUrl != null && !downloadUrl.equalsIgnoreCase("null")) {
                                return json;
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("Failed to parse JSON");
                    }
                }
            }
        } catch (Exception exception) {
            Log.e("Exception: " + exception.getMessage());
            exception.printStackTrace();
        }
        return null;
    }

    // Private constants
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int NOTIFICATION_UPDATE_RATE = 500;

    /**
     * The single exit point of init: it cancels the timeout, clears frameworkInitialising and
     * delivers the status once. It is called from the worker thread for load results and from the
     * handler for timeouts, so the listener runs on whichever thread called it and must switch
     * threads itself before touching UI.
     */
    protected void updateStatus(InitStatus status, Object data) {
        Log.d("updateStatus(" + status.toString() + ", Object data)");

        stopInitTimer();

        frameworkInitialising = false;

        if (frameworkInitialisedListener != null) {
            frameworkInitialisedListener.onFrameworkInitialised(status, data);

            // Only send the callback once
            frameworkInitialisedListener = null;
        }
    }

    private static final int WAIT_FOR_WIFI_TIME = 10000;
    private static final int WAIT_FOR_WIFI_INTERVAL = 2000;

    public boolean frameworkInitialised = false;
    public boolean frameworkInitialising = false;

    public boolean exiting = false;

    private static final int INIT_TIMEOUT_SECS = 60;
    private static final int OKHTTP_TIMEOUT_SECS = 5;
    // 60 second timeout for init process
    private Runnable onInitTimerTask = new Runnable() {
        public void run() {
            updateStatus(InitStatus.STATUS_TIMEOUT, null);
        }
    };

    /**
     * Removes any pending timeout first, so re-arming replaces the old one instead of adding a
     * second. Seconds become milliseconds as a long, for example 60 → 60000.
     */
    protected void setInitTimer(long secs) {
        handler.removeCallbacks(onInitTimerTask);
        handler.postDelayed(onInitTimerTask, secs * 1000);
    }

    protected void stopInitTimer() {
        handler.removeCallbacks(onInitTimerTask);
    }

    /**
     * Builds a Station from loose values and starts it through the Station overload. setMimeType
     * runs afterwards, so the binder already has the selected stream when the MIME types are
     * applied.
     */
    public void initStream(String id, String name, String description, String imageUrl, boolean openInWebBrowser, boolean parseShoutcastMetaData, String url, String hqMimeType, String lqMimeType) {
        Station station = new Station(id, name, description, imageUrl, url, hqMimeType, lqMimeType);
        initStream(station, openInWebBrowser, parseShoutcastMetaData);

        // Setup MimeType
        setMimeType(hqMimeType, lqMimeType);
    }

    /**
     * Uses the single MIME type for both the high- and low-quality slots.
     */
    public void initStream(String id, String name, String description, String imageUrl, boolean openInWebBrowser, boolean parseShoutcastMetaData, String url, String mimeType) {
        Station station = new Station(id, name, description, imageUrl, url, mimeType, mimeType);
        initStream(station, openInWebBrowser, parseShoutcastMetaData);

        // Setup MimeType
        setMimeType(mimeType, mimeType);
    }

    /**
     * Creates a Station with empty URL and MIME values, so stream URLs must come from elsewhere or
     * the binder receives empty strings.
     */
    public void initStream(String id, String name, String description, String imageUrl, boolean openInWebBrowser, boolean parseShoutcastMetaData) {
        Station station = new Station(id, name, description, imageUrl, "", "", "");
        initStream(station, openInWebBrowser, parseShoutcastMetaData);
    }

    /**
     * Picks the high-quality URL in the order highQualityStreamUrl, streamUrl,
     * lowQualityStreamUrl, and the low-quality URL in the order lowQualityStreamUrl, streamUrl,
     * highQualityStreamUrl. For example, a station with only streamUrl uses it for both, and a
     * station with only a low-quality URL plays that URL in both slots.
     */
    public void initStream(Station station, boolean openInWebBrowser, boolean parseShoutcastMetaData) {
        currentStation = station;

        // Setup URLs
        String hqUrl = currentStation.getValue("highQualityStreamUrl");
        if (hqUrl == null) {
            hqUrl = currentStation.getValue("streamUrl");
            if (hqUrl == null) {
                hqUrl = currentStation.getValue("highQualityStreamUrl");
                if (hqUrl == null) {
                    hqUrl = currentStation.getValue("lowQualityStreamUrl");
                }
            }
        }

        String lqUrl = currentStation.getValue("lowQualityStreamUrl");
        if (lqUrl == null) {
            lqUrl = currentStation.getValue("streamUrl");
            if (lqUrl == null) {
                lqUrl = currentStation.getValue("lowQualityStreamUrl");
                if (lqUrl == null) {
                    lqUrl = currentStation.getValue("highQualityStreamUrl");
                }
            }
        }

        // Without a bound streaming binder only currentStation changes; nothing else is prepared,
        // and the monitor is not started.
        if (streamingServiceBinder != null) {
            // The notification is set up on the cast side while connected, otherwise on the local
            // binder; the stream selection below goes to the local binder in both cases.
            if (AimChromecast.getInstance().isConnected()) {
                AimChromecast.getInstance().initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
            } else {
                streamingServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
            }
            // The description falls back to the station name when the station has no description.
            streamingServiceBinder.setSelectedStream(hqUrl, lqUrl, currentStation.getValue("name"), currentStation.hasValue("description") ? currentStation
                    .getValue("description") : currentStation.getValue("name"), openInWebBrowser);
            streamingServiceBinder.parseShoutcastMetaData = parseShoutcastMetaData;

            monitor.startMonitor();

            if (analytics != null) {
                // Analytics receives the station's id value, not its display name.
                analytics.setStationName(currentStation.getValue("id"));
            }
        }
    }

    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String SHARED_SETTINGS_URL = "http://config.example/startup/shared_settings_android.json.enc";

    /**
     * Sets the inherited playing flag before branching. While connected, the cast request is built
     * only when both a station and a binder exist, because the title, subtitle, media URL and MIME
     * type are all read from the binder's current selection. Local playback likewise needs both.
     */
    public void startStreaming() {
        playing = true;
        AimChromecastType chromecast = AimChromecast.getInstance();

        if (monitor != null) {
            monitor.startMonitor();
        }

        if (chromecast.isConnected()) {
            analytics.setCurrentAudioMode(AudioMode.CHROMECAST_MODE);
            if (currentStation != null) {
                if (streamingServiceBinder != null) {
                    MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);

                    mediaMetadata.putString(MediaMetadata.KEY_TITLE, streamingServiceBinder.getNotificationLine1());
                    mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, streamingServiceBinder.getNotificationLine2());
                    // Custom metadata is added after the title and subtitle, so a custom entry
                    // under the same key is written after those values.
                    addCustomMediaMetadata(mediaMetadata);

                    if (currentStation.hasValue("imageUrl")) {
                        mediaMetadata.addImage(new WebImage(Uri.parse(currentStation.getValue("imageUrl"))));
                    }

                    // The media is marked as a live stream, its content type is mapped through
                    // generateChromcastMimeType, and customChromecastData is attached both here
                    // and in the cast call below.
                    MediaInfo mediaInfo = new MediaInfo.Builder(streamingServiceBinder.getMediaUrl()).setContentType(generateChromcastMimeType(streamingServiceBinder.getMimeType())).setStreamType(MediaInfo.STREAM_TYPE_LIVE).setCustomData(customChromecastData).setMetadata(mediaMetadata).build();

                    AimChromecast.getInstance().initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);

                    chromecast.cast(mediaInfo, true, 0, customChromecastData);
                }
            }
        } else {
            setAnalyticsAudioMode();
            // The notification is initialised before startStreaming so the service has it ready
            // when playback begins; the analytics start event follows.
            if (streamingServiceBinder != null && currentStation != null) {
                streamingServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
                streamingServiceBinder.startStreaming();

                this.sendAnalyticsStreamStart();
            }
        }
    }

    public void setUrlDecorationListener(UrlDecorationListener listener) {
        if (streamingServiceBinder != null) {
            streamingServiceBinder.setUrlDecorationListener(listener);
        }

        if (onDemandServiceBinder != null) {
            onDemandServiceBinder.setUrlDecorationListener(listener);
        }
    }

    /**
     * While connected, the toggle goes to the cast session's on-demand pause/resume; otherwise it
     * goes to the local live stream.
     */
    public void pauseResumeLive() {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().pauseResumeOnDemand();
        } else if (streamingServiceBinder != null) {
            streamingServiceBinder.pauseResumeStreaming();
        }

    }

    /**
     * Sends the station's name value, and only when standard events are enabled; currentStation
     * must be set.
     */
    protected void sendAnalyticsStreamStart() {
        if (this.analytics != null && this.analytics.getStandardEventsEnabled()) {
            this.analytics.sendAnalyticsStreamStart(currentStation.getValue("name"));
        }
    }

    /**
     * While a cast session is connected its state answers alone, and the local player is not
     * consulted.
     */
    public boolean isPlaying() {
        AimChromecastType chromecast = AimChromecast.getInstance();
        if (chromecast.isConnected()) {
            return chromecast.isPlaying();
        } else {
            return super.isPlaying();
        }
    }

    /**
     * A null type becomes "audio/mpeg", and any type containing "x-mpegurl" in any case, for
     * example "audio/x-mpegURL", becomes "application/x-mpegurl". Anything else is returned
     * unchanged.
     */
    public String generateChromcastMimeType(String mimeType) {
        if (mimeType == null) {
            // Default to an audio mimetype
            return "audio/mpeg";
        }

        if (mimeType.toLowerCase().contains("x-mpegurl")) {
            // Return the HLS mimetype expected by Chromecast
            return "application/x-mpegurl";
        }

        return mimeType;
    }

    public void stopStreaming() {
        // The playing flag is cleared before stopping so it is already false whichever path runs.
        playing = false;
        if (AimChromecast.getInstance().isConnected()) {
            stopChromecast();
        } else {
            stopStreamingInternalPlayer();
        }
    }

    /**
     * Stops the cast session and the monitor; unlike the local path it sends no stream-stop
     * analytics.
     */
    private void stopChromecast() {
        AimChromecast.getInstance().stop();
        if (monitor != null) {
            monitor.stopMonitor();
        }
    }

    /**
     * Reports only the local player, ignoring any cast session, unlike isPlaying above.
     */
    protected boolean isStreamingInternalPlayer() {
        return super.isPlaying();
    }

    protected void stopStreamingInternalPlayer() {
        // Needs both a binder and a station; otherwise nothing is stopped and no analytics are
        // sent.
        if (streamingServiceBinder != null && currentStation != null) {
            android.util.Log.e("STOP_STREAMING", "STOP_STREAMING");
            streamingServiceBinder.stopStreaming();

            if (monitor != null) {
                monitor.stopMonitor();
            }

            sendAnalyticsStreamStop();
        }
    }

    /**
     * Sends the station's id value, and only when standard events are enabled.
     */
    protected void sendAnalyticsStreamStop() {
        if (this.analytics != null && this.analytics.getStandardEventsEnabled()) {
            this.analytics.sendAnalyticsStreamStop(currentStation.getValue("id"));
        }
    }

    /**
     * Creates the item with a blank title and description.
     */
    @Deprecated
    public void initOnDemand(String id, String hqUrl, String lqUrl) {
        initOnDemand(new OnDemandItem(id, hqUrl, lqUrl, "", ""));
    }

    public void initOnDemand(String id, String hqUrl, String lqUrl, String title, String description) {
        initOnDemand(new OnDemandItem(id, hqUrl, lqUrl, title, description));
    }

    /**
     * The URL is chosen at selection time: hqUrl on Wi-Fi or LAN, lqUrl otherwise. The local
     * notification is initialised only when the local player is not already playing, so an active
     * notification is not reset. Any exception, for example a null binder, is printed and
     * swallowed, leaving currentOnDemand already set.
     */
    public void initOnDemand(OnDemandItem item) {
        try {
            currentOnDemand = item;
            AimChromecastType noti = AimChromecast.getInstance();
            if (noti.isConnected()) {
                noti.initNotificationOnDemand(introActivityClass, appName, null);
            }
            onDemandServiceBinder.setSelectedStream(Utils.isNetworkWiFiOrLan(this) ? currentOnDemand.hqUrl : currentOnDemand.lqUrl, currentOnDemand.title, currentOnDemand.description);
            if (!onDemandServiceBinder.isPlaying()) {
                onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Out-of-range indexes throw before currentOnDemand changes, and the exception is caught and
     * printed. The same list and index go to both the cast session and the local binder, so either
     * target can continue from the same position in the list.
     */
    public void initOnDemand(OnDemandItem[] onDemandList, int selectedIndex, boolean openInWebBrowser) {
        try {
            currentOnDemand = onDemandList[selectedIndex];
            AimChromecastType chromecast = AimChromecast.getInstance();
            chromecast.setSelectedStreamList(onDemandList, selectedIndex, openInWebBrowser);
            if (chromecast.isConnected()) {
                chromecast.initNotificationOnDemand(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
            }
            onDemandServiceBinder.setSelectedStreamList(onDemandList, selectedIndex, openInWebBrowser);
            if (!onDemandServiceBinder.isPlaying()) {
                onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the array form: get throws before currentOnDemand changes, and both targets receive
     * the same list, index and third argument.
     */
    public void initOnDemand(ArrayList<OnDemandItem> onDemandList, int selectedIndex, boolean parseShoutcastMetaData) {
        try {
            currentOnDemand = onDemandList.get(selectedIndex);
            AimChromecastType chromecast = AimChromecast.getInstance();
            chromecast.setSelectedStreamList(onDemandList, selectedIndex, parseShoutcastMetaData);

            if (chromecast.isConnected()) {
                chromecast.initNotificationOnDemand(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
            }

            onDemandServiceBinder.setSelectedStreamList(onDemandList, selectedIndex, parseShoutcastMetaData);

            if (!onDemandServiceBinder.isPlaying()) {
                onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When true, on-demand analytics identify the item by its title instead of by its URL.
     */
    boolean useTitleAsPodcastId = false;

    public void setUseTitleAsPodcastId(boolean value) {
        useTitleAsPodcastId = value;
    }

    /**
     * While connected, the local player is stopped first so the two never play at once (this also
     * sends the local stop event), and the item is then cast from position 0. Locally, nothing
     * happens if the player is already playing, so a repeated call neither restarts playback nor
     * duplicates the start event. The return value is true on every path.
     */
    public boolean startOnDemand() {

        AimChromecastType chromecast = AimChromecast.getInstance();

        if (chromecast.isConnected()) {
            analytics.setCurrentAudioMode(AudioMode.CHROMECAST_MODE);

            if (currentOnDemand != null) {
                // Stop the player before updating the notification and casting to Chromecast
                if (!isLocalOnDemandStopped()) {
                    stopOnDemandInternalPlayer();
                }

                AimChromecast.getInstance().initNotificationOnDemand(introActivityClass, currentOnDemand.title, currentOnDemand.description, useNewNotificationBehaviour, showNewNotificationInForeground);

                chromecast.castOnDemand(true, 0, customChromecastData);
                // The notification is refreshed after castOnDemand has been called.
                AimChromecast.getInstance().updateNotification();

                monitor.startMonitor();
            }
        } else {
            setAnalyticsAudioMode();

            if (onDemandServiceBinder != null && currentOnDemand != null && !onDemandServiceBinder.isPlaying()) {
                onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
                onDemandServiceBinder.startStreaming();

                if (analytics != null && analytics.getStandardEventsEnabled()) {
                    if (useTitleAsPodcastId) {
                        analytics.sendAnalyticsOnDemandStart(currentOnDemand.title);
                    } else {
                        analytics.sendAnalyticsOnDemandStart(Utils.isNetworkWiFiOrLan(this) ? currentOnDemand.hqUrl : currentOnDemand.lqUrl);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Same as startOnDemand() but starts at initialPosition on whichever target is active;
     * update() uses it to resume a local item on the cast device.
     */
    public void startOnDemand(int initialPosition) {

        AimChromecastType chromecast = AimChromecast.getInstance();

        if (chromecast.isConnected()) {
            analytics.setCurrentAudioMode(AudioMode.CHROMECAST_MODE);

            if (currentOnDemand != null) {

                // Stop the player before updating the notification and casting to Chromecast
                if (!isLocalOnDemandStopped()) {
                    stopOnDemandInternalPlayer();
                }

                AimChromecast.getInstance().initNotificationOnDemand(introActivityClass, currentOnDemand.title, currentOnDemand.description, useNewNotificationBehaviour, showNewNotificationInForeground);
                chromecast.castOnDemand(true, initialPosition, customChromecastData);
                AimChromecast.getInstance().updateNotification();

                monitor.startMonitor();
            }
        } else {
            setAnalyticsAudioMode();

            if (onDemandServiceBinder != null && currentOnDemand != null && !onDemandServiceBinder.isPlaying()) {
                onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
                onDemandServiceBinder.startStreaming(initialPosition);

                if (analytics != null && analytics.getStandardEventsEnabled()) {
                    if (useTitleAsPodcastId) {
                        analytics.sendAnalyticsOnDemandStart(currentOnDemand.title);
                    } else {
                        analytics.sendAnalyticsOnDemandStart(Utils.isNetworkWiFiOrLan(this) ? currentOnDemand.hqUrl : currentOnDemand.lqUrl);
                    }
                }
            }
        }
    }

    /**
     * Stopping while connected goes through stopChromecast, which sends no on-demand stop
     * analytics.
     */
    public void stopOnDemand() {
        if (AimChromecast.getInstance().isConnected()) {
            stopChromecast();
        } else {
            stopOnDemandInternalPlayer();
        }
    }

    /**
     * The stop event identifies the item by title or by URL, with the URL chosen from the network
     * type at the moment of stopping.
     */
    protected void stopOnDemandInternalPlayer() {
        if (onDemandServiceBinder != null) {
            onDemandServiceBinder.stopStreaming();

            if (analytics != null && analytics.getStandardEventsEnabled() && currentOnDemand != null) {
                if (useTitleAsPodcastId) {
                    analytics.sendAnalyticsOnDemandStop(currentOnDemand.title);
                } else {
                    analytics.sendAnalyticsOnDemandStop(Utils.isNetworkWiFiOrLan(this) ? currentOnDemand.hqUrl : currentOnDemand.lqUrl);
                }
            }
        }
    }

    /**
     * While connected, the current item is selected again through initOnDemand before the cast
     * session toggles pause and resume.
     */
    public void pauseResumeOnDemand() {
        if (AimChromecast.getInstance().isConnected()) {
            initOnDemand(currentOnDemand);
            AimChromecast.getInstance().pauseResumeOnDemand();
        } else {
            if (onDemandServiceBinder != null) {
                onDemandServiceBinder.pauseResumeStreaming();
            }
        }
    }

    /**
     * Skips to the next item on the cast session when connected, otherwise on the local binder;
     * nothing happens without either.
     */
    public void nextOnDemand() {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().next();
        } else if (onDemandServiceBinder != null) {
            onDemandServiceBinder.next();
        }

    }

    public void previousOnDemand() {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().previous();
        } else if (onDemandServiceBinder != null) {
            onDemandServiceBinder.previous();
        }
    }

    /**
     * Same routing as nextOnDemand(), with itemId passed through to whichever target is active.
     */
    public void nextOnDemand(int itemId) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().next(itemId);
        } else if (onDemandServiceBinder != null) {
            onDemandServiceBinder.next(itemId);
        }
    }

    public void previousOnDemand(int itemId) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().previous(itemId);
        } else if (onDemandServiceBinder != null) {
            onDemandServiceBinder.previous(itemId);
        }
    }

    /**
     * This and the methods that follow route each query or control to the cast session while
     * connected and to the parent's local player otherwise, so callers do not need to know where
     * audio is playing.
     */
    public OnDemandInfo getOnDemandInfo(String url) {
        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().getOnDemandInfo(url);
        } else {
            return super.getOnDemandInfo(url);
        }
    }

    public void clearOnDemandInfo() {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().clearOnDemandInfo();
        } else {
            super.clearOnDemandInfo();
        }
    }

    public PlayerState getOnDemandState() {
        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().getOnDemandState();
        } else {
            return super.getOnDemandState();
        }
    }

    public int getOnDemandDuration() {
        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().getOnDemandDuration();
        } else {
            return super.getOnDemandDuration();
        }
    }

    public int getOnDemandPosition() {
        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().getOnDemandPosition();
        } else {
            return super.getOnDemandPosition();
        }
    }

    public void forward() {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().forward();
        } else {
            super.forward();
        }
    }

    public void rewind() {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().rewind();
        } else {
            super.rewind();
        }
    }

    public void seekOnDemand(int position) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().seekTo(position);
        } else {
            super.seekOnDemand(position);
        }
    }

    /**
     * The interval is set on both targets so it stays the same after playback switches between the
     * device and the cast session.
     */
    public void setForwardSeekDuration(int fastForwardIntervalSecs) {
        AimChromecast.getInstance().setForwardSeekDuration(fastForwardIntervalSecs);
        super.setForwardSeekDuration(fastForwardIntervalSecs);
    }

    public void setRewindSeekDuration(int rewindIntervalSecs) {
        AimChromecast.getInstance().setRewindSeekDuration(rewindIntervalSecs);
        super.setRewindSeekDuration(rewindIntervalSecs);
    }

    public boolean isOnDemandPlaying() {
        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().isOnDemandPlaying();
        } else {
            return super.isOnDemandPlaying();
        }
    }

    public boolean isOnDemandPaused() {
        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().isPaused();
        } else {
            return super.isOnDemandPaused();
        }
    }

    /**
     * Uses the cast session's stopped state while connected; otherwise the local rule below
     * applies.
     */
    public boolean isOnDemandStopped() {
        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().isStopped();
        } else {
            return isLocalOnDemandStopped();
        }
    }

    /**
     * The local player counts as stopped when it is neither paused nor playing. Cast state is
     * ignored, which lets startOnDemand and update test the device player on its own.
     */
    public boolean isLocalOnDemandStopped() {
        return (!isLocalOnDemandPaused()) && (!isLocalOnDemandPlaying());
    }

    public boolean isLocalOnDemandPaused() {
        return super.isOnDemandPaused();
    }

    public boolean isLocalOnDemandPlaying() {
        return super.isOnDemandPlaying();
    }

    public int getOnDemandPlaylistIdx() {
        if (AimChromecast.getInstance().isConnected()) {
            return AimChromecast.getInstance().getOnDemandPlaylistIdx();
        } else {
            return super.getOnDemandPlaylistIdx();
        }
    }

    public void setOnDemandPlaylistIdx(int index) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().setOnDemandPlaylistIdx(index);
        } else {
            super.setOnDemandPlaylistIdx(index);
        }
    }

    public void updateOnDemandPlaylistIdx(final int updatedIdx) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateOnDemandPlaylistIdx(updatedIdx);
        } else {
            super.updateOnDemandPlaylistIdx(updatedIdx);
        }
    }

    /**
     * While connected, the cast notification is updated; otherwise the parent's on-demand
     * notification is.
     */
    public void updateOnDemandNotification(int resIcon, Bitmap bitmap, String line1, String line2) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(resIcon, bitmap, line1, line2);
        } else {
            super.updateOnDemandNotification(resIcon, bitmap, line1, line2);
        }
    }

    public void updateOnDemandNotification(int resIcon, Bitmap bitmap) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(resIcon, bitmap);
        } else {
            super.updateOnDemandNotification(resIcon, bitmap);
        }
    }

    public void updateOnDemandNotification(int resIcon, String largeIconUrl) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(resIcon, largeIconUrl);
        } else {
            super.updateOnDemandNotification(resIcon, largeIconUrl);
        }
    }

    public void updateStreamingNotification(int smallIcon, int largeIcon, String line1, String line2) {
        if (AimChromecast.getInstance().isConnected()) {
            // The resource is decoded only for the cast path: RGB_565 uses 2 bytes per pixel
            // instead of 4, and a sample size of 1 keeps full resolution.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inSampleSize = 1;
            AimChromecast.getInstance().updateNotification(smallIcon, BitmapFactory.decodeResource(getResources(), largeIcon, options), line1, line2);
        } else {
            super.updateStreamingNotification(smallIcon, largeIcon, line1, line2);
        }
    }

    public void updateStreamingNotification(int smallIcon, Bitmap largeIcon, String line1, String line2) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(smallIcon, largeIcon, line1, line2);
        } else {
            super.updateStreamingNotification(smallIcon, largeIcon, line1, line2);
        }
    }

    /**
     * Same decoding as the four-argument form, for the variant without text lines.
     */
    public void updateStreamingNotification(int smallIcon, int largeIcon) {
        if (AimChromecast.getInstance().isConnected()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inSampleSize = 1;
            AimChromecast.getInstance().updateNotification(smallIcon, BitmapFactory.decodeResource(getResources(), largeIcon, options));
        } else {
            super.updateStreamingNotification(smallIcon, largeIcon);
        }
    }

    public void updateStreamingNotification(int smallIcon, Bitmap largeIcon) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(smallIcon, largeIcon);
        } else {
            super.updateStreamingNotification(smallIcon, largeIcon);
        }
    }

    public void updateStreamingNotification(int smallIcon, String largeIconUrl) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(smallIcon, largeIconUrl);
        } else {
            super.updateStreamingNotification(smallIcon, largeIconUrl);
        }
    }

    public void updateStreamingNotification(int smallIcon, Bitmap largeIcon, String largeIconUrl, String line1, String line2) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(smallIcon, largeIcon, largeIconUrl, line1, line2);
        } else {
            super.updateStreamingNotification(smallIcon, largeIcon, largeIconUrl, line1, line2);
        }
    }

    /**
     * The local binder is updated whenever it exists, regardless of cast state, and then either
     * the cast session or the parent is updated as well.
     */
    public void updateStreamingNotification(int smallIcon, String largeIconUrl, String line1, String line2) {

        if (streamingServiceBinder != null) {
            streamingServiceBinder.updateNotification(smallIcon, largeIconUrl, line1, line2);
        }

        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(smallIcon, largeIconUrl, line1, line2);
        } else {
            super.updateStreamingNotification(smallIcon, largeIconUrl, line1, line2);
        }
    }

    /**
     * Routes the large icon URL to the cast session when connected, otherwise to the streaming
     * binder of the inherited app reference.
     */
    public void updateStreamingNotification(String largeIconUrl) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().updateNotification(largeIconUrl);
        } else {
            app.streamingServiceBinder.updateNotification(largeIconUrl);
        }
    }

    /**
     * Called by the notification timer task when the app goes hidden; routed to the cast session
     * or the local streaming binder.
     */
    public void showStreamingNotification(String title) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().showNotification(title);
        } else {
            app.streamingServiceBinder.showNotification(title);
        }
    }

    public void showOnDemandNotification(String title) {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().showNotification(title);
        } else {
            app.onDemandServiceBinder.showNotification(title);
        }
    }

    /**
     * The local branch null-checks the binder, so hiding before the service is bound does nothing.
     */
    public void hideStreamingNotification() {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().hideNotification();
        } else {
            if (app.streamingServiceBinder != null) {
                app.streamingServiceBinder.hideNotification();
            }
        }
    }

    public void hideOnDemandNotification() {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().hideNotification();
        } else {
            if (app.onDemandServiceBinder != null) {
                app.onDemandServiceBinder.hideNotification();
            }
        }
    }

    /**
     * Tears down in this order: the parent first, then the notification timer, the analytics stop
     * event, the monitor and its observer, both playout feeds, the cast instance, and finally the
     * on-demand service. frameworkInitialised is cleared last, so a later initFramework starts
     * from scratch.
     */
    public void clean() {
        super.clean();

        // Remove Timer(s)
        stopTimers();

        if (analytics != null && analytics.getStandardEventsEnabled()) {
            analytics.sendAnalyticsStop();
        }

        if (monitor != null) {
            monitor.deleteObserver(this);
            monitor.stopMonitor();
        }

        if (playoutFeed != null) {
            playoutFeed.deleteObservers();
            playoutFeed.stopFeed();
        }

        if (epgFeed != null) {
            epgFeed.deleteObservers();
            epgFeed.stopFeed();
        }

        AimChromecast.getInstance().cleanUp();

        // The binder is cleaned and its field nulled before unbinding, and all of that happens
        // only when a binder exists.
        if (onDemandServiceBinder != null) {
            onDemandServiceBinder.clean();
            onDemandServiceBinder = null;
            unbindService(onDemandServiceConnection);
        }

        frameworkInitialised = false;
    }

    /**
     * Length limit applied with substring, so it counts characters: 10 × 1024 = 10240.
     */
    public static final int MAX_STACK_TRACE_SIZE = 10 * 1024; // 10KB
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Stores the trace for upload by the next init, then always forwards the crash to the
     * previously installed handler. Any failure while saving is logged and does not stop the
     * forwarding.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        Log.e("handleUncaughtException (" + e.getMessage() + ")");
        try {
            // Settings are rebuilt from appName if they are missing, so the trace can still be
            // saved.
            if (settings == null) {
                settings = new Settings();
                settings.load(this.getApplicationContext(), this.appName);
            }

            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            if (stacktrace != null) {
                // Only the first crash is kept until init uploads it; later crashes before that do
                // not overwrite the stored trace.
                if (!settings.contains("CrashReportStackTrace")) {
                    if (stacktrace.length() > MAX_STACK_TRACE_SIZE) {
                        stacktrace = stacktrace.substring(0, MAX_STACK_TRACE_SIZE);
                    }

                    settings.set("CrashReportStackTrace", stacktrace);
                    // Stored as whole seconds from the millisecond clock, for example 123,456,789
                    // ms → "123456".
                    settings.set("CrashReportTime", String.valueOf((int) (new Date().getTime() / 1000)));
                    settings.save();

                    if (analytics.aimAnalytics != null) {
                        analytics.aimAnalytics.appCrash(e.getMessage());
                    }
                }
            }

        } catch (Exception exception) {
            Log.e("Exception (" + exception.getMessage() + ")");
        }

        // re-throw critical exception further to the os (important)
        defaultHandler.uncaughtException(thread, e);
    }

    /**
     * Posts the trace as a form with device, OS, app version and installation fields; BUILD is
     * sent empty. The trace is truncated again to MAX_STACK_TRACE_SIZE. The call runs
     * synchronously and ignores the response status, and every failure is logged and swallowed, so
     * init deletes the stored trace even if the upload failed.
     */
    public void sendCrashReport(String stackTrace, String time) {
        try {
            Log.e("sendCrashReport ()");

            if (stackTrace.length() > MAX_STACK_TRACE_SIZE) {
                stackTrace = stackTrace.substring(0, MAX_STACK_TRACE_SIZE);
            }

            Log.e(stackTrace);

            String url = config.getValue("misc", "aimCrashReportUrl");
            if (url != null) {
                FormBody.Builder postBody = new FormBody.Builder();
                postBody.add("PACKAGE_NAME", getPackageName());
                postBody.add("PHONE_MODEL", Build.MODEL);
                postBody.add("MANUFACTURER", Build.MANUFACTURER);
                postBody.add("TIME", time);
                postBody.add("BUILD", "");
                postBody.add("STACK_TRACE", stackTrace);
                postBody.add("ANDROID_VERSION", Utils.getOsVersion());
                postBody.add("APP_VERSION_NAME", Utils.getVersionName(this.getApplicationContext(), this.getClass()));
                postBody.add("APP_VERSION_CODE", String.valueOf(Utils.getVersionCode(this.getApplicationContext(), this.getClass())));
                postBody.add("INSTALLATION_ID", Installation.id(this));

                RequestBody formBody = postBody.build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                Response response = buildClient().newCall(request).execute();
                response.body().close();
            } else {
                Log.e("aimCrashReportUrl not defined");
            }
        } catch (Exception exception) {
            Log.e("Exception: " + exception.getMessage());
            exception.printStackTrace();
        }
    }

    /**
     * clean() runs before exiting is set, so code reading the flag sees it only after teardown.
     */
    public void exit() {
        Log.e("exit ()");
        clean();
        exiting = true;
    }

    /**
     * True only when forceUpdate is "true", a minimum version is configured, and Version ordering
     * places the installed version name below that minimum; a missing config gives false.
     */
    private boolean checkAppUpdated() {
        if (config == null) {
            return false;
        } else {
            return (
                    config.hasValue("app", "forceUpdate") &&
                            config.getValue("app", "forceUpdate").equalsIgnoreCase("true") &&
                            config.hasValue("app", "forceUpdateMinSupportedAppVersion") &&
                            (new Version(Utils.getVersionName(this.getApplicationContext(), this.getClass())).compareTo(new Version(config.getValue("app", "forceUpdateMinSupportedAppVersion")))) < 0);
        }
    }

    /**
     * Sends the push token and installation id as JSON to the URL in the config's gcm section.
     * Without config or that URL nothing is sent, and a null or empty regId also sends nothing.
     * The call runs synchronously, so it must not be called on the main thread.
     */
    protected void sendAlertRegistrationHttpPost(String regId) {
        if (config == null) {
            // We need the config to continue
            return;
        }

        String registrationUrl = config.getValue("gcm", "pushNotificationRegistrationUrl");

        if (registrationUrl == null) {
            // We need the alerts registration URL defined in the config feed, before we can send the registration
            Log.e("AIM Alert Registration URL not defined");
            return;
        }

        // The "#PACKAGE#" placeholder is replaced with this app's package name; for example
        // ".../register/#PACKAGE#" becomes ".../register/" followed by the package name.
        registrationUrl = registrationUrl.replace("#PACKAGE#", getApplicationContext().getPackageName());

        if (regId != null && regId.length() > 0) {
            JSONObject json = new JSONObject();
            String body;

            try {
                json.put("token", regId);

                json.put("uid", Installation.id(this));

                body = json.toString();
            } catch (JSONException jsonException) {
                // Should never happen!
                return;
            }

            try {
                Request request = new Request.Builder()
                        .url(registrationUrl)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .post(RequestBody.create(MediaType.parse("application/json"), body))
                        .build();

                Response response = buildClient().newCall(request).execute();

                if (response.isSuccessful()) {
                    // The registered flag and token are saved only on a successful response; a
                    // failure leaves any earlier values untouched.
                    settings.set("AlertsRegisteredWithAIM", true);
                    settings.set("AlertsRegistrationID", regId);
                    settings.save();
                }

                response.body().close();
            } catch (Exception exception) {
                Log.e("Exception: " + exception.getMessage());
                exception.printStackTrace();
            }
        }
    }

    /**
     * Reads config without a null check; it is called only inside the init branch where config has
     * just loaded.
     */
    private boolean checkAppDisabled() {
        return (config.hasValue("app", "disableApp") && config.getValue("app", "disableApp").equalsIgnoreCase("true"));
    }

    /**
     * Fetching the advertising id blocks, so this is called from the init worker thread. On any
     * failure the field keeps its previous value, which is null on a first run, and
     * getAndroidAdvertisingId can therefore return null.
     */
    private void setAndroidAdvertisingId() {
        Log.d("setAndroidAdvertisingId()");
        try {
            advertisingIdClientInfo = AdvertisingIdClient.getAdvertisingIdInfo(app);

            Log.d("AndroidAdvertisingId: " + advertisingIdClientInfo.getId());
            Log.d("LimitAdTrackingEnabled: " + advertisingIdClientInfo.isLimitAdTrackingEnabled());
        } catch (Exception exception) {
        }
    }

    public AdvertisingIdClient.Info getAndroidAdvertisingId() {
        return advertisingIdClientInfo;
    }

    /**
     * Derives a client from the shared Feed client with 5-second read, write and connect timeouts.
     * It is rebuilt on every call, so credential changes in shared settings are picked up by each
     * new request.
     */
    public OkHttpClient buildClient() {
        SharedSettingsManager sharedSettingsManager = SharedSettingsManager.getInstance();

        OkHttpClient.Builder builder = Feed.getOkHttpClient().newBuilder();

        builder.readTimeout(OKHTTP_TIMEOUT_SECS, TimeUnit.SECONDS);
        builder.writeTimeout(OKHTTP_TIMEOUT_SECS, TimeUnit.SECONDS);
        builder.connectTimeout(OKHTTP_TIMEOUT_SECS, TimeUnit.SECONDS);

        // The authenticator is added only when both credentials exist at build time. OkHttp calls
        // it on an authentication challenge, and it reads the credentials again at that moment to
        // build the Basic Authorization header.
        if (sharedSettingsManager.getConfigUsername() != null && sharedSettingsManager.getConfigPassword() != null) {
            builder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {

                    SharedSettingsManager sharedSettingsManager = SharedSettingsManager.getInstance();
                    String credential = Credentials.basic(sharedSettingsManager.getConfigUsername(), sharedSettingsManager.getConfigPassword());
                    return response.request().newBuilder()
                            .header("Authorization", credential)
                            .build();
                }
            });
        }

        return builder.build();
    }

    /**
     * Reacts only to connection-state changes from the cast singleton. On CONNECTED, local live
     * audio is stopped and recast with startStreaming. Otherwise an on-demand item that is playing
     * and not paused is stopped locally and cast from its last known position.
     */
    public void update(Observable observable, Object arg) {
        if (observable == AimChromecast.getInstance() && arg != null && arg.getClass() == AimChromecast.ConnectionState.class) {
            // Connection with a Chromecast has been made or lost, possibly require seamless switching
            if (arg == AimChromecast.ConnectionState.CONNECTED) {
                if (super.isPlaying()) {
                    // Stop the Live Stream if playing locally
                    stopStreamingInternalPlayer();
                    // Stop the On Demand item if playing locally
                    stopOnDemandInternalPlayer();
                    // Start up the Chromecast and have it play the Live Stream
                    startStreaming();
                } else {
                    // On Demand is playing locally so perform the seamless switch
                    if (isLocalOnDemandPlaying() && !isLocalOnDemandPaused()) {
                        // Stop the On Demand item if playing locally
                        stopOnDemandInternalPlayer();

                        // Start up the Chromecast and have it play the On Demand item,
                        // starting with any previous position from OnDemandInfo

                        if (currentOnDemand != null) {
                            int startPosition = 0;

                            // The saved playback info is looked up by the item's id, or by its
                            // hqUrl when the id is null.
                            String url = currentOnDemand.id == null ? currentOnDemand.hqUrl : currentOnDemand.id;

                            OnDemandInfo onDemandInfo = getOnDemandInfo(url);
                            // Resume point example: a local position of 95000 resumes at 95000 −
                            // 15000 = 80000, while 10000 is not above the interval and starts from
                            // 0.
                            if (onDemandInfo != null && onDemandInfo.position > REWIND_INTERVAL_MSECS) {
                                startPosition = onDemandInfo.position - REWIND_INTERVAL_MSECS;
                            }

                            startOnDemand(startPosition);
                        }
                    }
                }
            }

            if (arg == AimChromecast.ConnectionState.DISCONNECTED || arg == PlayerState.CHROMECAST_HIJACK) {
                // After a disconnect the inherited player state is reset to STOPPED, so the local
                // player is not assumed to be playing.
                playerState = PlayerState.STOPPED;
            }
        }
    }

    /**
     * Counts activities registered through registerLifeCycleManagement that are currently started;
     * going 0 → 1 marks the app as foreground, and returning to 0 marks it as background.
     */
    private int activitiesStarted = 0;

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void activityStarted() {
        activitiesStarted++;
        if (activitiesStarted == 1) {
            setForeground(true);
        }

        Log.d("Activities started : " + activitiesStarted);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void activityStopped() {
        // The counter never goes below zero, even if a stop arrives without a matching start.
        if (activitiesStarted > 0)
            activitiesStarted--;

        if (activitiesStarted == 0) {
            setForeground(false);
        }

        Log.d("Activities started : " + activitiesStarted);
    }

    /**
     * Ignores a cleared or null reference. Each registered activity must also be unregistered, or
     * its lifecycle events keep driving the counter.
     */
    public void registerLifeCycleManagement(WeakReference<AppCompatActivity> activity) {
        if (activity == null || activity.get() == null) {
            return;
        }
        activity.get().getLifecycle().addObserver(this);
    }

    public void unRegisterLifeCycleManagement(WeakReference<AppCompatActivity> activity) {
        if (activity == null || activity.get() == null) {
            return;
        }
        activity.get().getLifecycle().removeObserver(this);
    }

    /**
     * Static so the notification timer task and other classes can read it through isForeground()
     * and isBackground() without an instance; setForeground is the only writer.
     */
    private static boolean isForeground = false;
    private long sessionStartTime;
    private int sessionDurationSecs;

    public static boolean isForeground() {
        return isForeground;
    }

    public static boolean isBackground() {
        return !isForeground;
    }

    /**
     * Empty callbacks, registered only while the app is in the foreground and removed when it
     * leaves.
     */
    private ComponentCallbacks2 componentCallbacks = new ComponentCallbacks2() {
        @Override
        public void onTrimMemory(int level) {

        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }

        @Override
        public void onLowMemory() {

        }
    };

    /**
     * Turning the screen off moves the app to the background immediately, even while activities
     * are still counted as started.
     */
    private BroadcastReceiver screenStatusReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                setForeground(false);
            }
        }
    };

    /**
     * Acts only on an actual change, so the receiver and callbacks are registered once on entry
     * and removed once on exit. Analytics session events, the Feed.background flag and the
     * overridable hooks follow each transition. A NullPointerException anywhere in the transition
     * is printed and swallowed.
     */
    public void setForeground(boolean isForeground) {
        try {
            if (isForeground && !this.isForeground) {
                android.util.Log.d("MainApplication", "App entering foreground");
                this.isForeground = isForeground;

                registerComponentCallbacks(componentCallbacks);
                IntentFilter screenFilter = new IntentFilter();
                screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
                registerReceiver(screenStatusReciever, screenFilter);

                sessionStartTime = System.currentTimeMillis();
                if (analytics != null && analytics.aimAnalytics != null) {
                    analytics.aimAnalytics.sessionStart();
                    analytics.aimAnalytics.appEnterForeground();
                }

                Feed.background = false;
                appComingToForeground();
            } else if (!isForeground && this.isForeground) {

                this.isForeground = isForeground;
                // Session length is taken in whole seconds from the entry time, for example 125400
                // ms → 125.
                sessionDurationSecs = (int) ((System.currentTimeMillis() - sessionStartTime) / 1000);
                android.util.Log.d("MainApplication", "App entering background [Session duration = " + sessionDurationSecs + "secs)");

                // unregister componentCallbacks
                try {
                    unregisterReceiver(screenStatusReciever);
                    unregisterComponentCallbacks(componentCallbacks);
                } catch (Exception exception) {
                    Log.e("Exception: " + exception.getMessage());
                    exception.printStackTrace();
                }

                if (analytics != null && analytics.aimAnalytics != null) {
                    analytics.aimAnalytics.sessionStop(String.valueOf(sessionDurationSecs));
                    analytics.aimAnalytics.appEnterBackground();
                }

                Feed.background = true;
                appGoingIntoBackground();
            }
        } catch (NullPointerException nullPointer) {
            nullPointer.printStackTrace();
        }

    }

    /**
     * Hook for subclasses, called after the analytics events and Feed.background have been
     * updated.
     */
    public void appComingToForeground() {
        // Override to react to the app entering the foreground
    }

    public void appGoingIntoBackground() {
        // Override to react to the app entering the background
    }

    public int getSessionDurationSecs() {
        return sessionDurationSecs;
    }

    protected boolean androidAutoEnabled = false;

    public void setAndroidAutoEnabled(boolean status) {
        androidAutoEnabled = status;
    }

    public boolean isAndroidAutoEnabled() {
        return androidAutoEnabled;
    }

    /**
     * Read from the is_tv boolean resource, so the result depends on which resource set the
     * platform selects for the device.
     */
    public boolean isTV() {
        return getResources().getBoolean(R.bool.is_tv);
    }

    public void setLiveCustomChromecastData(JSONObject data) {
        customChromecastData = data;
    }

    public void setLiveCustomChromecastMetadata(HashMap<String, String> metadata) {
        customChromecastMetadata = metadata;
    }

    /**
     * Each map entry is written as a string into the metadata in iteration order; this runs after
     * the title and subtitle have been set.
     */
    protected void addCustomMediaMetadata(MediaMetadata mediaMetadata) {
        if (null != customChromecastMetadata) {
            for (Map.Entry<String, String> metadata : customChromecastMetadata.entrySet()) {
                mediaMetadata.putString(metadata.getKey(), metadata.getValue());
            }
        }
    }
}
