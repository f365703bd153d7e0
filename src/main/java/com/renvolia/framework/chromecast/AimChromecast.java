/*
 * Drives a cast receiver through the Cast companion library's VideoCastManager, for live streams
 * and for on-demand playlists, and relays what happens to app listeners. A lazily created
 * singleton is initialised once with an AudioServiceListener. That call builds the cast manager,
 * registers a MediaRouter callback used for auto-reconnect, and starts and binds the notification
 * service. Playback requests go through cast or castOnDemand, which stamp custom data with this
 * instance's session guid, can queue a pre-roll first, and load media on a background thread.
 * Receiver status callbacks flow into updatePlayerStatus, which drives the progress timer, the
 * pre-roll hand-off and playlist advance. Every state change passes through updateAndPostState,
 * which filters on connection and session guid and posts to the main thread, while connection
 * changes go to Observers as ConnectionState values.
 */
package com.renvolia.framework.chromecast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.BaseCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.renvolia.framework.R;
import com.renvolia.framework.chromecast.V3.AimChromecastV3;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.AudioServiceListener;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandInfoManager;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.PreRollListener;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.RemoteVolume;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>AimChromecast</h1> Main class to manage the Chromecast lifecycle
 *
 */
public class AimChromecast extends Observable implements AimChromecastType, AimChromecastService.AimChromecastServiceInterface {

    private static final String TAG = "AimChromecast";
    /**
     * Metadata key under which castOnDemand stores the item id; UpdateProgressTask reads it back
     * to key saved progress.
     */
    public static final String KEY_MEDIA_ID = "media_id";
    /**
     * Custom-data key for the session guid; cast writes it and isMulticastSession compares it to
     * tell this instance's media from another sender's.
     */
    public static final String KEY_SESSION_GUID = "session_guid";
    /**
     * Preference key for the id of the last selected route, written in onRouteSelected and read by
     * handleRouteDetection.
     */
    private static final String KEY_LAST_SELECTED_ROUTE = "last_selected_route";
    /**
     * Preference key recording whether the app was connected; set on application connect, then
     * kept or cleared by onDisconnectionReason.
     */
    private static final String KEY_CONNECTED = "connected";
    /**
     * Read only on the first getInstance call, so it must be set before then to get the V3
     * implementation.
     */
    public static CastVersionType castVersion = CastVersionType.V2;
    /**
     * Created lazily by getInstance and never reset here.
     */
    private static AimChromecastType instance = null;
    /**
     * Static, so it is shared by every StateUpdateHandler: repeats are filtered across all posts,
     * not per handler.
     */
    private static StreamingApplication.PlayerState lastState;
    /**
     * Opened in initialise and closed and nulled in cleanUp; holds per-item positions used for
     * resume and for played checks.
     */
    public OnDemandInfoManager infoManager;
    protected ChromecastOnDemandListener odListener;
    /**
     * Body of the running cast thread; a new cast kills the previous one so only the newest load
     * goes ahead.
     */
    protected CastRunnable castRunnable;
    /**
     * The cast consumer
     */
    private AimCastConsumer mCastConsumer;
    /**
     * The application ID
     */
    private String chromecastApplicationId;
    /**
     * Added to the cast configuration only if set before initialise runs.
     */
    protected String namespace;
    /**
     * The MediaButtonConfig
     */
    private MediaButtonConfig mediaButtonConfig;
    /**
     * The MediaButtonOnDemandConfig
     */
    private MediaButtonConfig mediaButtonOnDemandConfig;
    /**
     * The VideoCastManager
     */
    private VideoCastManager mCastManager;
    /**
     * The AimChromecastService
     */
    private AimChromecastService mChromecastService;
    /**
     * Whether the AimChromecastService is bound
     */
    private boolean mServiceBound;
    /**
     * Whether a stop is in progress
     */
    private boolean isStopping;
    /**
     * The current playback state
     */
    protected StreamingApplication.PlayerState mPlaybackState;
    /**
     * The current media
     */
    private MediaInfo mSelectedMedia;
    /**
     * The current custom data
     */
    private JSONObject currentCustomData;
    /**
     * The Timer for on-demand progress updates
     */
    private Timer mProgresssTimer;
    /**
     * The MediaRouter
     */
    private MediaRouter mMediaRouter;
    /**
     * Name of the route last reported by onRouteSelected; null until a route is selected.
     */
    protected String selectedRoutName;
    /**
     * Preferred by onApplicationConnected for remote volume, with the cast manager's route as the
     * fallback.
     */
    protected MediaRouter.RouteInfo selectedRoute;
    /**
     * Last connection state sent to Observers by the cast consumer callbacks.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * Whether the cast device is getting ready
     */
    private boolean gettingReady = false;
    /**
     * The playlist
     */
    protected ArrayList<OnDemandItem> playlist = null;
    /**
     * The playlist idx
     */
    private int playlistIdx = 0;
    /**
     * The context
     */
    protected Context context;
    /**
     * The listener
     */
    protected AudioServiceListener listener;
    /**
     * The notificationBuilder
     */
    protected AimPlayerNotification.Builder notificationBuilder;
    /**
     * The initialised flag
     */
    public boolean initialised = false;
    /**
     * Whether to loop the playlist of not (default : false)
     */
    private boolean loop = false;
    /**
     * Whether to ignore played items in a playlist or not (default : false)
     */
    private boolean ignorePlayed = false;
    /**
     * The percentage to check played items against (default : 90)
     */
    private int playedPercent = 90;
    /**
     * The Forward Seek (default : 5mins)
     */
    private int forwardSeekDuration = DEFAULT_FORWARD_SEEK_DURATION;
    /**
     * Milliseconds, added to the current position by forward.
     */
    private static final int DEFAULT_FORWARD_SEEK_DURATION = 300000;
    /**
     * The Rewind Seek (default : 15secs)
     */
    private int rewindSeekDuration = DEFAULT_REWIND_SEEK_DURATION;
    /**
     * Milliseconds, subtracted from the current position by rewind.
     */
    private static final int DEFAULT_REWIND_SEEK_DURATION = 15000;
    /**
     * The flag to detect whether the stream is for live or on-demand
     */
    protected boolean streamIsLive = true;
    /**
     * The flag to detect whether the stream is being prepared
     */
    private boolean streamIsStarting = false;
    /**
     * The session guid
     */
    protected String sessionGuid = null;
    /**
     * Whether all session states should be posted (for multicast sessions)
     */
    protected boolean postMulticastSessionStates = false;

    /**
     * {@link ServiceConnection} to bind to the AimChromecastService
     * <p/>
     * Used to bind the services activity to the AimChromecastService.
     */
    protected ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once this is cleared, every notification wrapper becomes a no-op.
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ChromecastBinder, because the service started in initialise may
            // be a class the caller supplies.
            AimChromecastService.ChromecastBinder binder = (AimChromecastService.ChromecastBinder) service;
            mChromecastService = binder.getService();

            // Pass the notification builder
            mChromecastService.setNotificationBuilder(notificationBuilder);

            // Set only after the builder is handed over, so notification calls made before binding
            // completes are dropped by the mServiceBound guards.
            mServiceBound = true;

        }
    };

    /**
     * Getter for the AimChromecastService.
     */
    public AimChromecastService getChromecastService() {
        // Null until the service connection completes.
        return mChromecastService;
    }

    /**
     * Set the namespace
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Set the media button config
     *
     * @param mediaButtonConfig
     */
    public void setMediaButtonConfig(MediaButtonConfig mediaButtonConfig) {
        this.mediaButtonConfig = mediaButtonConfig;
    }

    /**
     * Set the on-demand media button config
     *
     * @param mediaButtonConfigOnDemand
     */
    public void setMediaButtonOnDemandConfig(MediaButtonConfig mediaButtonConfigOnDemand) {
        this.mediaButtonOnDemandConfig = mediaButtonConfigOnDemand;
    }

    /**
     * @see AimPlayerNotificationProtocol#updateNotification(String)
     */
    public void updateNotification(String title) {
        // Each notification wrapper forwards only while the service is bound; before binding or
        // after cleanUp the call is dropped.
        if (mServiceBound)
            mChromecastService.updateNotification(title);
    }

    /**
     * @see AimPlayerNotificationProtocol#updateNotification(int, Bitmap)
     */
    public void updateNotification(int state, Bitmap icon) {
        if (mServiceBound)
            mChromecastService.updateNotification(state, icon);
    }

    /**
     * @see AimPlayerNotificationProtocol#updateNotification(int, Bitmap, String, String)
     */
    public void updateNotification(int state, Bitmap icon, String title, String text) {
        if (mServiceBound)
            mChromecastService.updateNotification(state, icon, title, text);
    }

    /**
     * @see AimPlayerNotificationProtocol#updateNotification(int, String, String, String)
     */
    public void updateNotification(int state, String icon, String title, String text) {
        if (mServiceBound)
            mChromecastService.updateNotification(state, icon, title, text);
    }

    /**
     * @see AimPlayerNotificationProtocol#updateNotification(int, String)
     */
    public void updateNotification(int state, String icon) {
        if (mServiceBound)
            mChromecastService.updateNotification(state, icon);
    }

    /**
     * @see AimPlayerNotificationProtocol#updateNotification(int, Bitmap, String, String, String)
     */
    public void updateNotification(int state, Bitmap icon, String title, String text, String text2) {
        if (mServiceBound)
            mChromecastService.updateNotification(state, icon, title, text, text2);
    }

    /**
     * @see AimPlayerNotificationProtocol#updateNotification()
     */
    public void updateNotification() {
        if (mServiceBound)
            mChromecastService.updateNotification();
    }

    /**
     * @see AimPlayerNotificationProtocol#getNotification()
     */
    public AimPlayerNotificationProtocol getNotification() {
        if (mServiceBound)
            return mChromecastService.getNotification();
        // Null while the service is not bound.
        return null;
    }

    /**
     * @see AimPlayerNotificationProtocol#initNotification(Class, String, Object, boolean)
     */
    public void initNotification(@Nullable final Class notificationReceiver,
                                 @Nullable final String imageUrl, @Nullable final Object bitmap, boolean enableSound) {
        if (mServiceBound) {
            // Live media buttons are registered before the notification is built so they appear in
            // it; the on-demand variants register mediaButtonOnDemandConfig instead.
            mChromecastService.addMediaButtons(mediaButtonConfig);
            mChromecastService.initNotification(notificationReceiver, imageUrl, bitmap, enableSound);
        }
    }

    /**
     * @see AimPlayerNotificationProtocol#initNotification(Class, String, Object, boolean, boolean)
     */
    public void initNotification(@Nullable final Class notificationReceiver,
                                 @Nullable final String imageUrl, @Nullable final Object bitmap, boolean enableSound, boolean sticky) {
        if (mServiceBound) {
            mChromecastService.addMediaButtons(mediaButtonConfig);
            mChromecastService.initNotification(notificationReceiver, imageUrl, bitmap, enableSound, sticky);
        }
    }

    /**
     * @see AimPlayerNotificationProtocol#initNotificationOnDemand(Class, String, Object, boolean, boolean)
     */
    public void initNotificationOnDemand(@Nullable final Class notificationReceiver,
                                         @Nullable final String imageUrl, @Nullable final Object bitmap, boolean enableSound, boolean sticky) {
        if (mServiceBound) {
            mChromecastService.addOnDemandMediaButtons(mediaButtonOnDemandConfig);
            mChromecastService.initNotificationOnDemand(notificationReceiver, imageUrl, bitmap, enableSound, sticky);
        }
    }

    /**
     * @see AimPlayerNotificationProtocol#initNotificationOnDemand(Class, String, Object, boolean)
     */
    public void initNotificationOnDemand(@Nullable final Class notificationReceiver,
                                         @Nullable final String imageUrl, @Nullable final Object bitmap, boolean enableSound) {
        if (mServiceBound) {
            mChromecastService.addOnDemandMediaButtons(mediaButtonOnDemandConfig);
            mChromecastService.initNotificationOnDemand(notificationReceiver, imageUrl, bitmap, enableSound);
        }
    }

    /**
     * @see AimPlayerNotificationProtocol#initNotification(Class, String, Object)
     */
    public void initNotification(@Nullable final Class notificationReceiver,
                                 @Nullable final String imageUrl, @Nullable final Object bitmap) {
        if (mServiceBound) {
            mChromecastService.addMediaButtons(mediaButtonConfig);
            mChromecastService.initNotification(notificationReceiver, imageUrl, bitmap);
        }
    }

    /**
     * @see AimPlayerNotificationProtocol#initNotificationOnDemand(Class, String, Object)
     */
    public void initNotificationOnDemand(@Nullable final Class notificationReceiver,
                                         @Nullable final String imageUrl, @Nullable final Object bitmap) {
        if (mServiceBound) {
            mChromecastService.addOnDemandMediaButtons(mediaButtonOnDemandConfig);
            mChromecastService.initNotificationOnDemand(notificationReceiver, imageUrl, bitmap);
        }
    }

    /**
     * @see AimPlayerNotificationProtocol#showNotification(String)
     */
    public void showNotification(String imgUrl) {
        if (mServiceBound) {
            // Shows the notification only while playing; a paused or stopped state cancels it
            // instead.
            if (isPlaying()) {
                mChromecastService.showNotification(imgUrl);
            } else {
                cancelNotification();
            }
        }
    }

    private void cancelNotification() {
        // Posted to the main looper so the cast thread and the timer thread can call it. The bound
        // flag is read again when the runnable runs, which may be after cleanUp has unbound.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (mServiceBound) {
                    mChromecastService.cancelNotification();
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * @see AimPlayerNotificationProtocol#hideNotification() ()
     */
    public void hideNotification() {
        cancelNotification();
    }


    /**
     * Add a consumer to the BaseCastConsumer
     *
     * @param consumer
     */
    public void addBaseConsumer(BaseCastConsumer consumer) {
        // The cast manager wrappers return quietly until initialise has created the manager.
        if (mCastManager == null) {
            return;
        }
        mCastManager.addBaseCastConsumer(consumer);
    }

    /**
     * Remove a consumer from the BaseCastConsumer
     *
     * @param consumer
     */
    public void removeBaseConsumer(BaseCastConsumer consumer) {
        if (mCastManager == null) {
            return;
        }
        mCastManager.removeBaseCastConsumer(consumer);
    }

    /**
     * Add a MediaRouterButton
     *
     * @param mediaRouteButton
     */
    public void addMediaRouterButton(MediaRouteButton mediaRouteButton) {
        if (mCastManager != null && mediaRouteButton != null) {
            mCastManager.addMediaRouterButton(mediaRouteButton);
        }
    }

    /**
     * Add a MediaRouterButton
     *
     * @param menu
     * @param menuResourceId
     */
    public void addMediaRouterButton(Menu menu, int menuResourceId) {
        if (mCastManager != null && menu != null) {
            mCastManager.addMediaRouterButton(menu, menuResourceId);
        }
    }

    /**
     * Start cast discovery
     */
    public void startCastDiscovery() {
        if (mCastManager == null) {
            return;
        }
        mCastManager.startCastDiscovery();
    }

    /**
     * @see AimChromecastType#isInitialised()
     */
    public boolean isInitialised() {
        return initialised;
    }

    /**
     * @see AimChromecastType#setSessionGuid(String)
     */
    @Override
    public void setSessionGuid(String sessionGuid) {
        this.sessionGuid = sessionGuid;
    }

    /**
     * @see AimChromecastType#getSessionGuid()
     */
    @Override
    public String getSessionGuid() {
        return sessionGuid;
    }

    /**
     * @see AimChromecastType#getInstance()
     */
    public static AimChromecastType getInstance() {
        // Builds the instance on first use, choosing the V3 subclass or this class from
        // castVersion at that moment; later changes to castVersion do not replace an existing
        // instance.
        if (instance == null) {
            if (castVersion == CastVersionType.V3) {
                instance = new AimChromecastV3();
            } else {
                instance = new AimChromecast();
            }
            // Each instance gets a fresh random guid. cast stamps it into custom data so that
            // media on the receiver can be matched back to this sender.
            instance.setSessionGuid(UUID.randomUUID().toString());
            Log.d(TAG, "sessionGuid: " + instance.getSessionGuid());
        }
        return instance;
    }

    /**
     * Protected, so instances come from getInstance or from subclasses.
     */
    protected AimChromecast() {
        // Do nothing
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Event Handling
    // /////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * The audio event listeners
     */
    protected final CopyOnWriteArrayList<AudioEventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * @see AimChromecastType#addAudioEventListener(AudioEventListener)
     */
    @Override
    public void addAudioEventListener(AudioEventListener listener) {
        // Duplicates are ignored, so each listener receives an event once.
        if (listeners.contains(listener)) return;
        listeners.add(listener);
    }

    /**
     * @see AimChromecastType#removeAudioEventListener(AudioEventListener)
     */
    @Override
    public void removeAudioEventListener(AudioEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * @see AimChromecastType #setOnDemandListener(ChromecastOnDemandListener)
     */
    @Override
    public void setOnDemandListener(ChromecastOnDemandListener listener) {
        Log.d(TAG, "setOnDemandListener(" + listener + ")");
        this.odListener = listener;
    }

    /**
     * @see AimChromecastType #getOnDemandListener()
     */
    @Override
    public ChromecastOnDemandListener getOnDemandListener() {
        Log.d(TAG, "setOnDemandListener(" + odListener + ")");
        return odListener;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Initialisation
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @see AimChromecastType#initialise(AudioServiceListener, String, Class) ()
     */
    @Override
    public void initialise(AudioServiceListener listener, String chromecastApplicationId, Class chromecastNotificationService) {
        // Must run once before any casting, because every cast path first checks for the cast
        // manager created here.
        Log.d(TAG, "initialise()");
        // Make sure we have a context reference
        this.context = listener.getContext();

        // Setup the on-demand db
        infoManager = OnDemandInfoManager.getInstance(context);
        // The db stays open until cleanUp closes it.
        infoManager.openDb();

        // Notification builder
        notificationBuilder = new AimPlayerNotification.Builder();

        // Initialise VideoCastManager, falling back to the default receiver
        String castApplicationId = chromecastApplicationId == null ? "CC1AD845" : chromecastApplicationId;
        CastConfiguration.Builder builder = new CastConfiguration.Builder(castApplicationId);
        // Turns on debug logging and the library's own notification.
        builder.enableDebug();
        builder.enableNotification();
        if (namespace != null) {
            builder.addNamespace(namespace);
        }
        CastConfiguration options = builder.build();
        // The configuration uses the fallback id, but this field keeps the raw argument, which may
        // be null.
        this.chromecastApplicationId = chromecastApplicationId;
        mCastManager = VideoCastManager.initialize(context, options);

        // The consumer turns library callbacks into state posts and Observer notifications;
        // cleanUp removes it.
        mCastConsumer = new AimCastConsumer();
        mCastManager.addVideoCastConsumer(mCastConsumer);

        // Update the listener ref
        this.listener = listener;

        mMediaRouter = MediaRouter.getInstance(context);
        // Discovery is limited to devices that support the same application id the cast manager
        // uses. Active scanning is requested so routes are found without the user opening the
        // chooser.
        MediaRouteSelector mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(castApplicationId)).build();
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        // Starting state until the receiver reports a status.
        mPlaybackState = StreamingApplication.PlayerState.IDLE;

        // Bind to the AimChromecastService
        Intent serviceIntent;
        // A service class supplied by the caller replaces AimChromecastService for the
        // notification.
        if (chromecastNotificationService == null) {
            serviceIntent = new Intent(context, AimChromecastService.class);
        } else {
            serviceIntent = new Intent(context, chromecastNotificationService);
        }
        // startService can throw IllegalStateException when the platform refuses to start the
        // service, for example from the background. Binding shares the try, so it is skipped too
        // and notifications stay off.
        try {
            this.context.startService(serviceIntent);
            this.context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }

        // Set even when the service failed to start.
        initialised = true;
    }

    /**
     * Set the NotificationBuilder
     *
     * @param builder
     */
    public void setNotificationBuilder(AimPlayerNotification.Builder builder) {
        notificationBuilder = builder;
        // A bound service receives the builder now; otherwise onServiceConnected passes the stored
        // builder later.
        if (mChromecastService != null) {
            mChromecastService.setNotificationBuilder(builder);
        }
    }

    /**
     * Get the NotificationBuilder
     */
    public AimPlayerNotification.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    /**
     * Check whether any routes are available
     *
     * @return
     */
    public boolean isRouteAvailable() {
        if (mCastManager == null) {
            return false;
        }
        return mCastManager.isAnyRouteAvailable();
    }

    /**
     * Get the selected cast route name
     *
     * @return
     */
    public String getSelectedCastRoutName() {
        return selectedRoutName;
    }

    private MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Uses the router's current selection rather than the callback argument, and saves its
            // id so handleRouteDetection can reselect it after a restart.
            selectedRoutName = router.getSelectedRoute().getName();
            selectedRoute = router.getSelectedRoute();
            preferences.edit().putString(KEY_LAST_SELECTED_ROUTE, router.getSelectedRoute().getId()).apply();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            // A change to a route, such as a device becoming ready, runs the reconnect check
            // again.
            handleRouteDetection(route);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            handleRouteDetection(route);
        }
    };

    /**
     * Handle the RouteInfo callback for route detection
     *
     * @param route
     */
    private void handleRouteDetection(MediaRouter.RouteInfo route) {
        if (route == null) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lastSelectedRoute = preferences.getString(KEY_LAST_SELECTED_ROUTE, null);
        boolean wasConnected = preferences.getBoolean(KEY_CONNECTED, false);

        // Reconnects only when a route was selected before and the last disconnection left
        // KEY_CONNECTED true.
        if (lastSelectedRoute != null && wasConnected) {
            String description = (String) route.getDescription();

            // The id must match the saved one, and the description, compared in lower case, must
            // say the device is ready or already casting; for example, a saved route described as
            // "Now Casting" is selected.
            if (route.getId().equals(lastSelectedRoute) && description != null &&
                    (description.toLowerCase().contains("ready to cast") || description.toLowerCase().contains("now casting"))) {
                mMediaRouter.selectRoute(route);
                // Automatically connects
            }
        }

        // Observers hear of every non-null route detected, whether or not it was reselected.
        setChanged();
        notifyObservers(ConnectionState.DETECTED);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Cast
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @see AimChromecastType#cast(MediaInfo, boolean, int, JSONObject)
     */
    @Override
    public void cast(final MediaInfo mediaInfo, final boolean shouldStartPlayback, final int startPoint, final JSONObject customData) {
        // Nothing happens unless connected, and the whole body below also needs non-null
        // customData; a null customData returns without casting.
        if (mCastManager == null || !isConnected()) {
            return;
        }
        if (customData != null) {
            Log.d(TAG, "cast()");

            // Add the session guid to the metadata for sync
            try {
                // The guid is put into the caller's JSON object itself, so the caller's customData
                // gains the key too.
                customData.put(KEY_SESSION_GUID, sessionGuid);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            // A pending pre-roll plays first: the real request is parked in the pending fields and
            // a one-item playlist holding the pre-roll url is cast on demand instead.
            if (preRollUrl != null) {
                try {
                    Log.d(TAG, "preRollUrl: " + preRollUrl);

                    // Add it to the playlist
                    playlist = new ArrayList<>();
                    OnDemandItem odi = new OnDemandItem();
                    playlist.add(odi);
                    odi.id = preRollUrl;
                    // Title, subtitle and first image are copied from the main media so the
                    // pre-roll shows the same details.
                    MediaMetadata metadata = mediaInfo.getMetadata();
                    if (metadata != null) {
                        odi.title = metadata.getString(MediaMetadata.KEY_TITLE);
                        odi.description = metadata.getString(MediaMetadata.KEY_SUBTITLE);
                        List<WebImage> images = metadata.getImages();
                        if (images != null && images.size() > 0) {
                            odi.imageUrl = mediaInfo.getMetadata().getImages().get(0).getUrl().toString();
                        }
                    }
                    odi.lqUrl = preRollUrl;
                    odi.hqUrl = preRollUrl;
                    odi.mimeType = "audio/mp3"; // For the moment only Mp3 support
                    // Cleared before recursing so the nested cast takes the normal branch and does
                    // not loop back here.
                    preRollUrl = null;
                    preRollPlaying = true;
                    pendingMedia = mediaInfo;
                    pendingCustomData = customData;
                    pendingShouldStartPlayback = shouldStartPlayback;
                    pendingStartPoint = startPoint;
                    // Re-enters cast through castOnDemand with the pre-roll item;
                    // updatePlayerStatus casts the parked media once the receiver goes idle.
                    castOnDemand(true, startPoint, customData);

                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            } else {

                Log.d(TAG, "preRollUrl: null");
                currentCustomData = customData;
                // Kept so play can recast a live stream, and so isMulticastSession and progress
                // tracking see the requested media until the receiver reports its own.
                mSelectedMedia = mediaInfo;

                // Only the newest request goes ahead; an older thread stops at its next isAlive
                // check.
                if (castRunnable != null) {
                    castRunnable.kill();
                }

                // Taking Control
                if (!isMulticastSession()) {
                    takingControl = true;
                }

                // Stop any active casting
                stop();

                // Runs off the main thread because playlist resolution, content-type probing and
                // idle polling all block.
                castRunnable = new CastRunnable() {
                    @Override
                    public void run() {
                        try {

                            // With shouldStartPlayback false, no media is loaded and the
                            // receiver's current state is only reported.
                            if (shouldStartPlayback) {

                                // Update the PlayerState
                                updateAndPostState(StreamingApplication.PlayerState.BUFFERING, "");

                                // Resolve playlist urls
                                if (mediaInfo.getContentType().equals("audio/x-scpls") || mediaInfo.getContentId().endsWith(".m3u") || mediaInfo.getContentId().endsWith(".pls")) {
                                    // The listener must itself be a Context here; if it is not,
                                    // the exception is caught below and reported as an unknown
                                    // failure.
                                    List<String> urls = new GetStreamingUrl(((Context) listener).getApplicationContext()).getStreamingUrl(mediaInfo.getContentId());
                                    // An empty url list leaves mSelectedMedia pointing at the
                                    // playlist url itself.
                                    for (String url : urls) {
                                        String streamingContentType = null;
                                        try {
                                            // Probes the content type by opening a connection to
                                            // the stream; on an I/O failure it stays null and the
                                            // media is built without one.
                                            URLConnection connection = new URL(url).openConnection();
                                            streamingContentType = connection.getContentType();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // Stream type, metadata and custom data are carried over
                                        // from the requested media; only the url and the content
                                        // type change.
                                        MediaInfo.Builder streamingBuilder = new MediaInfo.Builder(url).setContentType(streamingContentType).setStreamType(mediaInfo.getStreamType()).setMetadata(mediaInfo.getMetadata()).setCustomData(mediaInfo.getCustomData());
                                        mSelectedMedia = streamingBuilder.build();
                                        break; // just use the first url
                                    }
                                }

                                // stop() above does not wait for the receiver, so this polls every
                                // 250 ms until the receiver reports idle, and leaves early if a
                                // newer cast killed this one.
                                while (mCastManager.getPlaybackStatus() != MediaStatus.PLAYER_STATE_IDLE && isAlive()) {
                                    Log.d(TAG, "Waiting for idle state before cast...");
                                    Thread.sleep(250);
                                }
                                if (isAlive()) {
                                    // Set before loading so an idle status that arrives during the
                                    // load is not taken as playback ending; a later PLAYING,
                                    // PAUSED or BUFFERING status clears it.
                                    streamIsStarting = true;
                                    // Autoplay is always requested once shouldStartPlayback is
                                    // true.
                                    mCastManager.loadMedia(mSelectedMedia, true, startPoint, customData);
                                }
                            } else {
                                // Reports PLAYING when the receiver is already playing something,
                                // otherwise posts STOPPED through playbackComplete.
                                if (mCastManager.isRemoteMediaPlaying()) {
                                    updateAndPostState(StreamingApplication.PlayerState.PLAYING, "");
                                } else {
                                    playbackComplete();
                                }
                            }

                        } catch (NoConnectionException e) {
                            e.printStackTrace();
                            // After onConnected has fired but before the application has
                            // connected, a missing connection only shows a toast, not an error
                            // state.
                            if (gettingReady) {
                                toastMessage(R.string.chromecast_getting_ready);
                            } else {
                                onCastFailed(R.string.chromecast_no_connection);
                            }
                            // Each failure path also posts STOPPED and stops the progress timer.
                            playbackComplete();
                        } catch (Exception e) {
                            e.printStackTrace();
                            onCastFailed(R.string.chromecast_unknown_exception);
                            playbackComplete();
                        }
                    }
                };
                new Thread(castRunnable).start();
            }

            // Runs after any nested castOnDemand has returned, so a pre-roll leaves streamIsLive
            // true; isLive reports true during a pre-roll in any case.
            streamIsLive = true;
        }
    }

    /**
     * @see AimChromecastType#castOnDemand(boolean, int, JSONObject)
     */
    @Override
    public void castOnDemand(boolean shouldStartPlayback, int startPoint, JSONObject customData) {
        // Casts playlist[playlistIdx] as a buffered, seekable stream; it needs a playlist set by
        // setSelectedStream, setSelectedStreamList or the pre-roll path.
        if (mCastManager == null || !isConnected()) {
            return;
        }

        Log.d(TAG, "castOnDemand()");
        // An out-of-range index wraps to the first item; for example, index 3 on a three-item
        // playlist plays item 0.
        if (playlistIdx >= playlist.size()) {
            playlistIdx = 0;
        }

        try {

            // The OnDemandItem
            OnDemandItem item = playlist.get(playlistIdx);
            Log.d(TAG, "item.remoteUrlForChromecast: " + item.remoteUrlForChromecast);

            // Metadata
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
            // Stores the item id so that progress is saved and looked up by id rather than by url.
            metadata.putString(KEY_MEDIA_ID, item.id);
            metadata.putString(MediaMetadata.KEY_TITLE, item.title);
            metadata.putString(MediaMetadata.KEY_SUBTITLE, item.description);

            // customMetadata
            if (item.chromecastCustomData != null) {
                // Item-specific custom data replaces the argument entirely, so only that JSON
                // receives the session guid in cast.
                try {
                    customData = item.chromecastCustomData;
                    Log.d(TAG, "customData: " + customData.toString(2));
                } catch (Exception e) {
                    // do nothing
                }
            }

            // Custom Metadata
            if (item.chromecastCustomMetadata != null) {
                Log.d(TAG, "chromecastCustomMetadata: " + item.chromecastCustomMetadata.toString());
                // Each entry is removed from the item's own map as it is copied, so a later cast
                // of the same item object carries none of these metadata entries.
                Iterator it = item.chromecastCustomMetadata.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    // Keys and values must be strings; any other type fails the cast, and the
                    // outer catch then abandons this cast.
                    metadata.putString((String) pairs.getKey(), (String) pairs.getValue());
                    it.remove(); // avoids a ConcurrentModificationException
                }
            }

            if (item.imageUrl != null) {
                metadata.addImage(new WebImage(Uri.parse(item.imageUrl)));
            }

            // MediaInfo
            MediaInfo.Builder builder = new MediaInfo.Builder(item.remoteUrlForChromecast != null ? item.remoteUrlForChromecast : item.hqUrl).setContentType(generateChromcastMimeType(item.mimeType)).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(metadata).setCustomData(customData);

            // Cast
            cast(builder.build(), shouldStartPlayback, startPoint, customData);

            // Set the flag for live
            streamIsLive = false;

        } catch (Exception e) {
            // Any failure, including a missing item, is only logged and no state is posted.
            e.printStackTrace();
        }
    }

    /**
     * Fix the mime type
     *
     * @param mimeType
     * @return
     */
    private String generateChromcastMimeType(String mimeType) {
        // Null becomes an empty type, and any type containing x-mpegurl in any case is normalised;
        // for example, audio/x-mpegURL becomes application/x-mpegurl, while audio/mpeg passes
        // through unchanged.
        if (mimeType == null) return "";
        if (mimeType.toLowerCase().contains("x-mpegurl")) return "application/x-mpegurl";
        return mimeType;
    }

    private void toastMessage(final int res) {
        // Negative resource ids are ignored. The toast is posted to the main looper because
        // callers run on the cast thread.
        if (res < 0) {
            return;
        }

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
            }
        };
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(myRunnable);

    }

    public void setLockScreenImageEnabled(Boolean enabled) {
        if (mCastManager == null) {
            return;
        }

        // The library flag disables the image, so enabled=true clears it.
        mCastManager.setDisableLockScreenImage(!enabled);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Metadata Handling
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @see AimChromecastType#clearOnDemandInfo()
     */
    @Override
    public void clearOnDemandInfo() {
        if (infoManager != null) {
            infoManager.reset();
        }
    }

    /**
     * @see AimChromecastType#getOnDemandInfo(String)
     */
    @Override
    public OnDemandInfo getOnDemandInfo(String itemUid) {
        // Null when the db is closed or unset, which isPlayed treats as not played.
        if (infoManager != null) {
            return infoManager.getOnDemandInfo(itemUid);
        }
        return null;
    }

    /**
     * Update the current on-demand item progress so that we can resume if required This is based on
     * the on-demand id metadata. If it's null we use the content url from the playlist instead
     */
    private class UpdateProgressTask extends TimerTask {
        /**
         * Runs on the Timer thread once a second while the trick-play timer is active.
         */
        @Override
        public void run() {
            // Positions reported while buffering are skipped so a stalled load does not record
            // progress.
            if (mPlaybackState == StreamingApplication.PlayerState.BUFFERING) {
                // Ignore it, we're buffering
                return;
            }

            if (!isConnected()) {
                return;
            }

            // getOnDemandDuration returns -1 on connection errors, and any duration of zero or
            // less skips this tick.
            int duration = (int) getOnDemandDuration();

            if (duration <= 0) {
                // In this case there is no duration so we cant process any progress events
                return;
            } else {
                try {
                    long position = getOnDemandPosition();
                    // A whole percent, truncated: 45000 ms of 180000 ms gives 25.
                    int progress = (int) (((float) position / (float) duration) * 100);

                    // Bundle it up
                    Bundle bundle = new Bundle();
                    // Buffered percent is always sent as 0.
                    bundle.putInt("bufferedPercent", 0);
                    bundle.putInt("progressPercent", progress);
                    bundle.putInt("progressMs", (int) position);
                    bundle.putInt("durationMs", duration);

                    // Update the PlayerState
                    updateAndPostState(StreamingApplication.PlayerState.PROGRESS, "", bundle);

                    if (odListener != null) {
                        odListener.setProgressPercent(progress);
                    }

                    // Manage the pre-roll quartiles, only while the pre-roll is playing
                    if (preRollPlaying) {

                        if (preRollListener != null) {
                            preRollListener.setProgressPercent(progress);
                        }

                        // Quartiles move at most one step per tick and need progress strictly
                        // above the boundary. So 25 stays at STARTED and 26 moves to 1ST_QUARTILE,
                        // while a jump from 10 to 80 takes three ticks to reach 3RD_QUARTILE.
                        if (preRollState == StreamingApplication.PlayerState.PRE_ROLL_STARTED && progress > 25) {
                            preRollState = StreamingApplication.PlayerState.PRE_ROLL_1ST_QUARTILE;
                            updateAndPostState(preRollState, "");

                        } else if (preRollState == StreamingApplication.PlayerState.PRE_ROLL_1ST_QUARTILE && progress > 50) {
                            preRollState = StreamingApplication.PlayerState.PRE_ROLL_MIDPOINT;
                            updateAndPostState(preRollState, "");

                        } else if (preRollState == StreamingApplication.PlayerState.PRE_ROLL_MIDPOINT && progress > 75) {

                            preRollState = StreamingApplication.PlayerState.PRE_ROLL_3RD_QUARTILE;
                            updateAndPostState(preRollState, "");
                        }
                    }

                    // Update the player
                    if (infoManager != null && isPlaying()) {
                        /**
                         * The on-demand id
                         */
                        String id = mSelectedMedia.getMetadata().getString(KEY_MEDIA_ID);
                        // Falls back to the content url when the media has no stored KEY_MEDIA_ID.
                        if (id == null) {
                            id = mSelectedMedia.getContentId();
                        }

                        // Saves position and duration so getOnDemandInfo can resume the item and
                        // isPlayed can skip it.
                        infoManager.updateOnDemandInfo(id, (int) position, duration);
                    }

                } catch (Exception e) {
                    // Ignore progress errors
                }
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Trick Play
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Restart the on-demand trick play timer
     */
    protected void restartTrickplayTimer() {
        // Live streams get no progress timer, but a pre-roll is tracked so that its quartile
        // events fire.
        Log.d(TAG, "restartTrickplayTimer()");

        // Guard against live streaming
        if (isLive() && !isPreRollPlaying()) {
            return;
        }

        // Cancelling the old timer first keeps only one UpdateProgressTask running.
        stopTrickplayTimer();

        mProgresssTimer = new Timer();
        // The first tick comes after 100 ms, then one every second at a fixed rate.
        mProgresssTimer.scheduleAtFixedRate(new UpdateProgressTask(),
                100, 1000);
    }

    /**
     * Stop the on-demand trick play timer
     */
    protected void stopTrickplayTimer() {
        if (mProgresssTimer != null) {
            // The cancelled timer stays referenced; a second cancel on a Timer has no effect.
            mProgresssTimer.cancel();
        }
    }

    /**
     * @see AimChromecastType#pauseResumeOnDemand()
     */
    @Override
    public void pauseResumeOnDemand() {
        Log.d(TAG, "pauseResumeOnDemand()");

        // Live streams and pre-rolls are not paused or resumed here, since isLive is true for
        // both.
        if (!isMediaLoaded() || isLive()) {
            return;
        }

        try {
            // Toggles: a playing item is paused, anything else is sent play.
            if (isPlaying()) {
                mCastManager.pause();
            } else {
                mCastManager.play();
            }
        } catch (TransientNetworkDisconnectionException exception) {
            exception.printStackTrace();
        } catch (NoConnectionException exception) {
            exception.printStackTrace();
        } catch (CastException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * @see AimChromecastType#next()
     */
    @Override
    public void next(int startPoint) {
        Log.d(TAG, "next()");
        try {
            // A live stream has no playlist, so NEXT is only posted for listeners to act on.
            if (isLive()) {
                updateAndPostState(StreamingApplication.PlayerState.NEXT, "");
            } else {
                // -1 means there is no next item, and then nothing is posted or cast.
                int idx = getOnDemandNextPlaylistIdx();
                if (idx > -1) {
                    playlistIdx = idx;
                    // NEXT and then STOPPED are queued on the main looper in this order before the
                    // new item is cast.
                    updateAndPostState(StreamingApplication.PlayerState.NEXT, "");
                    updateAndPostState(StreamingApplication.PlayerState.STOPPED, "");
                    // An empty JSON object, so cast has non-null custom data to stamp with the
                    // guid; a null here would cast nothing.
                    castOnDemand(true, startPoint, new JSONObject());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void next() {
        // The next item starts from its beginning.
        next(0);
    }

    @Override
    public void previous() {
        previous(0);
    }

    /**
     * @see AimChromecastType#previous()
     */
    @Override
    public void previous(int startPoint) {
        Log.d(TAG, "previous()");
        try {
            if (isLive()) {
                updateAndPostState(StreamingApplication.PlayerState.PREVIOUS, "");
            } else {
                // Mirrors next: -1 does nothing, otherwise PREVIOUS and STOPPED are posted and the
                // item is cast.
                int idx = getOnDemandPreviousPlaylistIdx();
                if (idx > -1) {
                    playlistIdx = idx;
                    updateAndPostState(StreamingApplication.PlayerState.PREVIOUS, "");
                    updateAndPostState(StreamingApplication.PlayerState.STOPPED, "");
                    castOnDemand(true, startPoint, new JSONObject());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @see AimChromecastType#rewind()
     */
    @Override
    public void rewind() {
        Log.d(TAG, "rewind()");

        if (!isMediaLoaded() || isLive()) {
            return;
        }

        try {
            // Clamped at zero: at 10000 ms a 15000 ms rewind gives -5000, so playback seeks to 0.
            long seekTarget = getOnDemandPosition() - rewindSeekDuration;
            if (seekTarget > 0) {
                seekTo((int) seekTarget);
            } else {
                seekTo(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @see AimChromecastType#forward()
     */
    @Override
    public void forward() {
        Log.d(TAG, "forward()");

        if (!isMediaLoaded() || isLive()) {
            return;
        }
        try {
            // A target past the end moves to the next item instead: 100000 ms plus the 300000 ms
            // default is 400000, beyond a 360000 ms track, so next() is called.
            long seekTarget = getOnDemandPosition() + forwardSeekDuration;
            if (seekTarget < getOnDemandDuration()) {
                seekTo((int) seekTarget);
            } else {
                next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @see AimChromecastType#seekTo(int)
     */
    @Override
    public void seekTo(int progressMs) {
        Log.d(TAG, "seekTo(" + progressMs + ")");
        // Seeks are ignored for live streams and pre-rolls.
        if (!isMediaLoaded() || isLive()) {
            return;
        }
        try {
            mCastManager.seek(progressMs);
        } catch (TransientNetworkDisconnectionException exception) {
            exception.printStackTrace();
        } catch (NoConnectionException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void close() {
        // CLOSE is only posted; the receiver is not stopped here.
        updateAndPostState(StreamingApplication.PlayerState.CLOSE, "");
    }

    /**
     * @see AimChromecastType#getOnDemandState()
     */
    @Override
    public StreamingApplication.PlayerState getOnDemandState() {
        // Live streams and pre-rolls always report IDLE here, whatever the receiver is doing.
        if (!isMediaLoaded() || isLive()) {
            return StreamingApplication.PlayerState.IDLE;
        }
        return mPlaybackState;
    }

    /**
     * @see AimChromecastType#getOnDemandDuration()
     */
    @Override
    public int getOnDemandDuration() {
        // MAX_VALUE marks a stream with no finite duration; -1 below marks a connection error.
        if (!isMediaLoaded() || (isLive() && !isPreRollPlaying())) {
            return Integer.MAX_VALUE;
        }

        // Guard against no metadata
        if (mSelectedMedia == null) {
            return Integer.MAX_VALUE;
        }

        int duration = Integer.MAX_VALUE;
        try {
            duration = (int) mCastManager.getMediaDuration();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
            duration = -1;
        } catch (NoConnectionException e) {
            e.printStackTrace();
            duration = -1;
        }
        return duration;
    }

    /**
     * @see AimChromecastType#getOnDemandPosition()
     */
    @Override
    public int getOnDemandPosition() {
        // Zero for live streams unless a pre-roll is playing.
        if (!isMediaLoaded() || (isLive() && !isPreRollPlaying())) {
            return 0;
        }
        int position = 0;
        try {
            position = (int) mCastManager.getCurrentMediaPosition();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
            position = 0;
        } catch (NoConnectionException e) {
            e.printStackTrace();
            position = 0;
        }
        return position;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Playback
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @see AimChromecastType#isStopped ()
     */
    @Override
    public boolean isStopped() {
        // A disconnected device is never reported as stopped.
        if (!isConnected()) {
            return false;
        }

        // Because isPaused is always false for live, a live stream counts as stopped whenever it
        // is not playing.
        return (!isPlaying() && !isPaused());
    }

    /**
     * @see AimChromecastType#isOnDemandPlaying ()
     */
    @Override
    public boolean isOnDemandPlaying() {
        // A pre-roll counts as live, so it is never on-demand playing.
        if (isLive()) {
            return false;
        }
        return isPlaying();
    }

    /**
     * @see AimChromecastType#isLivePlaying()
     */
    @Override
    public boolean isLivePlaying() {
        if (!isLive()) {
            return false;
        }
        return isPlaying();
    }

    /**
     * @see AimChromecastType#isPlaying ()
     */
    @Override
    public boolean isPlaying() {
        // Connection errors report not playing rather than throwing.
        if (!isMediaLoaded()) {
            return false;
        }
        boolean isPlaying = false;
        try {
            isPlaying = mCastManager.isRemoteMediaPlaying();
        } catch (TransientNetworkDisconnectionException exception) {
            exception.printStackTrace();
        } catch (NoConnectionException exception) {
            exception.printStackTrace();
        }
        return isPlaying;
    }

    /**
     * @see AimChromecastType#play ()
     */
    @Override
    public void play() {
        Log.d(TAG, "play()");

        if (!isConnected()) {
            return;
        }

        // Live media is recast from 0 with the last custom data rather than resumed. On-demand
        // media is resumed only when paused, so a stopped item is not restarted.
        if (isLive()) {
            if (mSelectedMedia != null) {
                cast(mSelectedMedia, true, 0, currentCustomData);
            }
        } else {
            if (isPaused()) {
                try {
                    mCastManager.play();
                } catch (TransientNetworkDisconnectionException exception) {
                    exception.printStackTrace();
                } catch (NoConnectionException exception) {
                    exception.printStackTrace();
                } catch (CastException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * @see AimChromecastType#isPaused ()
     */
    @Override
    public boolean isPaused() {
        if (!isMediaLoaded() || isLive()) {
            return false;
        }

        boolean isPaused = false;
        try {
            isPaused = mCastManager.isRemoteMediaPaused();
        } catch (TransientNetworkDisconnectionException exception) {
            exception.printStackTrace();
        } catch (NoConnectionException exception) {
            exception.printStackTrace();
        }
        return isPaused;
    }

    /**
     * @see AimChromecastType#stop ()
     */
    @Override
    public void stop() {
        Log.d(TAG, "stop()");

        // isStopping blocks repeated stop requests until playbackComplete or an IDLE status clears
        // it.
        if (!isMediaLoaded() || isStopping) {
            return;
        }

        try {
            isStopping = true;
            mCastManager.stop();
        } catch (CastException exception) {
            exception.printStackTrace();
        } catch (TransientNetworkDisconnectionException exception) {
            exception.printStackTrace();
        } catch (NoConnectionException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void disconnect() {
        if (mCastManager == null) {
            return;
        }
        mCastManager.disconnect();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // General Utility
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @see AimChromecastType#isLive ()
     */
    @Override
    public boolean isLive() {
        // A pre-roll counts as live whatever the main stream is.
        if (isPreRollPlaying()) {
            return true;
        }
        return streamIsLive;
    }

    /**
     * @see AimChromecastType#isMediaLoaded ()
     */
    public boolean isMediaLoaded() {
        if (!isConnected()) {
            return false;
        }
        boolean isMediaLoaded = false;
        try {
            isMediaLoaded = mCastManager.isRemoteMediaLoaded();
        } catch (TransientNetworkDisconnectionException exception) {
            exception.printStackTrace();
        } catch (NoConnectionException exception) {
            exception.printStackTrace();
        }
        return isMediaLoaded;
    }

    /**
     * @see AimChromecastType#isConnected ()
     */
    @Override
    public boolean isConnected() {
        if (mCastManager == null) {
            return false;
        }
        return mCastManager.isConnected();
    }

    /**
     * Get the MediaInfo
     *
     * @return
     */
    public MediaInfo getMediaInfo() {
        // Returns the receiver's current media, which may come from another sender.
        if (mCastManager == null) {
            return null;
        }
        MediaInfo mediaInfo = null;
        try {
            mediaInfo = mCastManager.getRemoteMediaInformation();
        } catch (TransientNetworkDisconnectionException exception) {
            exception.printStackTrace();
        } catch (NoConnectionException exception) {
            exception.printStackTrace();
        }
        return mediaInfo;
    }

    /**
     * Reset the player
     */
    public void resetPlayer() {
        // stop the audio
        stop();
        // Clear the item in the queue
        clearQueue();
    }

    /**
     * Clear the queue
     */
    public void clearQueue() {
        if (mCastManager == null) {
            return;
        }
        try {
            mCastManager.queueClear(null);
        } catch (TransientNetworkDisconnectionException exception) {
            exception.printStackTrace();
        } catch (NoConnectionException exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Whether we are taking control of a session
     */
    protected boolean takingControl;

    /**
     * Receives cast library callbacks and maps them onto preferences, Observer notifications and
     * state posts.
     */
    private class AimCastConsumer extends VideoCastConsumerImpl {

        // Connect to a device
        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Saving the connected flag lets handleRouteDetection auto-reconnect on a later
            // launch.
            preferences.edit().putBoolean(KEY_CONNECTED, true).apply();

            connectionState = ConnectionState.CONNECTED;
            // Any local notification is cleared once the receiver takes over.
            cancelNotification();

            // Selected Route
            MediaRouter.RouteInfo route = selectedRoute;

            // Uses the cast manager's route when onRouteSelected has not stored one.
            if (route == null && mCastManager != null) {
                route = mCastManager.getRouteInfo();
            }

            if (route != null) {
                // Moves media-session volume control to the cast device.
                MediaSessionHandler.getInstance(MainApplication.getInstance()).setPlaybackToRemote(new RemoteVolume(route));
            }

            setChanged();
            notifyObservers(connectionState);

            // Ends the getting-ready window that onConnected opened.
            gettingReady = false;
        }

        @Override
        public void onConnected() {

            // Opens the window in which cast treats a missing connection as getting ready, and
            // suppresses the hijack check until this sender's media shows up.
            gettingReady = true;
            takingControl = true;
        }

        // Disconnect from a device
        @Override
        public void onDisconnected() {
            // Volume control goes back to the local device.
            MediaSessionHandler.getInstance(MainApplication.getInstance()).setPlaybackToLocal();
        }

        // Application disconnect - not the same as disconnect above
        @Override
        public void onApplicationDisconnected(int errorCode) {
            // ERROR carries the disconnect text, STOPPED follows, and any load in progress is no
            // longer treated as starting.
            updateAndPostState(StreamingApplication.PlayerState.ERROR, getString(R.string.unexpected_chromecast_disconnect));
            playbackComplete();
            gettingReady = false;
            streamIsStarting = false;
        }



        // Reason for disconnection (was it from our side or an external event)
        @Override
        public void onDisconnectionReason(int reason) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Reason 1 keeps the connected flag, so the route is reselected when it reappears; any
            // other reason clears it and turns auto-reconnect off.
            if (reason == 1) {
                preferences.edit().putBoolean(KEY_CONNECTED, true).apply();
            } else {
                preferences.edit().putBoolean(KEY_CONNECTED, false).apply();
            }

            // Playback is closed out first, then Observers hear DISCONNECTED.
            playbackComplete();
            connectionState = ConnectionState.DISCONNECTED;
            setChanged();
            notifyObservers(connectionState);
            cancelNotification();
            gettingReady = false;
            streamIsStarting = false;
        }

        // Media metadata updated on the receiver
        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            Log.d(TAG, "onRemoteMediaPlayerMetadataUpdated()");
            try {
                // Adopts the receiver's media so that isMulticastSession compares against what is
                // actually playing.
                mSelectedMedia = mCastManager.getRemoteMediaInformation();
                // Media stamped with another sender's guid is treated as a takeover when this
                // sender is not taking control. CHROMECAST_HIJACK passes the multicast filter in
                // updateAndPostState, and then this sender disconnects.
                if (isMulticastSession() && !takingControl) {

                    // Update the PlayerState
                    updateAndPostState(StreamingApplication.PlayerState.CHROMECAST_HIJACK, "");

                    disconnect();
                } else if (takingControl) {
                    // takingControl stays set while the receiver still shows another guid, and
                    // clears once this sender's own media arrives.
                    takingControl = isMulticastSession();
                }

            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onMediaLoadResult(int statusCode) {
            // Any non-success load result is reported as an unsupported format, and onCastFailed
            // also stops playback.
            if (statusCode != CastStatusCodes.SUCCESS) {
                onCastFailed(R.string.chromecast_unsupported_format);
            }
        }

        @Override
        public void onFailed(int resourceId, int statusCode) {
            // The value is used as a string resource id for the error text.
            onCastFailed(resourceId);
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            // Every receiver status change goes through updatePlayerStatus.
            updatePlayerStatus();
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // A suspended connection posts STOPPED; onConnectivityRecovered announces CONNECTED
            // again.
            playbackComplete();
        }

        @Override
        public void onConnectivityRecovered() {
            cancelNotification();
            setChanged();
            notifyObservers(ConnectionState.CONNECTED);
        }

        @Override
        public void onMediaQueueOperationResult(int operationId, int statusCode) {
            Log.d(TAG, "onMediaQueueOperationResult(" + operationId + "," + statusCode + ")");
        }

        @Override
        public void onCastAvailabilityChanged(boolean castPresent) {
            setChanged();

            if (castPresent) {
                notifyObservers(ConnectionState.CAST_DEVICES_PRESENT);
            } else {
                notifyObservers(ConnectionState.NO_CAST_DEVICES_PRESENT);
            }
        }

        @Override
        public void onDataMessageReceived(String message) {

            Log.d(TAG, "onDataMessageReceived(" + message + ")");

            Bundle bundle = new Bundle();
            // The raw message text is forwarded under metadata_chromecast; METADATA always passes
            // the repeat filter in fireAudioEvent.
            bundle.putString("metadata_chromecast", message);

            // Update the PlayerState
            updateAndPostState(StreamingApplication.PlayerState.METADATA, "", bundle);
        }
    }

    /**
     * Called when playback/casting stops.
     */
    private void playbackComplete() {

        // Also releases the isStopping guard so the next stop() goes through.
        stopTrickplayTimer();
        isStopping = false;

        // Update the PlayerState
        updateAndPostState(StreamingApplication.PlayerState.STOPPED, "");
    }


    /**
     * Get a string from a resource
     *
     * @param resource
     * @return
     */
    private String getString(int resource) {
        // Empty text until initialise has set the context.
        if (context == null) {
            return "";
        }
        return context.getString(resource);
    }

    /**
     * Cast failed
     */
    private void onCastFailed(int resource) {
        // Update the PlayerState
        updateAndPostState(StreamingApplication.PlayerState.ERROR, getString(resource));
        // Stops the receiver after reporting, subject to stop()'s own guards.
        stop();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // State Updates
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Update the player state and inform the listeners
     */
    public void updateAndPostState(StreamingApplication.PlayerState state, String error) {
        updateAndPostState(state, error, null);
    }

    /**
     * Update the player state and inform any listeners on the main thread
     */
    static class StateUpdateHandler extends Handler {
        /**
         * The listener - represent as a weak reference
         */
        private final WeakReference<AudioServiceListener> listener;
        /**
         * The on-demand listener - represent as a weak reference
         */
        private final WeakReference<ChromecastOnDemandListener> odListener;


        /**
         * The audio event listeners
         */
        private final WeakReference<CopyOnWriteArrayList<AudioEventListener>> audioEventListeners;


        /**
         * Holds weak references so a queued message does not keep listeners alive; a collected
         * live or on-demand listener is skipped.
         */
        StateUpdateHandler(Looper looper, AudioServiceListener listener, ChromecastOnDemandListener odListener, final CopyOnWriteArrayList<AudioEventListener> audioEventListeners) {
            super(looper);
            this.listener = new WeakReference<>(listener);
            this.odListener = new WeakReference<>(odListener);
            this.audioEventListeners = new WeakReference<>(audioEventListeners);
        }

        /**
         * Runs on the main looper; any failure while decoding or delivering is logged and the
         * message dropped.
         */
        @Override
        public void handleMessage(Message msg) {
            try {

                /**
                 * The Bundle associated with the Message
                 */
                Bundle bundle = msg.getData();
                /**
                 * Guard against null bundle
                 */
                if (bundle == null) {
                    return;
                }

                // The state travels as its int value and is mapped back with valueOf.
                StreamingApplication.PlayerState state = StreamingApplication.PlayerState.valueOf((int) bundle.getSerializable("state"));
                String error = (String) bundle.get("error");

                // Live
                if (listener != null && listener.get() != null && bundle.getBoolean("live", false)) {
                    // Live states go only to the AudioServiceListener and on-demand states only to
                    // the on-demand listener, chosen by the live flag captured at post time.
                    listener.get().setState(state);

                    if (state == StreamingApplication.PlayerState.ERROR) {
                        // Only set the error when something goes wrong
                        listener.get().setError(error);
                    }
                }

                // On-demand
                if (odListener != null && odListener.get() != null && !bundle.getBoolean("live", false)) {
                    odListener.get().setState(state);

                    if (state == StreamingApplication.PlayerState.ERROR) {
                        // Only set the error when something goes wrong
                        odListener.get().setError(error);
                    }
                }

                // Fire the event
                fireAudioEvent(state, bundle.getBoolean("live", false), bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void fireAudioEvent(final StreamingApplication.PlayerState stateChanged, boolean isLive, final Bundle extras) {

            Log.d(TAG, "fireAudioEvent(" + stateChanged.name() + ", " + isLive + ")");

            // Drops a state equal to the last one fired by any handler, except PROGRESS and
            // METADATA, which carry fresh extras each time; for example, two PLAYING posts in a
            // row fire once.
            if ((lastState != stateChanged) || (stateChanged == StreamingApplication.PlayerState.PROGRESS) || (stateChanged == StreamingApplication.PlayerState.METADATA)) {
                lastState = stateChanged;
                // The handler itself is the event source.
                AudioEvent event = new AudioEvent(this, stateChanged, isLive ? AudioEvent.AudioType.LIVE : AudioEvent.AudioType.ON_DEMAND, extras);

                for (AudioEventListener l : audioEventListeners.get()) {
                    if (l != null) {
                        l.audioEventReceived(event);
                    }
                }
            }
        }

    }

    /**
     * Update the player state with extras and inform the listeners
     */
    public void updateAndPostState(StreamingApplication.PlayerState state, String error, Bundle extras) {
        // Nothing is posted while disconnected, so states raised after a connection drops are
        // lost.
        if (!isConnected()) {
            // We only go ahead when we are connected
            return;
        }

        // Let chromecast hijack through and force the stop with the multicast guard
        if (state != StreamingApplication.PlayerState.CHROMECAST_HIJACK && !postMulticastSessionStates && isMulticastSession()) {
            // Drop everything if its a multicast session
            return;
        }

        // Update the state
        mPlaybackState = state;

        // Notification
        updateNotification();

        // Set up the message
        Message msg = new StateUpdateHandler(Looper.getMainLooper(), listener, odListener, listeners).obtainMessage();
        // StateUpdateHandler reads back the state, live and error keys; extras are merged last, so
        // they can override those keys.
        Bundle bundle = new Bundle();
        bundle.putInt("state", StreamingApplication.PlayerState.getValue(state));
        // isLive is read now, so a state posted during a pre-roll is routed as live.
        bundle.putBoolean("live", isLive());
        bundle.putString("error", error);
        if (extras != null) {
            bundle.putAll(extras);
        }
        msg.setData(bundle);

        // Handle it asynchronously
        msg.sendToTarget();
    }


    /**
     * Update the playback status from the cast manager.
     */
    protected void updatePlayerStatus() {
        if (mCastManager == null) {
            return;
        }
        updatePlayerStatus(mCastManager.getPlaybackStatus());
    }

    /**
     * Update the playback status using the actual status.
     *
     * @param status
     */
    protected void updatePlayerStatus(final int status) {
        Log.d(TAG, "updatePlayerStatus()");
        final int mediaStatus = status;

        // Maps receiver states to player states, and drives the timer, the pre-roll hand-off and
        // auto-advance.
        switch (mediaStatus) {
            case MediaStatus.PLAYER_STATE_UNKNOWN: {
                Log.e(TAG, "MediaStatus.PLAYER_STATE_UNKNOWN");
                break;
            }
            case MediaStatus.PLAYER_STATE_IDLE: {
                Log.d(TAG, "MediaStatus.PLAYER_STATE_IDLE");
                // An idle receiver ends any stop in progress and stops the progress timer.
                isStopping = false;
                stopTrickplayTimer();
                int idleReason = getIdleReason();
                if (idleReason == MediaStatus.IDLE_REASON_INTERRUPTED) {
                    Log.d(TAG, "session was interrupted");
                }

                // An idle report during a fresh load is ignored, so it neither posts IDLE nor
                // skips ahead.
                if (!streamIsStarting) {
                    // Update the PlayerState - this only updates if its changed
                    updateAndPostState(StreamingApplication.PlayerState.IDLE, "");

                    // Parked pending media means a pre-roll has just finished, so the real media
                    // is launched instead of advancing the playlist.
                    if (pendingMedia != null) {

                        // Prompt the closure of the pre-roll
                        updateAndPostState(StreamingApplication.PlayerState.PRE_ROLL_STOPPED, "");
                        updateAndPostState(StreamingApplication.PlayerState.PRE_ROLL_COMPLETE, "");

                        // Dispatch to Chromecast
                        cast(pendingMedia, pendingShouldStartPlayback, pendingStartPoint, pendingCustomData);

                        // Flush the preRoll
                        preRollPlaying = false;
                        preRollState = StreamingApplication.PlayerState.IDLE;
                        // Clearing pendingMedia keeps the next idle status from casting it again.
                        pendingMedia = null;

                    } else if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                        // Only a natural finish advances: on-demand moves to the next playlist
                        // item and live only posts NEXT.
                        next();
                    }
                }
                break;
            }
            case MediaStatus.PLAYER_STATE_PLAYING: {
                Log.d(TAG, "MediaStatus.PLAYER_STATE_PLAYING");

                // Update the PlayerState - this only updates if its changed
                updateAndPostState(StreamingApplication.PlayerState.PLAYING, "");
                // The progress timer runs only while playing.
                restartTrickplayTimer();
                if (preRollPlaying) {
                    // Each PLAYING report during a pre-roll sets the quartile sequence back to
                    // STARTED.
                    preRollState = StreamingApplication.PlayerState.PRE_ROLL_STARTED;
                    updateAndPostState(preRollState, "");
                }
                streamIsStarting = false;
                break;
            }
            case MediaStatus.PLAYER_STATE_PAUSED: {
                Log.d(TAG, "MediaStatus.PLAYER_STATE_PAUSED");

                // Update the PlayerState - this only updates if its changed
                updateAndPostState(StreamingApplication.PlayerState.PAUSED, "");
                stopTrickplayTimer();
                streamIsStarting = false;
                break;
            }
            case MediaStatus.PLAYER_STATE_BUFFERING: {
                Log.d(TAG, "MediaStatus.PLAYER_STATE_BUFFERING");
                // Update the PlayerState - this only updates if its changed
                updateAndPostState(StreamingApplication.PlayerState.BUFFERING, "");
                streamIsStarting = false;
                break;
            }
            // LOADING maps to BUFFERING but leaves streamIsStarting set.
            case MediaStatus.PLAYER_STATE_LOADING: {
                Log.d(TAG, "MediaStatus.PLAYER_STATE_LOADING");
                // Update the PlayerState - this only updates if its changed
                updateAndPostState(StreamingApplication.PlayerState.BUFFERING, "");
                break;
            }
            default: {
                Log.d(TAG, "MediaStatus.???");
                break;
            }
        }
    }

    /**
     * Get the idle reason
     *
     * @return
     */
    protected int getIdleReason() {
        if (mCastManager == null) {
            // 0 when no cast manager exists.
            return 0;
        }
        return mCastManager.getIdleReason();
    }


    /**
     * @see AimChromecastType#cleanUp () ()
     */
    public void cleanUp() {

        // Undoes initialise step by step: kills the cast thread, cancels and unbinds the service,
        // removes the consumer and the router callback, stops the timer and closes the db; any
        // failure is logged.
        try {

            // Stop running threads
            if (castRunnable != null) {
                castRunnable.kill();
            }

            // Cancel the notification
            if (mServiceBound) {
                mChromecastService.cancelNotification();
                // The flag is cleared after unbinding, so later notification calls are dropped
                // instead of reaching an unbound service.
                context.unbindService(mServiceConnection);
                mServiceBound = false;
            }

            // CastConsumer
            if (mCastManager != null) {
                mCastManager.removeVideoCastConsumer(mCastConsumer);
            }

            // MediaRouter callback
            if (mMediaRouter != null) {
                mMediaRouter.removeCallback(mMediaRouterCallback);
            }

            // Timer
            stopTrickplayTimer();

            if (infoManager != null) {
                infoManager.closeDb();
                // Nulling the manager makes getOnDemandInfo return null afterwards.
                infoManager = null;
            }

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    //region Audio Items

    /**
     * @see AimChromecastType#setSelectedStream(String, String, String)
     */
    @Override
    public void setSelectedStream(String hqUrl, String title, String description) {
        // Replaces the playlist with one item whose lq and hq urls are the same; playlistIdx is
        // left as it is, and castOnDemand wraps it to 0.
        Log.d(TAG, "setSelectedStream ()");
        // Add it to the playlist
        playlist = new ArrayList<>();
        OnDemandItem odi = new OnDemandItem();
        playlist.add(odi);
        odi.title = title;
        odi.description = description;
        odi.lqUrl = hqUrl;
        odi.hqUrl = hqUrl;

        // Flags
        loop = false;
    }

    /**
     * @see AimChromecastType#setSelectedStream(String, String, String, String)
     */
    @Override
    public void setSelectedStream(String id, String hqUrl, String title, String description) {
        Log.d(TAG, "setSelectedStream ()");
        // Add it to the playlist
        playlist = new ArrayList<>();
        OnDemandItem odi = new OnDemandItem();
        playlist.add(odi);
        odi.id = id;
        odi.title = title;
        odi.description = description;
        odi.lqUrl = hqUrl;
        odi.hqUrl = hqUrl;

        // Flags
        loop = false;
    }

    /**
     * @see AimChromecastType#setSelectedStream(String, String, String, String, String, String)
     */
    @Override
    public void setSelectedStream(String id, String lqUrl, String hqUrl, String title, String description, String imageUrl) {
        // Unlike the shorter forms, this one lets the lq and hq urls differ.
        Log.d(TAG, "setSelectedStream ()");
        // Add it to the playlist
        playlist = new ArrayList<>();
        OnDemandItem odi = new OnDemandItem();
        playlist.add(odi);
        odi.id = id;
        odi.title = title;
        odi.description = description;
        odi.lqUrl = lqUrl;
        odi.hqUrl = hqUrl;
        odi.imageUrl = imageUrl;

        // Flags
        loop = false;
    }

    /**
     * @see AimChromecastType#setSelectedStream(OnDemandItem)
     */
    @Override
    public void setSelectedStream(OnDemandItem onDemandItem) {
        Log.d(TAG, "setSelectedStream ()");
        // A null item leaves the current playlist untouched.
        if (onDemandItem == null) {
            return;
        }
        playlist = new ArrayList<>();
        playlist.add(onDemandItem);

        // Flags
        loop = false;
    }

    /**
     * @see AimChromecastType#setSelectedStreamList(OnDemandItem[], int, boolean)
     */
    @Override
    public void setSelectedStreamList(OnDemandItem[] items, int selectedIdx, boolean shouldLoop) {
        Log.d(TAG, "setSelectedStreamList ()");
        // Copies the array into a new list, so later changes to the array are not seen.
        playlist = new ArrayList<OnDemandItem>(Arrays.asList(items));
        playlistIdx = selectedIdx;
        // An index past the end falls back to 0; for example, selectedIdx 5 on three items selects
        // item 0.
        if (playlistIdx >= playlist.size()) {
            playlistIdx = 0;
        }

        // Flags
        loop = shouldLoop;
    }

    /**
     * @see AimChromecastType#setSelectedStreamList(ArrayList, int, boolean)
     */
    @Override
    public void setSelectedStreamList(ArrayList<? super OnDemandItem> items, int selectedIdx, boolean shouldLoop) {
        Log.d(TAG, "setSelectedStreamList ()");
        // Keeps the caller's list itself, so later changes to it affect this playlist; its
        // elements must be OnDemandItem for later reads to succeed.
        playlist = (ArrayList<OnDemandItem>) items;
        playlistIdx = selectedIdx;
        if (playlistIdx >= playlist.size()) {
            playlistIdx = 0;
        }

        // Flags
        loop = shouldLoop;
    }

    /**
     * @see AimChromecastType#getSelectedStream()
     */
    @Override
    public OnDemandItem getSelectedStream() {
        // Throws if no playlist has been set.
        return playlist.get(playlistIdx);
    }


    /**
     * @see AimChromecastType#getOnDemandPlaylistIdx()
     */
    @Override
    public int getOnDemandPlaylistIdx() {
        return playlistIdx;
    }

    /**
     * @see AimChromecastType#setOnDemandPlaylistIdx()
     */
    @Override
    public void setOnDemandPlaylistIdx(int idx) {
        // The bounds check applies to the current index, not idx; an out-of-range idx is wrapped
        // by castOnDemand, so idx 5 on three items casts item 0. An idx equal to the current one
        // is ignored.
        if (playlist != null && playlistIdx != idx && playlistIdx < playlist.size()) {
            playlistIdx = idx;
            // If the audio is playing, stop it
            if (isPlaying()) {
                // STOPPED is posted only if something was playing before the new item is cast.
                updateAndPostState(StreamingApplication.PlayerState.STOPPED, "");
            }
            castOnDemand(true, 0, new JSONObject());
        }
    }

    /**
     * @see AimChromecastType#updateOnDemandPlaylistIdx()
     */
    @Override
    public void updateOnDemandPlaylistIdx(int idx) {
        // Same guard as setOnDemandPlaylistIdx, but it only moves the index and casts nothing.
        if (playlist != null && playlistIdx != idx && playlistIdx < playlist.size()) {
            playlistIdx = idx;
        }
    }

    /**
     * Get the next playlist idx from the current one
     */
    public int getOnDemandNextPlaylistIdx() {
        return getOnDemandNextPlaylistIdx(playlistIdx);
    }

    /**
     * Get the next playlist idx from the given one, or -1 if there is none
     */
    public int getOnDemandNextPlaylistIdx(int idx) {
        // Steps forward, wraps to 0 when looping at the last item, or gives -1 at the end without
        // loop.
        int nextStreamIdx;
        if (idx < playlist.size() - 1) {
            nextStreamIdx = idx + 1;
        } else if (loop && idx == playlist.size() - 1) {
            nextStreamIdx = 0;
        } else {
            // Guard to ensure we don't carry on by accident
            nextStreamIdx = -1;
        }

        // Guard isn't a catch!
        if (nextStreamIdx == playlistIdx) {
            // We've ended up where we started
            nextStreamIdx = -1;
        } else if (nextStreamIdx != -1 && ignorePlayed && isPlayed(nextStreamIdx)) {
            // we're not intending on playing then look ahead
            nextStreamIdx = getOnDemandNextPlaylistIdx(nextStreamIdx);
        }

        // With one item and loop on, the wrap gives 0, which equals playlistIdx, so -1 results;
        // with three items at index 2 and loop on, 0 is returned. With ignorePlayed set, played
        // items are skipped by recursing until an unplayed item, the start index or the end is
        // reached.
        return nextStreamIdx;
    }

    /**
     * Get the previous playlist idx from the current one
     */
    public int getOnDemandPreviousPlaylistIdx() {
        return getOnDemandPreviousPlaylistIdx(playlistIdx);
    }

    /**
     * Get the previous playlist idx from the given one, or -1 if there is none
     */
    public int getOnDemandPreviousPlaylistIdx(int idx) {
        // Mirrors the next lookup: steps back, wraps to the last item when looping at 0, or gives
        // -1.
        int prevStreamIdx;
        if (idx > 0) {
            prevStreamIdx = idx - 1;
        } else if (loop && idx == 0) {
            prevStreamIdx = playlist.size() - 1;
        } else {
            // Guard to ensure we don't carry on by accident
            prevStreamIdx = -1;
        }

        // Guard isn't a catch!
        if (prevStreamIdx == playlistIdx) {
            // We've ended up where we started
            prevStreamIdx = -1;
        } else if (prevStreamIdx != -1 && ignorePlayed && isPlayed(prevStreamIdx)) {
            // we're not intending on playing then look ahead
            prevStreamIdx = getOnDemandPreviousPlaylistIdx(prevStreamIdx);
        }

        // For example, three items at index 0 give 2 with loop on and -1 without it.
        return prevStreamIdx;
    }

    /**
     * Set whether played items are skipped and the played percentage
     */
    public void setOnDemandIgnorePlayed(boolean shouldIgnore, int percent) {
        // percent is the threshold isPlayed compares a saved position against, as a whole
        // percentage of the duration.
        ignorePlayed = shouldIgnore;
        playedPercent = percent;
    }

    /**
     * Whether the item has been played or not
     *
     * @param idx
     * @return
     */
    private boolean isPlayed(int idx) {

        // An item counts as played when its saved position is at least playedPercent of its
        // duration: 162000 of 180000 gives 90, which meets the default of 90. Items with no saved
        // info count as unplayed.
        boolean hasPlayed = false;

        // Check the info
        String id = playlist.get(idx).id;
        OnDemandInfo info = getOnDemandInfo(id);
        if (info != null) {
            try {
                hasPlayed = info.position * 100 / info.duration >= playedPercent;
            } catch (Exception e) {
                // Catch any divide by zero errors
            }
        }

        return hasPlayed;
    }

    /**
     * @see AimChromecastType#setForwardSeekDuration(int)
     */
    @Override
    public void setForwardSeekDuration(int duration) {
        // Milliseconds; takes effect on the next forward.
        forwardSeekDuration = duration;
    }

    /**
     * @see AimChromecastType#setRewindSeekDuration(int)
     */
    @Override
    public void setRewindSeekDuration(int duration) {
        // Milliseconds; takes effect on the next rewind.
        rewindSeekDuration = duration;
    }
    //endregion

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Pre-Roll to Chromecast
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /*
     * The pre-roll url
     */
    protected String preRollUrl = null;
    /*
     * The pre-roll flag
     */
    protected boolean preRollPlaying = false;
    /**
     * The pre-roll state
     */
    private StreamingApplication.PlayerState preRollState = StreamingApplication.PlayerState.IDLE;
    /**
     * Any pending media
     */
    protected MediaInfo pendingMedia = null;
    /**
     * Any pending customData
     */
    protected JSONObject pendingCustomData = null;
    /**
     * The pending fields hold the parked cast request while a pre-roll plays; updatePlayerStatus
     * replays them on idle.
     */
    protected boolean pendingShouldStartPlayback;
    protected int pendingStartPoint;
    /**
     * The pre-roll listener
     */
    private PreRollListener preRollListener;


    /**
     * Set the pre-roll url
     *
     * @param url
     */
    @Override
    public void setPreRollUrl(String url) {
        Log.d(TAG, "setPreRollUrl (" + url + ")");
        // The url is used up by the next cast call that has non-null custom data.
        preRollUrl = url;
        preRollPlaying = false;
    }

    /**
     * Set the pre-roll listener
     *
     * @param prl
     */
    @Override
    public void setPreRollListener(final PreRollListener prl) {
        Log.d(TAG, "setPreRollListener ()");
        preRollListener = prl;
    }

    /**
     * Whether the pre-roll is playing
     *
     * @return
     */
    @Override
    public boolean isPreRollPlaying() {
        return preRollPlaying;
    }

    /**
     * Stop the pre-roll
     */
    @Override
    public void stopPreRoll() {
        Log.d(TAG, "stopPreRoll ()");
    }

    //region Session Guard

    /**
     * The multicast session
     *
     * @return
     */
    private boolean isMulticastSession() {
        // True only when the current media carries a guid different from this instance's; media
        // without a guid, or no media at all, counts as this sender's.
        Log.d(TAG, "isMulticastSession()");
        Log.d(TAG, "sessionGuid: " + sessionGuid);

        if (mSelectedMedia != null) {
            JSONObject json = mSelectedMedia.getCustomData();
            if (json != null && json.has(KEY_SESSION_GUID)) {
                try {
                    String metadataSessionGuid = json.getString(KEY_SESSION_GUID);
                    Log.d(TAG, "metadataSessionGuid: " + metadataSessionGuid);
                    if (metadataSessionGuid != null && !metadataSessionGuid.equals(sessionGuid)) {
                        return true;
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Whether all session states should be posted (for multicast sessions)
     *
     * @param postMulticastSessionStates
     */
    public void setPostMulticastSessionStates(boolean postMulticastSessionStates) {
        // When true, states from another sender's session are posted instead of dropped.
        this.postMulticastSessionStates = postMulticastSessionStates;
    }
    //endregion

    //region Helpers

    public abstract class CastRunnable implements Runnable {

        /**
         * Cancel flag checked by the cast thread; kill does not interrupt a blocking call, it only
         * stops the idle poll and the load at their next check.
         */
        private boolean kill = false;

        public boolean isAlive() {
            return !kill;
        }

        public void kill() {
            kill = true;
        }
    }

    /**
     * Selects the implementation that getInstance creates.
     */
    public enum CastVersionType {
        V2,
        V3
    }

    /**
     * Connection States
     */
    public enum ConnectionState {
        /**
         * Sent to Observers whenever a route is added or changed.
         */
        DETECTED,
        /**
         * Sent on application connect and when connectivity recovers.
         */
        CONNECTED,
        /**
         * Sent when the library reports cast devices available.
         */
        CAST_DEVICES_PRESENT,
        /**
         * Sent when the library reports no cast devices.
         */
        NO_CAST_DEVICES_PRESENT,
        /**
         * The initial value, also sent after any disconnection reason.
         */
        DISCONNECTED
    }

    //endregion
}
