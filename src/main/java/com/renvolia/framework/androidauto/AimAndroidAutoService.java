/*
 * Bridges the app's live streaming and on-demand players to a car media browser client such as
 * Android Auto. onGetRoot checks the caller with a package validator and starts the framework cold
 * or warm. onLoadChildren holds browse requests in pendingParentId and pendingResult until the app
 * reports it is initialised, and executePendingOperations then replays them. While bound, a
 * MediaSessionCallback sends play, pause, skip, stop and search to handlers that act on the shared
 * MainApplication singleton, track the queue index and the PlaybackStateCompat value in mState,
 * and publish both through MediaSessionHandler. Subclasses supply browse children, now playing
 * text and images, custom actions and per-item play requests.
 */
package com.renvolia.framework.androidauto;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.util.Pair;
import androidx.media.MediaBrowserServiceCompat;

import com.renvolia.framework.androidauto.tts.TextToSpeechManager;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.OnDemandServiceBinder;
import com.renvolia.framework.player.OnDemandServiceListener;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.player.StreamingServiceBinder;
import com.renvolia.framework.player.StreamingServiceListener;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * LIVE and OD are the item types accepted by handlePlayLiveRequest and handlePlayODRequest; only
 * their nullness is checked here. The Observer and player listener callbacks are implemented so
 * the players can report to this service, but only setState changes session state.
 */
public abstract class AimAndroidAutoService<LIVE, OD> extends MediaBrowserServiceCompat
        implements Observer, OnDemandServiceListener, StreamingServiceListener, MainApplication.FrameworkInitialisedListener
{

    /**
     * Fetched in onCreate and again in onGetRoot; nearly every handler dereferences it without a
     * null check, so they rely on onCreate having found an instance.
     */
    private MainApplication app;

    /**
     * Passed with configResId to app.setConfigLocation just before initFramework on a cold start.
     */
    protected String configUrl;
    protected int configResId;

    /**
     * True between onBind and onUnbind.
     */
    protected boolean bound;

    private Handler showProgressUpdateHandler;

    /**
     * Created in onCreate only when the WifiManager service is available, so it may be null;
     * relaxResources releases it only if it is held.
     */
    private WifiManager.WifiLock mWifiLock;
    /**
     * PlaybackStateCompat STATE_* value that updatePlaybackState publishes and getAvailableActions
     * reads; passing an error to updatePlaybackState overwrites it with STATE_ERROR.
     */
    private int mState;
    /**
     * Position in nowPlayingQueue's list; it can fall outside the list, for example after
     * startPlayingQueue, so readers check it with QueueHelper.isIndexPlayable before indexing.
     */
    protected int mCurrentIndexOnQueue;

    /**
     * Caller identity saved by onGetRoot so that onUnbind can ask the validator about the same
     * caller before stopping playback.
     */
    private int clientUid;
    private String clientPackageName;

    /**
     * Media id to metadata map searched by getCurrentContentMetaData; while null, every lookup
     * returns null.
     */
    protected HashMap<String, MediaMetadataCompat> mCurrentList;

    /**
     * Passed by onGetRoot into onAppStart; a WARM start resets playback only while it is still
     * true, and onAppStart clears it on every call.
     */
    protected boolean firstRun = true;
    /**
     * Set only when onGetRoot accepts a caller; onDestroy stops the players only when it is set.
     */
    private boolean androidAutoConnected;

    /**
     * Replaced on each onGetRoot; stays null until then, and onUnbind skips its stop call in that
     * case.
     */
    private PackageValidator packageValidator;

    public static final String ANDROID_AUTO_PACKAGE_NAME = "com.google.android.projection.gearhead";

    /************************************************************************************************
     ***********************************************************************************************/

    enum StartType {WARM, COLD}

    /************************************************************************************************
     ***********************************************************************************************/

    protected QueueHelper.QueueWrapper nowPlayingQueue = new QueueHelper.QueueWrapper();

    /************************************************************************************************
     * Audio Focus
     ***********************************************************************************************/

    protected AudioManager am;
    public boolean haveAudioFocus = false;
    /**
     * Record how the last focus loss silenced playback so a later AUDIOFOCUS_GAIN can undo it; the
     * mute flag is checked first, so a ducked stream is unmuted, not restarted.
     */
    boolean playbackWasStoppedOnFocusChange;
    boolean playbackWasMutedOnFocusChange;

    /**
     * Registered by playRequestFromQueue through requestAudioFocus and abandoned in onUnbind. A
     * gain undoes the last loss, a transient or permanent loss stops live and pauses on-demand
     * playback, a duck mutes; every event then republishes the playback state.
     */
    protected AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        // Time of the last focus gain; zero means no gain since the last stop or mute. Loss events
        // act only when it is non-zero and more than 1000 ms old.
        long lastFocusGainMS = 0;

        @Override
        public void onAudioFocusChange(final int focusChange) {
            android.util.Log.d("AA", "onAudioFocusChange(" + focusChange + ")");
            /*
             AudioFocus is an Android feature that is used in applications that play sound, such as music players to allow applications
             to politely negotiate the use of an Android device's sound output.
              */
            switch (focusChange) {
                // This switch only logs the event name; the actual handling follows in the if
                // chain below.
                case AudioManager.AUDIOFOCUS_GAIN:
                    android.util.Log.d("AA","AUDIOFOCUS_GAIN");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // audio focus is temporarily lost
                    android.util.Log.d("AA","AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // audio focus is temporarily lost
                    android.util.Log.d("AA","AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // focus has been lost (i.e. permanently)
                    android.util.Log.d("AA","AUDIOFOCUS_LOSS");
                    break;
            }

            // Gain branch. mState becomes PLAYING only when a player is already active; otherwise
            // it keeps whatever the loss set, such as STOPPED, until playback really restarts.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // resume playback
                if (app.isPlaying() || app.isOnDemandPlaying()) {
                    mState = PlaybackStateCompat.STATE_PLAYING;
                }
                if (playbackWasMutedOnFocusChange) {
                    // play back at full volume
                    app.unMute();
                } else if (playbackWasStoppedOnFocusChange) {
                    // resume playback
                    if (app.currentOnDemand != null) {
                        // The paused on-demand item is resumed with the same call the loss branch
                        // used to pause it.
                        app.pauseResumeOnDemand();
                    } else {
                        // With no on-demand item the live stream was stopped on loss, so it is
                        // started again rather than resumed.
                        app.startStreaming();
                    }
                }
                // Both flags are cleared so a repeated gain does not unmute or restart a second
                // time.
                playbackWasStoppedOnFocusChange = false;
                playbackWasMutedOnFocusChange = false;
                lastFocusGainMS = System.currentTimeMillis();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Example: gain at 5000 ms, loss at 5600 ms gives 600, not over 1000, so nothing
                // stops; loss at 6500 ms gives 1500 and playback stops if something is playing and
                // the state is not BUFFERING.
                if ((System.currentTimeMillis() - lastFocusGainMS) > 1000) {
                    // lost focus for an unbounded amount of time: stop playback
                    if (lastFocusGainMS > 0 && mState != PlaybackStateCompat.STATE_BUFFERING
                            && (app.isPlaying() || (app.isOnDemandPlaying() && !app.isOnDemandPaused() && !app.isOnDemandStopped()))) {
                        // make sure we don't stop playback if the play request is to blame for the loss of focus
                        app.stopStreaming();
                        // The on-demand item is paused, not stopped, so the gain branch can resume
                        // it at the same point with pauseResumeOnDemand.
                        if (app.isOnDemandPlaying() && !app.isOnDemandPaused() && !app.isOnDemandStopped() && app.currentOnDemand != null) {
                            app.pauseResumeOnDemand();
                        }
                        mState = PlaybackStateCompat.STATE_STOPPED;
                        playbackWasStoppedOnFocusChange = true;
                        // Zeroing the gain time makes further loss events do nothing until the
                        // next gain.
                        lastFocusGainMS = 0;
                    }
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // lost focus for a short time, mute until focus returns
                app.mute();
                // Ducking only mutes, so the stream keeps running while the session reports
                // STOPPED and the mute flag marks it for unmuting.
                mState = PlaybackStateCompat.STATE_STOPPED;
                playbackWasMutedOnFocusChange = true;
                // After a duck, a full loss arriving before a new gain will not stop playback,
                // because the gain time is zero.
                lastFocusGainMS = 0;
            }

            // let the controller know about the state change
            updatePlaybackState(null);
        }
    };

    /************************************************************************************************
     * Lifecycle
     ***********************************************************************************************/

    /**
     * Framework Initialised
     */
    @Override
    public void onFrameworkInitialised(MainApplication.InitStatus initStatus, Object data) {
        // Only STATUS_INITIALISED moves on to initialiseApp; every other status is only logged.
        // The framework calls this because initialiseFramework passes this service as its
        // listener.
        Log.d("Android Auto : onFrameworkInitialised " + initStatus);

        switch (initStatus) {
            case STATUS_INITIALISED:
                Log.d("FRAMEWORK_INITIALISED");

                // init app
                initialiseApp();
                break;
            default:
                break;
        }
    }

    /**
     * On Create
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Android Auto : onCreate");

        // get app instance
        app = MainApplication.getInstance();

        // Returning early leaves mWifiLock and am null; onUnbind checks am, but
        // playRequestFromQueue uses it directly.
        if (app == null) {
            return;
        }

        // set up wifi lock
        final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            // The lock is only created here; relaxResources releases it when held.
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MusicDemo_lock");
        }

        // set up audio manager
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // extra setup
        Bundle extras = new Bundle();
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true);
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true);

        // publish the initial playback state
        updatePlaybackState(null);

        // init text to speech
        TextToSpeechManager.getInstance().init(app, new TextToSpeechManager.TextToSpeechManagerInitListener() {
            @Override
            public void onInit(int status) {
                // The TTS status is only logged; speak later uses this engine with the locale from
                // getLocale, which is also passed here.
                Log.d("TTS init status: " + status);
            }
        }, getLocale());

    }

    /**
     * Get Root
     *
     * @param clientPackageName String
     * @param clientUid int
     * @param rootHints Bundle
     *@return BrowserRoot
     */
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {

        Log.d("Android Auto : onGetRoot(clientPackageName: " + clientPackageName + " ," + "clientUid: " + clientUid + ", " + "Bundle rootHints)");
        // The caller identity is stored before validation so onUnbind can re-check the same
        // package and uid.
        this.clientPackageName = clientPackageName;
        this.clientUid = clientUid;

        packageValidator = new PackageValidator(this);

        // return null if caller is not allowed to connect
        if (!packageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            Log.w("OnGetRoot: IGNORING request from untrusted package " + clientPackageName);
            // Returning a null root makes MediaBrowserServiceCompat refuse the connection, so no
            // children are loaded for this caller.
            return null;
        }

        // get app instance
        app = MainApplication.getInstance();

        // if app has not yet been started, init from cold
        if (isAppInitialised() == false && app.frameworkInitialised == false && app.frameworkInitialising == false) {
            // COLD only when neither the app nor the framework has started or begun starting; any
            // other combination takes the WARM path, which does nothing unless this is the first
            // run.
            onAppStart(StartType.COLD, firstRun);
            // cancel first run
            firstRun = false;
        } else {
            // already started, so do warm operations
            onAppStart(StartType.WARM, firstRun);
        }

        // Marked only after validation, so onDestroy stops players only for an accepted client.
        androidAutoConnected = true;

        // The root id "__ROOT__" is what the client asks onLoadChildren for first; no root extras
        // are sent.
        return new MediaBrowserServiceCompat.BrowserRoot("__ROOT__", null);
    }

    /**
     * On App Start
     *
     * @param startType StartType
     * @param isFirstRun Boolean
     */
    public void onAppStart(StartType startType, Boolean isFirstRun) {
        Log.d("Android Auto : onAppStart(" + startType + "," + isFirstRun + ")");

        // reset first run
        firstRun = false;

        // onGetRoot passes firstRun, which is true only for the first call on this service
        // instance, so WARM resets playback at most once per instance.
        switch (startType) {

            // Cold path: initFramework finishes through onFrameworkInitialised, which calls
            // initialiseApp; the else branch covers callers that pick COLD while the framework is
            // already initialised or initialising.
            case COLD: {
                // Only Initialise if framework initialisation hasn't started already
                if (app.frameworkInitialised == false && app.frameworkInitialising == false) {
                    // Initialise
                    initialiseFramework();
                } else {
                    // go to app initialised
                    initialiseApp();
                }

                break;
            }

            case WARM: {
                // only do anything if first run
                if (isFirstRun) {
                    // Warm first run: both players are stopped and mState reset, then
                    // appInitialised replays pending browse requests and republishes metadata and
                    // state.
                    app.stopStreaming();
                    app.stopOnDemand();

                    mState = PlaybackStateCompat.STATE_STOPPED;

                    appInitialised();
                }

                break;
            }
        }

    }

    /**
     * Pre Load Queue
     * @param queue
     * @param queueTitle
     */
    protected void preLoadQueue(ArrayList<MediaSessionCompat.QueueItem> queue, String queueTitle) {
        Log.d("Android Auto : preLoadQueue " + queueTitle);

        // Only stores the list and title; nothing is published to the session here. appInitialised
        // passes null for both.
        nowPlayingQueue.setPlayingQueue(queue);
        nowPlayingQueue.setMediaId(queueTitle);
    }

    /**
     * Setup the framework
     */
    protected void initialiseFramework() {
        Log.d("Android Auto : initialiseFramework");

        // The config location has to be set before initFramework; this service is passed as the
        // FrameworkInitialisedListener that receives the outcome.
        app.setConfigLocation(configUrl, configResId);
        app.initFramework(this);
    }

    /**
     * On Load Children
     *
     * @param parentId String
     * @param result Result<List<MediaBrowserCompat.MediaItem>
     */
    @Override
    public void onLoadChildren(final String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d("Android Auto : onLoadChildren(" + parentId + ")");

        // supply to global vars
        pendingParentId = parentId;
        // Only the latest request is kept; a second call before initialisation overwrites the
        // first parent id and result.
        pendingResult = result;

        if (isAppInitialised()) {
            loadDirectory(pendingParentId, pendingResult);
        } else {
            // Detaching lets MediaBrowserServiceCompat accept a result later;
            // executePendingOperations sends it once appInitialised runs.
            result.detach();
        }

    }

    /**
     * Load Directory
     *
     * @param parentId String
     * @param result Result<List<MediaBrowserCompat.MediaItem>
     */
    private void loadDirectory(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d("Android Auto : loadDirectory(" + parentId + ")");

        // First element flags that the children are still loading, second is the item list; the
        // raw Pair needs the casts below.
        Pair children = getChildren(parentId);

        if (children != null) {

            // Still loading: the request stays pending and is detached so the result can be sent
            // later from another call, such as executePendingOperations.
            if ((Boolean) children.first == true) {
                // not loaded so store parent ID
                pendingParentId = parentId;
                // store result
                pendingResult = result;
                // Detach result from the service so we can release it from any thread
                try {
                    // Example: onLoadChildren already detached this result, appInitialised replays
                    // it, and the children still load; the second detach throws
                    // IllegalStateException, which is caught and printed so the result stays
                    // pending.
                    result.detach();
                } catch (IllegalStateException exception) {
                    exception.printStackTrace();
                }
            } else {
                try {
                    Log.d("SEND_RESULT");
                    result.sendResult((List<MediaBrowserCompat.MediaItem>) children.second);
                    // The analytics page view is recorded only after a successful send, under the
                    // parent id.
                    onPageView(parentId);
                } catch (IllegalStateException exception) {
                    exception.printStackTrace();
                }
            }


        } else {
            try {
                ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
                // With no children an empty list is sent, so the client is answered rather than
                // left waiting; no page view is recorded.
                children = new Pair<>(false, mediaItems);
                Log.d("SEND_RESULT");
                result.sendResult((List<MediaBrowserCompat.MediaItem>) children.second);
            } catch (IllegalStateException exception) {
                exception.printStackTrace();
            }
        }


    }

    /**
     * On Page View
     * @param pageName
     */
    protected void onPageView(String pageName) {

        // Skipped when the app or its analytics object is missing.
        if (app != null && app.analytics != null) {
            // analytics
            app.analytics.sendAnalyticsPageView(pageName, null);
        }
    }

    /**
     * Browse request waiting for the app to initialise; see onLoadChildren and
     * executePendingOperations.
     */
    private String pendingParentId;
    private Result<List<MediaBrowserCompat.MediaItem>> pendingResult;


    /**
     * App Initialised
     */
    protected void appInitialised() {
        Log.d("Android Auto : appInitialised");

        // Pending browse requests are answered first, before the Android Auto flag and playback
        // state are set.
        executePendingOperations();

        // now running with Android Auto
        MainApplication.getInstance().setAndroidAutoEnabled(true);

        mState = PlaybackStateCompat.STATE_STOPPED;

        // The queue is reset with a null list and title, then metadata and state are republished
        // for the new queue.
        preLoadQueue(null, null);
        updateMetadata(getCurrentMetadata());
        updatePlaybackState(null);

    }

    /**
     * Is App Initialised
     *
     * @return Boolean
     */
    public abstract boolean isAppInitialised();

    /**
     * Initialise App
     */
    protected abstract void initialiseApp();

    /**
     * Execute Pending Operations
     */
    protected void executePendingOperations() {
        Log.d("Android Auto : executePendingOperations()");

        // perform a pending load
        if (pendingParentId != null && pendingResult != null) {
            Log.d("executePendingOperations: parentId: " + pendingParentId);
            // Cleared before loadDirectory, which stores the same result again while the children
            // are still loading.
            Result<List<MediaBrowserCompat.MediaItem>> result = pendingResult;
            pendingResult = null;
            loadDirectory(pendingParentId, result);
        }
    }

    /************************************************************************************************
     * Framework Api Listeners
     ***********************************************************************************************/


    /**
     * Set Buffer Percent
     *
     * @param bufferPercent int
     */
    @Override
    public void setBufferPercent(int bufferPercent) {
        // This callback, like progress, playlist index, metadata, fill time, observer update and
        // error, only logs; session state changes come from setState.
        Log.d("Android Auto : setBufferPercent " + bufferPercent);
    }

    /**
     * Set Progress Percent
     *
     * @param progressPercent int
     */
    @Override
    public void setProgressPercent(int progressPercent) {
        Log.d("Android Auto : setProgressPercent " + progressPercent);
    }

    /**
     * Set Playlist Index
     *
     * @param idx int
     */
    @Override
    public void setPlaylistIdx(int idx) {
        Log.d("Android Auto : setPlaylistId " + idx);
    }

    /**
     * Set State
     *
     * @param state PlayerState
     */
    @Override
    public void setState(StreamingApplication.PlayerState state) {
        Log.d("Android Auto : setState " + state);

        // Maps player states to session states. STOPPED is always STOPPED; ERROR and any state
        // without a case become PAUSED when an on-demand item is set and STOPPED otherwise.
        switch (state) {
            case STOPPED:
                mState = PlaybackStateCompat.STATE_STOPPED;
                break;

            // A default placed in the middle of the switch still matches only values with no case
            // of their own.
            default:
                if (app.currentOnDemand == null) {
                    mState = PlaybackStateCompat.STATE_STOPPED;
                } else {
                    mState = PlaybackStateCompat.STATE_PAUSED;
                }
                break;

            case PLAYING:
                mState = PlaybackStateCompat.STATE_PLAYING;
                break;

            case PAUSED:
                mState = PlaybackStateCompat.STATE_PAUSED;
                break;

            case BUFFERING:
                mState = PlaybackStateCompat.STATE_BUFFERING;
                break;

            case ERROR:
                if (app.currentOnDemand == null) {
                    mState = PlaybackStateCompat.STATE_STOPPED;
                } else {
                    mState = PlaybackStateCompat.STATE_PAUSED;
                }
                break;
        }

        // Metadata and playback state are both republished on every player state change.
        updateMetadata(getCurrentMetadata());
        updatePlaybackState(null);
    }

    /**
     * Set Meta Data
     *
     * @param metaData String
     */
    @Override
    public void setMetadata(String metaData) {
        Log.d("Android Auto : setMetaData " + metaData);
    }

    /**
     * Set Time To Fill Buffer
     *
     * @param timeToFillBufferMs long
     */
    @Override
    public void setTimeToFillBuffer(long timeToFillBufferMs) {
        Log.d("Android Auto : setTimeToFillBuffer");
    }

    /**
     * Update
     *
     * @param o Observable
     * @param arg Object
     */
    @Override
    public void update(Observable o, Object arg) {
        Log.d("Android Auto : update");
    }


    /**
     * Set Error
     *
     * @param error String
     */
    @Override
    public void setError(String error) {
        Log.d("Android Auto : setError " + error);
    }


    /************************************************************************************************
     * Playback
     ***********************************************************************************************/

    /**
     * Update Playback State
     *
     * @param error String
     */
    protected void updatePlaybackState(String error) {
        Log.d("Android Auto : updatePlaybackState, setting session playback state to " + mState);

        // Live playback reports -1, PlaybackStateCompat's unknown position; only an on-demand item
        // reports a real position.
        long position = -1;

        if (app.currentOnDemand != null) {
            position = app.getOnDemandPosition();
        }

        PlaybackStateCompat.Builder playbackBuilder = new PlaybackStateCompat.Builder();

        // An error forces STATE_ERROR into mState, where it stays until another handler sets a new
        // state.
        if (error != null) {
            playbackBuilder.setErrorMessage(error);
            mState = PlaybackStateCompat.STATE_ERROR;
        }

        // Speed 1.0 with the elapsedRealtime timestamp lets the client advance the position itself
        // between updates.
        playbackBuilder.setState(mState, position, 1.0f, SystemClock.elapsedRealtime());
        playbackBuilder.setBufferedPosition(6000L);

        // Set the activeQueueItemId if the current index is valid.
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();

        // The active queue item id is set only when the index points into the queue.
        if (QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, queue)) {
            playbackBuilder.setActiveQueueItemId(queue.get(mCurrentIndexOnQueue).getQueueId());
        }

        playbackBuilder.setActions(getAvailableActions());

        // Subclass hook that can add custom actions before the state is published.
        addCustomActions(playbackBuilder);

        // Published through the session shared with MediaSessionHandler, whose token onBind hands
        // to the client.
        MediaSessionHandler.getInstance(MainApplication.getInstance()).setPlaybackState(playbackBuilder.build());
    }

    public abstract void addCustomActions(PlaybackStateCompat.Builder playbackBuilder);

    /**
     * Get Available Actions
     */
    protected long getAvailableActions() {
        Log.d("Android Auto : getAvailableActions");
        // Starts from PLAY and replaces it when playing. Example: live and playing gives STOP,
        // FAST_FORWARD, REWIND; on-demand and playing gives PAUSE with no seek actions; idle keeps
        // PLAY. Both also get PLAY_FROM_MEDIA_ID and PLAY_FROM_SEARCH.
        long actions = PlaybackStateCompat.ACTION_PLAY;

        if (app.currentOnDemand == null) {
            if ((mState == PlaybackStateCompat.STATE_PLAYING) || (mState == PlaybackStateCompat.STATE_BUFFERING)) {
                actions = PlaybackStateCompat.ACTION_STOP;
            }
            actions |= PlaybackStateCompat.ACTION_FAST_FORWARD;
            actions |= PlaybackStateCompat.ACTION_REWIND;
        } else {
            if ((mState == PlaybackStateCompat.STATE_PLAYING) || (mState == PlaybackStateCompat.STATE_BUFFERING)) {
                actions = PlaybackStateCompat.ACTION_PAUSE;
            }
        }

        actions |= PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        actions |= PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

        ArrayList<MediaSessionCompat.QueueItem> ql = nowPlayingQueue.getPlayingQueue();

        if (ql != null && !ql.isEmpty()) {
            // Example with three queue items: index 0 offers NEXT only, index 1 offers both, index
            // 2 offers PREVIOUS only.
            if (mCurrentIndexOnQueue > 0) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }

            if (mCurrentIndexOnQueue < ql.size() - 1) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }
        }

        return actions;
    }

    /**
     * Get Current Metadata
     *
     * @return MediaMetadataCompat
     */
    protected MediaMetadataCompat getCurrentMetadata() {
        Log.d("Android Auto : getCurrentMetadata");

        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();

        // With no playable index the playback state is still republished, and null is returned so
        // updateMetadata keeps the previous metadata.
        if (!QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, queue)) {
            Log.e("Can't retrieve current metadata.");
            updatePlaybackState(null);
            return null;
        }

        String mediaId = queue.get(mCurrentIndexOnQueue).getDescription().getMediaId();

        if (mediaId == null) {
            return null;
        }

        MediaMetadataCompat currentTrack = getCurrentContentMetaData(mediaId);

        if (currentTrack == null) {
            return null;
        }

        // The map entry must describe the same id it is stored under; a mismatch throws
        // IllegalStateException out to the caller.
        String trackId = currentTrack.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

        if (!mediaId.equals(trackId)) {
            throw new IllegalStateException("track ID (" + trackId + ") should match mediaId (" + mediaId + ")");
        }

        String nowPlayingTitle = null;
        String nowPlayingArtist = null;
        String nowPlayingImage = null;
        long duration = -1;

        // Live items take text and image from the subclass's live getters and keep duration -1;
        // on-demand items use the OD getters and the player's duration. In both cases the queue
        // entry's title and art are used when the getter returns null.
        if (app.currentOnDemand == null) {

            // now playing text
            Pair<String, String> nowPlaying = getNowPlayingText();

            if (nowPlaying != null) {
                nowPlayingTitle = nowPlaying.first;
                nowPlayingArtist = nowPlaying.second;
            }

            // now playing image
            nowPlayingImage = getNowPlayingImage();

        } else {

            // now playing text
            Pair<String, String> nowPlaying = getODNowPlaying();

            if (nowPlaying != null) {
                nowPlayingTitle = nowPlaying.first;
                nowPlayingArtist = nowPlaying.second;
            }

            // duration
            duration = getODDuration();

            // now playing image
            nowPlayingImage = getODNowPlayingImage();

        }

        // update meta data
        return MetaDataHelper.createNowPlayingMediaMetaData(
                trackId,
                nowPlayingArtist,
                duration,
                nowPlayingImage != null ? nowPlayingImage : currentTrack.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI),
                nowPlayingTitle != null ? nowPlayingTitle : currentTrack.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
        );

    }

    /**
     * Handle Play Live Request
     *
     * @param metadata LIVE
     */
    protected void handlePlayLiveRequest(LIVE metadata) {
        Log.d("Android Auto : handlePlayLiveRequest");

        // Only nullness of the item is checked; playRequestFromQueue chooses live or on-demand
        // from app.currentOnDemand, not from this argument.
        if (metadata != null) {
            // Without a bound streaming service the request is dropped without any state change.
            if (app.streamingServiceBinder != null) {
                playRequestFromQueue();
            }
        }
    }

    /**
     * Handle Play OD Request
     *
     * @param metaData OD
     */
    protected void handlePlayODRequest(OD metaData) {
        Log.d("Android Auto : handlePlayODRequest");

        if (metaData != null) {

            // only play if the on demand service is bound
            if (app.onDemandServiceBinder != null) {
                // Without a bound on-demand service the request is dropped without any state
                // change.
                playRequestFromQueue();
            }
        }
    }

    /**
     * Get OD Now Playing
     *
     * @return Pair<String, String>
     */
    protected abstract Pair<String, String> getODNowPlaying();

    /**
     * Get Now Playing Text
     *
     * @return Pair<String, String>
     */
    protected abstract Pair<String, String> getNowPlayingText();

    /**
     * Get Now Playing Image
     * @return String
     */
    protected abstract String getNowPlayingImage();

    /**
     * Get ODDuration
     */
    private long getODDuration() {
        Log.d("Android Auto : getODDuration");
        // Stays -1 when no on-demand item is set.
        long duration = -1;

        if (app.currentOnDemand != null) {
            duration = app.getOnDemandDuration();
        }
        return duration;
    }

    /**
     * Get OD Now Playing Image
     * @return String
     */
    protected abstract String getODNowPlayingImage();

    /**
     * Get Children Of Parent ID
     *
     * @param parentId String
     * @return Pair<Boolean, List<MediaBrowserCompat.MediaItem>>
     */
    protected abstract Pair<Boolean, List<MediaBrowserCompat.MediaItem>> getChildren(String parentId);


    /**
     * Update Meta Data
     *
     * @param metaData MediaMetadataCompat
     */
    protected void updateMetadata(MediaMetadataCompat metaData) {
        Log.d("Android Auto : updateMediaMetaData");
        // A null value leaves the metadata already on the session unchanged.
        if (metaData == null) {
            return;
        }
        MediaSessionHandler.getInstance(MainApplication.getInstance()).setMetadata(metaData);
    }

    /**
     * Get Current Content Meta Data
     *
     * @param mediaId String
     * @return MediaMetadataCompat
     */
    protected MediaMetadataCompat getCurrentContentMetaData(String mediaId) {
        Log.d("Android Auto : getCurrentContentMetaData " + mediaId);

        if (mediaId == null) {
            return null;
        }

        // Null when no list is loaded or the id is not in it.
        return mCurrentList != null ? mCurrentList.get(mediaId) : null;
    }

    /**
     * Play From Media Id
     *
     * @param mediaId String
     * @param data Bundle
     */
    protected abstract void playFromMediaId(String mediaId, Bundle data);

    /**
     * On Play Request
     */
    protected void handlePlayPauseRequest() {
        Log.d("Android Auto : handlePlayPauseRequest");

        // Idle means no live stream and no active on-demand item, or a paused one. Idle with a
        // paused item resumes it; idle otherwise starts through playRequestFromQueue; anything
        // playing goes to handlePauseResumeRequest.
        if (!app.isPlaying() && (!app.isOnDemandPlaying() || app.isOnDemandPaused())) {
            if (app.currentOnDemand != null && app.isOnDemandPaused()) {
                // resume play
                handlePauseResumeRequest();
            } else {
                playRequestFromQueue();
            }
        } else {
            // pause stream
            handlePauseResumeRequest();
        }
    }

    /**
     * Pause Resume Request
     */
    protected void handlePauseResumeRequest() {
        Log.d("Android Auto : handlePauseResumeRequest");

        // On-demand items toggle: mState is set from the state before the call, so a playing item
        // reports PAUSED and a paused one PLAYING.
        if (app.currentOnDemand != null) {
            // OD
            mState = app.isOnDemandPlaying() ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;
            app.pauseResumeOnDemand();

        } else {
            // standard pause
            app.stopStreaming();
            // Live streams cannot pause, so they are stopped, resources are relaxed and the
            // session shows STOPPED.
            relaxResources();
            mState = PlaybackStateCompat.STATE_STOPPED;
        }

        updatePlaybackState(null);
    }

    /**
     * On Stop Request
     */
    private void handleStopRequest() {
        Log.d("Android Auto : handleStopRequest");

        if (app.currentOnDemand != null) {
            app.stopOnDemand();
        } else {
            app.stopStreaming();
        }

        // Clearing the item makes later play requests, available actions and position reporting
        // treat the session as live.
        app.currentOnDemand = null;
        mState = PlaybackStateCompat.STATE_STOPPED;

        // Player listeners go back to the app and the Wi-Fi lock is released if held.
        relaxResources();

        updatePlaybackState(null);
    }

    /**
     * On Play Request
     */
    protected void playRequestFromQueue() {
        Log.d("Android Auto : playRequestFromQueue");
        // nothing to do if the live stream is already playing
        if (app.currentOnDemand != null || !app.isPlaying()) {

            // Both players are stopped before either one starts, so only the chosen one plays.
            app.stopStreaming();
            app.stopOnDemand();

            // Registers focusChangeListener for full focus on the music stream; its later
            // callbacks drive the pause, mute and resume logic above.
            am.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (app.currentOnDemand != null) {
                if (app.isOnDemandStopped()) {
                    // A stopped item starts from the overridable start position, which is 0 by
                    // default.
                    app.startOnDemand(getOnDemandStartPosition(app.currentOnDemand));
                } else {
                    // pause / resume playback
                    app.pauseResumeOnDemand();
                }
            } else {
                if (!app.isPlaying()) {
                    app.startStreaming();
                }
            }

            // The session shows BUFFERING until the player's setState callback reports the real
            // state.
            mState = PlaybackStateCompat.STATE_BUFFERING;

            // Player callbacks are routed here while playing; relaxResources hands them back to
            // the app.
            app.setOnDemandServiceListener(this);
            if (app.streamingServiceBinder != null) {
                app.streamingServiceBinder.setListener(this);
            }

            updateMetadata(getCurrentMetadata());

            updatePlaybackState(null);
        }
    }

    /**
     * Get On Demand Start Position
     *
     * @param currentOnDemand OnDemandItem
     * @return int
     */
    protected int getOnDemandStartPosition(OnDemandItem currentOnDemand) {
        // Default start position for on-demand items; overriding it lets an item resume from a
        // saved point.
        return 0;
    }

    /**
     * Relax Resources
     */
    protected void relaxResources() {
        Log.d("Android Auto : relax resources");

        // stop and release the Wi-Fi lock since we no longer need it
        if (mWifiLock != null && mWifiLock.isHeld()) {
            // The lock is released only if held, because releasing a lock that is not held would
            // fail.
            mWifiLock.release();
        }

        app.setOnDemandServiceListener(null);

        if (app.streamingServiceBinder != null) {
            // The streaming listener returns to the app itself rather than being cleared.
            app.streamingServiceBinder.setListener(app);
        }
    }


    /**
     * On Play
     */
    protected void play() {
        Log.d("Android Auto : play");

        ArrayList<MediaSessionCompat.QueueItem> playingQueue = nowPlayingQueue.getPlayingQueue();

        // Does nothing with an empty or missing queue, or when something is already playing.
        if (playingQueue != null && !playingQueue.isEmpty()) {
            if (!app.isPlaying() && (!app.isOnDemandPlaying() || app.isOnDemandPaused())) {
                //play last item in queue
                handlePlayPauseRequest();
            }
        }

    }

    /**
     * On Skip To Item In Queue
     *
     * @param id long
     */
    protected void skipToItemInQueue(long id) {
        Log.d("Android Auto : skipToItemInQueue " + id);

        // if playback is paused, set stopped when new media chosen
        if (mState == PlaybackStateCompat.STATE_PAUSED) {
            // A paused session becomes STOPPED because a new item is about to be chosen.
            mState = PlaybackStateCompat.STATE_STOPPED;
        }

        ArrayList<MediaSessionCompat.QueueItem> playingQueue = nowPlayingQueue.getPlayingQueue();

        if (playingQueue != null && !playingQueue.isEmpty()) {
            mCurrentIndexOnQueue = QueueHelper.getMusicIndexOnQueue(playingQueue, id);

            // An id not found in the queue gives a negative index, which falls back to the first
            // item.
            if (mCurrentIndexOnQueue < 0) {
                mCurrentIndexOnQueue = 0;
            }

            String currentMediaId = playingQueue.get(mCurrentIndexOnQueue).getDescription().getMediaId();

            if (currentMediaId != null) {

                // media ids are "<id>|<type>"
                String[] currentMediaIdParts = currentMediaId.split("\\|");

                // Ids without exactly one "|" are skipped. Example: "123|live" plays parent "123"
                // with type "live"; "1|2|3" gives three parts and plays nothing. The pipe is
                // escaped because split takes a regular expression.
                if (currentMediaIdParts.length == 2) {
                    String parentId = currentMediaIdParts[0];
                    String mediaType = currentMediaIdParts[1];
                    playRequestFromQueue(parentId, nowPlayingQueue, mediaType);
                }
            }

        }
    }

    /**
     * Play Request From Queue
     * @param parentId
     * @param queueWrapper
     * @param mediaType
     */
    protected abstract void playRequestFromQueue(String parentId, QueueHelper.QueueWrapper queueWrapper, String mediaType);

    /**
     * On Pause
     */
    protected void pause() {
        Log.d("Android Auto : pause");

        // Forwards only when something plays, so handlePlayPauseRequest takes its pause branch.
        if (app.isPlaying() || app.isOnDemandPlaying()) {
            //already playing event
            handlePlayPauseRequest();
        }
    }

    /**
     * On Stop
     */
    protected void stop() {
        // Stops whichever player is active and clears the current on-demand item.
        handleStopRequest();
    }

    /**
     * On Skip To Next
     */
    protected void skipToNext() {
        Log.d("Android Auto : skipToNext");

        // Wraps around: with three items, index 2 becomes 3 and then 0, so skipping from the last
        // item replays the first.
        mCurrentIndexOnQueue++;
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();

        if (queue != null) {
            // skipping to next when in last song returns to the first song.
            if (mCurrentIndexOnQueue >= queue.size()) {
                mCurrentIndexOnQueue = 0;
            }
        }

        if (QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, queue)) {
            // STOPPED before the new request so the subclass starts the next item fresh.
            mState = PlaybackStateCompat.STATE_STOPPED;

            if (!queue.isEmpty()) {
                String currentMediaId = nowPlayingQueue.getPlayingQueue().get(mCurrentIndexOnQueue).getDescription().getMediaId();

                if (currentMediaId != null) {
                    String[] currentMediaIdParts = currentMediaId.split("\\|");

                    if (currentMediaIdParts.length == 2) {
                        String parentId = currentMediaIdParts[0];
                        String mediaType = currentMediaIdParts[1];
                        playRequestFromQueue(parentId, nowPlayingQueue, mediaType);
                    }
                }
            }

        } else {
            // If skipping to the next song is not possible, we stop playback.
            Log.e("skipToNext: cannot skip to next. next Index=" + mCurrentIndexOnQueue + " queue length=" +
                    (queue == null ? "null" : queue.size()));
            // With no playable target everything stops, including clearing the current on-demand
            // item.
            handleStopRequest();
        }
    }

    /**
     * On Skip To Previous
     */
    protected void skipToPrevious() {
        Log.d("Android Auto : skipToPrevious");

        // Clamped rather than wrapped: index 0 becomes -1 and then 0, so skipping back from the
        // first item replays it.
        mCurrentIndexOnQueue--;
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();

        if (queue != null) {
            // skipping to previous when in first song stays on the first song.
            if (mCurrentIndexOnQueue < 0) {
                mCurrentIndexOnQueue = 0;
            }
        }

        if (QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, queue)) {
            mState = PlaybackStateCompat.STATE_STOPPED;

            if (!queue.isEmpty()) {
                String currentMediaId = nowPlayingQueue.getPlayingQueue().get(mCurrentIndexOnQueue).getDescription().getMediaId();

                if (currentMediaId != null) {
                    String[] currentMediaIdParts = currentMediaId.split("\\|");

                    if (currentMediaIdParts.length == 2) {
                        String parentId = currentMediaIdParts[0];
                        String mediaType = currentMediaIdParts[1];
                        playRequestFromQueue(parentId, nowPlayingQueue, mediaType);
                    }
                }
            }

        } else {
            // If skipping to the previous song is not possible, we stop playback.
            Log.e("skipToPrevious: cannot skip to previous. previous Index=" + mCurrentIndexOnQueue + " queue length=" +
                    (queue == null ? "null" : queue.size()));
            // With no playable target everything stops, including clearing the current on-demand
            // item.
            handleStopRequest();
        }
    }

    /**
     * Custom Action
     *
     * @param action
     * @param extras
     */
    protected void customAction(String action, Bundle extras) {
        // Default only logs; subclasses handle the actions they added in addCustomActions.
        Log.d("Android Auto : customAction " + action);
    }

    /**
     * Search Request
     *
     * @param query
     */
    protected void search(String query, Bundle extras) {
        // Default search finds nothing and speaks that result through speak.
        speak("No results found for " + query);
    }

    /**
     * Speak
     *
     * @param text
     */
    protected void speak(String text) {
        Log.d("Android Auto : speak " + text);

        // Null text is ignored so the app is not muted with no speech to unmute it.
        if (text == null) {
            return;
        }

        // mute all sounds & music while text to speech is speaking
        app.mute();

        // App audio is muted before speaking and unmuted on both done and error, so sound returns
        // whether the utterance succeeds or fails.
        TextToSpeechManager.getInstance().speak(text, new TextToSpeechManager.TextToSpeechManagerProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // (un)silence all sounds from app
                app.unMute();
            }

            @Override
            public void onError(String utteranceId) {
                // (un)silence all sounds from app
                app.unMute();
            }
        }, getLocale());
    }

    /**
     * Get Locale
     *
     * @return Locale
     */
    protected Locale getLocale() {
        Log.d("Android Auto : getLocale");
        // Used for both TTS init and each utterance; override to change the spoken language.
        return Locale.getDefault();
    }

    /**
     * Start Playing Queue
     *
     * @param mediaId
     */
    protected void startPlayingQueue(String mediaId) {

        Log.d("Android Auto : startPlayingQueue");

        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();

        if (queue != null && !queue.isEmpty()) {

            // The queue is published only with two or more items; a single item clears the session
            // queue.
            MediaSessionHandler.getInstance(MainApplication.getInstance()).setQueue(queue.size() < 2 ? null : queue);

            String currentMusicId = MediaIDHelper.extractMusicIDFromMediaID(mediaId);
            String mediaType = MediaIDHelper.extractMusicTypeFromMediaID(mediaId);

            // The lookup key is rebuilt in the same "<id>|<type>" form used by the skip methods.
            mCurrentIndexOnQueue = QueueHelper.getMusicIndexOnQueue(queue, currentMusicId + "|" + mediaType);

            playRequestFromQueue(currentMusicId, nowPlayingQueue, mediaType);
        }

    }

    /**
     * Set Queue
     * @param queue
     * @param queueTitle
     */
    protected void setQueue(ArrayList<MediaSessionCompat.QueueItem> queue, String queueTitle) {
        Log.d("Android Auto : setQueue");
        // Only stores the queue; startPlayingQueue is what publishes it to the session.
        nowPlayingQueue.setPlayingQueue(queue);
        nowPlayingQueue.setMediaId(queueTitle);
    }

    /**
     * On Destroy
     */
    @Override
    public void onDestroy() {
        Log.d("Android Auto : onDestroy");
        super.onDestroy();

        // service closing, so stop music
        if (androidAutoConnected) {
            // Players are stopped only for a client accepted by onGetRoot, and only the one that
            // is playing.
            if (app.isPlaying()) {
                app.stopStreaming();
            }
            if (app.isOnDemandPlaying()) {
                app.stopOnDemand();
            }
            // relax resources
            relaxResources();
        }

        // Cleared on every destroy, whether or not a client connected.
        androidAutoConnected = false;
    }

    /**
     * Is Session Queue Empty
     *
     * @return boolean
     */
    protected boolean isSessionQueueEmpty() {
        Log.d("Android Auto : isSessionQueueEmpty");

        MediaControllerCompat controller = MediaSessionHandler.getInstance(MainApplication.getInstance()).getController();

        // No controller counts as an empty queue.
        if (controller == null) {
            return true;
        }

        List<MediaSessionCompat.QueueItem> queue = controller.getQueue();
        return queue == null || queue.size() == 0;

    }

    /************************************************************************************************
     * Bind
     ***********************************************************************************************/

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("Android Auto : onBind");

        bound = true;

        // Static flags shared across the process: focus handling and remote control refresh are
        // switched off in the streaming, on-demand and AimChromecastService components while
        // bound, and onUnbind sets them back to true.
        StreamingServiceBinder.remoteControlRefreshEnabled = false;
        StreamingServiceBinder.focusHandlingEnabled = false;
        OnDemandServiceBinder.focusHandlingEnabled = false;
        OnDemandServiceBinder.remoteControlRefreshEnabled = false;
        AimChromecastService.remoteControlRefreshEnabled = false;
        AimChromecastService.focusHandlingEnabled = false;

        // The client gets the shared session's token, and that session's callbacks are replaced so
        // its commands reach this service.
        setSessionToken(MediaSessionHandler.getInstance(MainApplication.getInstance()).getSessionToken());
        MediaSessionHandler.getInstance(MainApplication.getInstance()).setMediaSessionCallback(new MediaSessionCallback());
        return super.onBind(intent);
    }

    /**
     * Un Bind
     *
     * @param intent Intent
     * @return boolean
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("Android Auto : unBind");

        // Stop only for a validated client; a null validator means onGetRoot never ran for this
        // binding.
        if (packageValidator != null && packageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // stop playback in onUnbind, which is called when a client disconnects
            stop();
        }

        StreamingServiceBinder.remoteControlRefreshEnabled = true;
        StreamingServiceBinder.focusHandlingEnabled = true;
        OnDemandServiceBinder.focusHandlingEnabled = true;
        OnDemandServiceBinder.remoteControlRefreshEnabled = true;
        AimChromecastService.remoteControlRefreshEnabled = true;
        AimChromecastService.focusHandlingEnabled = true;

        // MediaSessionHandler becomes its own session callback again, undoing the replacement made
        // in onBind.
        MediaSessionHandler.getInstance(MainApplication.getInstance()).setMediaSessionCallback(MediaSessionHandler.getInstance(MainApplication.getInstance()));

        if (am != null) {
            // Skipped when onCreate returned before creating the AudioManager.
            am.abandonAudioFocus(focusChangeListener);
        }

        // no longer running with Android Auto
        MainApplication.getInstance().setAndroidAutoEnabled(false);

        bound = false;

        return super.onUnbind(intent);
    }

    /**
     * On Task Removed
     *
     * @param rootIntent
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("Android Auto : onTaskRemoved");

        // Clearing the flag lets the next onGetRoot take the COLD path, provided isAppInitialised
        // and frameworkInitialising are also false.
        if (app != null ) {
            // reset framework initialised
            app.frameworkInitialised = false;
        }

        super.onTaskRemoved(rootIntent);
    }

    /************************************************************************************************
     * Media Session Callback
     ***********************************************************************************************/

    /**
     * Media Session Callback
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {

        /**
         * Each callback forwards to the outer service's overridable handler, so subclasses change
         * behaviour there rather than here.
         */
        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onSkipToQueueItem(long id) {
            skipToItemInQueue(id);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extra) {

            // play from id
            Log.d("Android Auto : playFromMediaId mediaId: " + mediaId + "  extras= " + extra);

            // if paused, reset playback to stopped
            if (mState == PlaybackStateCompat.STATE_PAUSED) {
                // playFromMediaId then starts the chosen item from a stopped state instead of
                // resuming the paused one.
                mState = PlaybackStateCompat.STATE_STOPPED;
            }

            playFromMediaId(mediaId, extra);
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onStop() {
            stop();
        }

        @Override
        public void onSkipToNext() {
            skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            skipToPrevious();
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            customAction(action, extras);
        }

        @Override
        public void onPlayFromSearch(final String query, final Bundle extras)
        {
            android.util.Log.d("Android Auto", "onPlayFromSearch(" + query + ")");
            // The default search speaks a no-results message rather than starting playback.
            search(query, extras);
        }

    }

    /************************************************************************************************
     ***********************************************************************************************/

}
