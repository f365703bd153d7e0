/*
 * Connects an audio player to Google Cast receivers: it follows Cast session changes through
 * SessionManagerListener callbacks, discovers routes with MediaRouter, loads media onto the
 * session's RemoteMediaClient and passes player state on to the registered listeners and
 * observers. A single instance comes from getInstance, and initialise must run before discovery,
 * casting or the media route buttons do anything, because it sets the context, CastContext, router
 * and selector. A started or resumed session goes through onApplicationConnected, which binds the
 * remote client, volume and message channel. An ending or failed session goes through
 * onApplicationDisconnected. Each remote status update compares the media's session guid with this
 * sender's guid to detect another sender taking over. Status queries made off the main thread are
 * posted to the main looper, and the caller spins on a V3Handler flag until the value has been
 * refreshed.
 */
package com.renvolia.framework.chromecast.V3;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.chromecast.AimChromecastType;
import com.renvolia.framework.chromecast.ChromecastOnDemandListener;
import com.renvolia.framework.chromecast.GetStreamingUrl;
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
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.RemoteVolume;
import com.renvolia.framework.utils.ThreadUtils;
import com.renvolia.framework.utils.Utils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the CastContext's session manager in initialise, so it receives the session
 * callbacks below; most public members here pass straight through to the base class.
 */
public class AimChromecastV3 extends AimChromecast implements AimChromecastService.AimChromecastServiceInterface,
        SessionManagerListener<CastSession>, AimChromecastType {

    private static final String TAG = "AimChromecastV3";
    /**
     * Null until initialise runs; disconnect and the session listener depend on it.
     */
    private CastContext castContext;
    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static AimChromecastV3 instance;
    /**
     * Set from the already current session in initialise and on each connect, and cleared on
     * disconnect; hasMediaSession and isConnected test it.
     */
    private CastSession castSession;
    /**
     * Replaced by setRemoteClient but left in place by onApplicationDisconnected, so the playback
     * methods check both this field and hasMediaSession.
     */
    private RemoteMediaClient remoteMediaClient;

    /**
     * Built in initialise from the receiver id; route availability checks and active discovery
     * both match routes against it.
     */
    private MediaRouteSelector mMediaRouteSelector;

    /**
     * Caches written by the update methods; a background caller reads these after the main thread
     * has refreshed them.
     */
    private long streamPosition, streamDuration;
    private boolean isPlaying, isPaused;
    private MediaRouter mMediaRouter;

    /**
     * routeAvailable holds the last result stored by notifyRouteAvailabilityChangedIfNeeded and is
     * what isRouteAvailable() returns.
     */
    private boolean connected, routeAvailable;

    /**
     * Receives messages on the custom namespace once onApplicationConnected registers it with the
     * session.
     */
    private CastChannel castChannel = new CastChannel();

    /**
     * Each query has its own handler, so waits for different values never share or reset one
     * another's finished flag.
     */
    private V3Handler onDemandPositionHandler = new V3Handler(Looper.getMainLooper());
    private V3Handler onDemandDurationHandler = new V3Handler(Looper.getMainLooper());
    private V3Handler isPlayingHandler = new V3Handler(Looper.getMainLooper());
    private V3Handler isPausedHandler = new V3Handler(Looper.getMainLooper());

    /**
     * setRemoteClient registers this callback on each new remote client and unregisters it from
     * the previous one.
     */
    private RemoteMediaClient.Callback mRemoteMediaCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            super.onStatusUpdated();
            if (remoteMediaClient != null) {
                // True only when the loaded media carries a session_guid that differs from this
                // sender's guid.
                final boolean multicast = isMulticastSession(remoteMediaClient.getMediaInfo());
                try {
                    // Foreign media seen while not taking control means another sender took over:
                    // HIJACK is posted and the session ends. While takingControl is set, it stays
                    // true only as long as the media is still foreign. Example: after
                    // onSessionStarted it is true; a status still showing the other sender's guid
                    // keeps it true; once our own load shows our guid, multicast is false and so
                    // is takingControl, and a later foreign load triggers the hijack branch.
                    if (multicast && !takingControl) {
                        Log.d("CHROMECAST_HIJACK");
                        updateAndPostState(StreamingApplication.PlayerState.CHROMECAST_HIJACK, "");
                        disconnect();
                    } else if (takingControl) {
                        takingControl = multicast;
                    }
                } catch (Exception e) {
                    // A failure in the hijack handling is logged, and the status refresh below
                    // still runs.
                    Log.e("Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            // Runs on every status update; it returns early when there is no remote client.
            updatePlayerStatus();
        }

        @Override
        public void onMetadataUpdated() {
            super.onMetadataUpdated();
        }

        @Override
        public void onQueueStatusUpdated() {
            super.onQueueStatusUpdated();
        }

        @Override
        public void onPreloadStatusUpdated() {
            super.onPreloadStatusUpdated();
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            super.onSendingRemoteMediaRequest();
        }

        @Override
        public void onAdBreakStatusUpdated() {
            super.onAdBreakStatusUpdated();
        }
    };
    /**
     * Added with an active scan in startCastDiscovery and removed in cleanUp.
     */
    private MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteSelected(router, info);
            notifyRouteAvailabilityChangedIfNeeded(router);
            // Remembered both for getSelectedCastRoutName and for the remote volume route in
            // onApplicationConnected.
            selectedRoutName = router.getSelectedRoute().getName();
            selectedRoute = router.getSelectedRoute();
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteAdded(router, info);
            // A route that is the router's default route does not trigger an availability check.
            if (!router.getDefaultRoute().equals(info)) {
                notifyRouteAvailabilityChangedIfNeeded(router);
            }
            // Observers get DETECTED for every added route, including the default route.
            setChanged();
            notifyObservers(ConnectionState.DETECTED);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteChanged(router, info);
            notifyRouteAvailabilityChangedIfNeeded(router);
            setChanged();
            notifyObservers(ConnectionState.DETECTED);
        }
    };

    // True when the media carries a session guid from a different sender session.
    private boolean isMulticastSession(MediaInfo mediaInfo) {
        if (mediaInfo != null) {
            final JSONObject customData = mediaInfo.getCustomData();
            if (customData != null && customData.has("session_guid")) {
                try {
                    final String receivedGuid = customData.getString("session_guid");
                    return receivedGuid != null && !receivedGuid.equals(sessionGuid);
                } catch (JSONException e) {
                    Log.e("Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        // Media without custom data, without the session_guid key, or with an unreadable guid
        // counts as our own.
        return false;
    }

    @Override
    protected void updatePlayerStatus() {
        if (remoteMediaClient == null) {
            return;
        }
        streamDuration = remoteMediaClient.getStreamDuration();
        streamPosition = remoteMediaClient.getApproximateStreamPosition();
        updatePlayerStatus(remoteMediaClient.getPlayerState());
    }

    @Override
    public void updateAndPostState(StreamingApplication.PlayerState state, String msg, Bundle extras) {
        // A null state is ignored, so no notification refresh or listener call happens.
        if (state == null) return;
        Log.d("Player state updated : " + state.name());
        updateNotification();
        // isLive decides which single-listener path gets the state: the live listener or the
        // on-demand listener, never both.
        if (listener != null && isLive()) {
            listener.setState(state);
        }
        if (odListener != null && !isLive()) {
            odListener.setState(state);
        }
        if (Utils.isEmpty(listeners)) return;
        // Each event listener receives its own new AudioEvent, tagged LIVE or ON_DEMAND by the
        // same isLive check.
        final AudioEvent.AudioType audioType = isLive() ? AudioEvent.AudioType.LIVE : AudioEvent.AudioType.ON_DEMAND;
        for (AudioEventListener listener : listeners) {
            listener.audioEventReceived(new AudioEvent(this, state, audioType, extras));
        }
    }

    @Override
    protected int getIdleReason() {
        // 0 stands for no idle reason when no remote client exists yet.
        if (remoteMediaClient == null) return 0;
        return remoteMediaClient.getIdleReason();
    }

    /**
     * Lazily creates the shared instance; callers reach the same object through this method.
     */
    public static AimChromecastV3 getInstance() {
        if (AimChromecastV3.instance == null) {
            AimChromecastV3.instance = new AimChromecastV3();
        }
        return AimChromecastV3.instance;
    }

    @Override
    public void initialise(final AudioServiceListener listener, final String receiverAppId, Class serviceClass) {
        android.util.Log.d(TAG, "initialise()");
        // With a null listener, nothing is set up and initialised keeps its previous value.
        if (listener == null) return;
        AimChromecastV3.this.listener = listener;
        context = listener.getContext();
        infoManager = OnDemandInfoManager.getInstance(context);
        infoManager.openDb();
        notificationBuilder = new AimPlayerNotification.Builder();
        castContext = CastContext.getSharedInstance(context);
        castSession = castContext.getSessionManager().getCurrentCastSession();
        castContext.getSessionManager().addSessionManagerListener(AimChromecastV3.this, CastSession.class);
        setRemoteClient(castSession);
        mMediaRouter = MediaRouter.getInstance(context);
        // A fixed receiver id is used when none is given, and the selector below uses the same id,
        // so discovery only matches that receiver app.
        castContext.setReceiverApplicationId(receiverAppId == null ? "CC1AD845" : receiverAppId);
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(
                        receiverAppId == null ? "CC1AD845" : receiverAppId)).build();
        mPlaybackState = StreamingApplication.PlayerState.IDLE;
        // The service defaults to AimChromecastService when no class is passed.
        final Intent startIntent;
        if (serviceClass == null) {
            startIntent = new Intent(context, AimChromecastService.class);
        } else {
            startIntent = new Intent(context, serviceClass);
        }
        try {
            // If startService throws IllegalStateException, bindService is skipped as well, and
            // initialised still becomes true.
            context.startService(startIntent);
            context.bindService(startIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        initialised = true;
    }

    /**
     * Observers are notified on every call, with CAST_DEVICES_PRESENT or NO_CAST_DEVICES_PRESENT,
     * whether or not availability actually changed; only the stored flag is updated on change.
     */
    private void notifyRouteAvailabilityChangedIfNeeded(MediaRouter router) {
        final boolean routeAvailable = isRouteAvailable(router);
        if (routeAvailable != AimChromecastV3.this.routeAvailable) {
            AimChromecastV3.this.routeAvailable = routeAvailable;
        }
        setChanged();
        if (routeAvailable) notifyObservers(ConnectionState.CAST_DEVICES_PRESENT);
        else notifyObservers(ConnectionState.NO_CAST_DEVICES_PRESENT);
    }

    private boolean isRouteAvailable(MediaRouter mediaRouter) {
        // Requires a route that matches the selector, ignoring the phone's own default route.
        return mediaRouter.isRouteAvailable(mMediaRouteSelector,
                MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE | MediaRouter.AVAILABILITY_FLAG_REQUIRE_MATCH);
    }

    @Override
    public boolean isInitialised() {
        return super.isInitialised();
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
    }

    @Override
    public void onSessionEnding(CastSession session) {
        AimChromecastV3.this.onApplicationDisconnected();
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        // A resumed session is handled like a new connection, except that takingControl is not
        // set.
        AimChromecastV3.this.onApplicationConnected(session);
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
        AimChromecastV3.this.onApplicationDisconnected();
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        AimChromecastV3.this.onApplicationConnected(session);
        takingControl = true;
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {
        AimChromecastV3.this.onApplicationDisconnected();
    }

    @Override
    public void onSessionStarting(CastSession session) {
    }

    @Override
    public void onSessionSuspended(CastSession session, int reason) {
        updateAndPostState(StreamingApplication.PlayerState.STOPPED, null);
    }

    /**
     * A null session leaves the current client untouched. Otherwise the old callback is removed
     * before the swap, so the callback is never registered on two clients, and the field becomes
     * null if the session has no remote client.
     */
    private void setRemoteClient(final CastSession castSession) {
        if (castSession == null) return;
        clearRemoteClient();
        remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient != null) {
            remoteMediaClient.registerCallback(mRemoteMediaCallback);
        }
    }

    private void clearRemoteClient() {
        if (remoteMediaClient == null) return;
        remoteMediaClient.unregisterCallback(mRemoteMediaCallback);
    }

    private void onApplicationConnected(final CastSession castSession) {
        this.castSession = castSession;
        connected = true;
        // Prefers the route recorded by the router callback, and falls back to the router's
        // current selection when none was recorded.
        final MediaRouter.RouteInfo route = selectedRoute == null && mMediaRouter != null
                ? mMediaRouter.getSelectedRoute() : selectedRoute;
        if (route != null) {
            // Moves the app's media session volume control to the cast route.
            MediaSessionHandler.getInstance(MainApplication.getInstance()).setPlaybackToRemote(new RemoteVolume(route));
        }
        setRemoteClient(castSession);
        // The custom channel is attached only for a non-empty namespace; an IOException is logged
        // and the connection still completes.
        if (namespace != null && !namespace.isEmpty()) {
            try {
                castSession.setMessageReceivedCallbacks(namespace, this.castChannel);
            } catch (IOException e) {
                android.util.Log.e(AimChromecastV3.TAG, "Exception while creating channel", e);
            }
        }
        setChanged();
        notifyObservers(AimChromecast.ConnectionState.CONNECTED);
    }

    /**
     * Clearing castSession makes hasMediaSession false, so the playback and query methods become
     * no-ops or return defaults.
     */
    private void onApplicationDisconnected() {
        castSession = null;
        connected = false;
        // Volume control goes back to the device before STOPPED and DISCONNECTED are sent.
        MediaSessionHandler.getInstance(MainApplication.getInstance()).setPlaybackToLocal();
        updateAndPostState(StreamingApplication.PlayerState.STOPPED, null);
        setChanged();
        notifyObservers(AimChromecast.ConnectionState.DISCONNECTED);
    }

    private boolean hasMediaSession() {
        return castSession != null;
    }

    @Override
    public boolean isRouteAvailable() {
        return routeAvailable;
    }

    @Override
    public void addMediaRouterButton(final MediaRouteButton mediaRouteButton) {
        if (context == null) {
            return;
        }
        com.google.android.gms.cast.framework.CastButtonFactory.setUpMediaRouteButton(context, mediaRouteButton);
    }

    @Override
    public void addMediaRouterButton(final Menu menu, final int index) {
        if (context == null) {
            return;
        }
        CastButtonFactory.setUpMediaRouteButton(context, menu, index);
    }

    @Override
    public void startCastDiscovery() {
        if (mMediaRouter != null && mMediaRouteSelector != null && mMediaRouterCallback != null) {
            mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        }
    }

    @Override
    public void disconnect() {
        if (castContext == null) return;
        castContext.getSessionManager().endCurrentSession(false);
    }

    @Override
    public void setOnDemandListener(ChromecastOnDemandListener odListener) {
        super.setOnDemandListener(odListener);
    }

    @Override
    public ChromecastOnDemandListener getOnDemandListener() {
        return super.getOnDemandListener();
    }

    @Override
    public void cast(final MediaInfo mediaInfo, final boolean autoPlay, final int startIdx, final JSONObject customData) {
        // Any earlier playlist resolve is told to stop before this cast starts.
        if (castRunnable != null) castRunnable.kill();
        try {
            // Stamping our guid lets isMulticastSession recognise this media as our own in later
            // status updates.
            customData.put("session_guid", sessionGuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With a pending pre-roll, a one-item playlist is built from the pre-roll URL, using the
        // main item's title, subtitle and first image, while the real media and its load options
        // wait in the pending fields.
        if (preRollUrl != null) {
            try {
                Log.d("preRollUrl: " + preRollUrl);
                playlist = new ArrayList<>();
                final OnDemandItem preRoll = new OnDemandItem();
                playlist.add(preRoll);
                preRoll.id = preRollUrl;
                final MediaMetadata metadata = mediaInfo.getMetadata();
                if (metadata != null) {
                    preRoll.title = metadata.getString(MediaMetadata.KEY_TITLE);
                    preRoll.description = metadata.getString(MediaMetadata.KEY_SUBTITLE);
                    final List<WebImage> images = metadata.getImages();
                    if (images != null && images.size() > 0) {
                        preRoll.imageUrl = mediaInfo.getMetadata().getImages().get(0).getUrl().toString();
                    }
                }
                preRoll.lqUrl = preRollUrl;
                preRoll.hqUrl = preRollUrl;
                preRoll.mimeType = "audio/mp3";
                // Cleared so the next cast call takes the direct path instead of building a
                // pre-roll again.
                preRollUrl = null;
                preRollPlaying = true;
                pendingMedia = mediaInfo;
                pendingCustomData = customData;
                pendingShouldStartPlayback = autoPlay;
                pendingStartPoint = startIdx;
                castOnDemand(true, startIdx, customData);
            } catch (Exception e) {
                Log.e("Exception: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            // Playlist files are resolved to their first stream URL off the main thread.
            if (mediaInfo.getContentType().equals("audio/x-scpls") ||
                    mediaInfo.getContentId().endsWith(".m3u") || mediaInfo.getContentId().endsWith(".pls")) {
                castRunnable = new CastRunnable() {
                    @Override
                    public void run() {
                        // Requires the AudioServiceListener to also be a Context; otherwise the
                        // cast throws ClassCastException.
                        LinkedList<String> streams = new GetStreamingUrl(((Context) listener).getApplicationContext())
                                .getStreamingUrl(mediaInfo.getContentId());
                        MediaInfo streamMediaInfo = null;
                        if (!Utils.isEmpty(streams)) {
                            // Only the first resolved stream is used, and its content type is read
                            // by opening a connection to that URL.
                            final String streamUrl = streams.get(0);
                            try {
                                String contentType = new URL(streamUrl).openConnection().getContentType();
                                streamMediaInfo = new MediaInfo.Builder(streamUrl)
                                        .setContentType(contentType)
                                        .setStreamType(mediaInfo.getStreamType())
                                        .setMetadata(mediaInfo.getMetadata())
                                        .setCustomData(mediaInfo.getCustomData())
                                        .build();

                                // takingControl is set unless the copied custom data names another
                                // sender's guid.
                                if (!isMulticastSession(streamMediaInfo)) takingControl = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // If resolving fails, either an empty list or an IOException,
                        // streamMediaInfo stays null and loadRemoteMedia returns without loading
                        // anything.
                        final MediaLoadOptions options = new MediaLoadOptions.Builder()
                                .setCustomData(customData)
                                .setPlayPosition(startIdx)
                                .setAutoplay(autoPlay)
                                .build();
                        loadRemoteMedia(streamMediaInfo, options);
                    }
                };
                (new Thread(castRunnable)).start();
            } else {
                android.util.Log.d(AimChromecastV3.TAG, "mediaInfo.getContentId(): " + mediaInfo.getContentId());
                // startIdx is passed as the play position, which MediaLoadOptions takes in
                // milliseconds.
                final MediaLoadOptions options = new MediaLoadOptions.Builder()
                        .setCustomData(customData)
                        .setPlayPosition(startIdx)
                        .setAutoplay(autoPlay)
                        .build();
                loadRemoteMedia(mediaInfo, options);
            }
        }
    }

    @Override
    public void castOnDemand(boolean isPreRoll, int startIdx, JSONObject customData) {
        android.util.Log.d(TAG, "castOnDemand(" + isPreRoll + ")");
        super.castOnDemand(isPreRoll, startIdx, customData);
    }

    /**
     * RemoteMediaClient calls are made on the main thread, so a load from the resolver thread is
     * posted to the main looper. BUFFERING is posted before the load, and streamIsLive becomes
     * true after any load that reaches a client.
     */
    private void loadRemoteMedia(final MediaInfo selectedMedia, final MediaLoadOptions options) {
        if (selectedMedia == null) return;
        android.util.Log.d(AimChromecastV3.TAG, "loadRemoteMedia(" + selectedMedia.getContentId() + ")");
        // Without a remote client, no BUFFERING state is posted and streamIsLive stays unchanged.
        if (remoteMediaClient == null) return;
        updateAndPostState(StreamingApplication.PlayerState.BUFFERING, null);
        if (!ThreadUtils.isMainThread()) {
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    remoteMediaClient.load(selectedMedia, options);
                }
            });
        } else remoteMediaClient.load(selectedMedia, options);
        streamIsLive = true;
    }

    @Override
    public void pauseResumeOnDemand() {
        if (remoteMediaClient != null && hasMediaSession()) {
            if (isPlaying()) {
                pause();
            } else {
                play();
            }
        }
    }


    /**
     * No null check here; the caller checks remoteMediaClient and the session first.
     */
    private void pause() {
        if (!ThreadUtils.isMainThread()) {
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    remoteMediaClient.pause();
                }
            });
        } else remoteMediaClient.pause();
    }

    @Override
    public boolean isMediaLoaded() {
        return hasMediaSession() && remoteMediaClient != null;
    }

    @Override
    public boolean isLive() {
        return super.isLive();
    }

    @Override
    public void setSessionGuid(String sessionGuid) {
        super.setSessionGuid(sessionGuid);
    }

    @Override
    public String getSessionGuid() {
        return super.getSessionGuid();
    }

    @Override
    public String getSelectedCastRoutName() {
        return super.getSelectedCastRoutName();
    }

    @Override
    public void setPreRollListener(PreRollListener listener) {
        super.setPreRollListener(listener);
    }

    @Override
    public void setPreRollUrl(String preRollUrl) {
        super.setPreRollUrl(preRollUrl);
    }

    @Override
    public boolean isPreRollPlaying() {
        return super.isPreRollPlaying();
    }

    @Override
    public void stopPreRoll() {
        super.stopPreRoll();
    }

    @Override
    public boolean isConnected() {
        if (castSession == null) return false;
        return connected;
    }

    @Override
    public void stop() {
        if (remoteMediaClient != null && hasMediaSession() && !isStopped()) {
            if (!ThreadUtils.isMainThread()) {
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        remoteMediaClient.stop();
                    }
                });
            } else remoteMediaClient.stop();
        }
    }

    @Override
    public boolean isPlaying() {
        if (remoteMediaClient != null && hasMediaSession()) {
            if (!ThreadUtils.isMainThread()) {
                // The flag is reset before posting, so a true value left over from an earlier wait
                // can't end this wait early.
                isPlayingHandler.setFinished(false);
                isPlayingHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateIsPlaying();
                        isPlayingHandler.setFinished(true);
                    }
                });
                // Spins until the main thread has run the posted refresh.
                while (!isPlayingHandler.isFinished()) {
                }
                return isPlaying;
            } else {
                return updateIsPlaying();
            }
        }
        return false;
    }

    /**
     * Writes the cache that background callers of isPlaying read.
     */
    private boolean updateIsPlaying() {
        if (remoteMediaClient != null && hasMediaSession()) {
            isPlaying = remoteMediaClient.isPlaying();
            return isPlaying;
        }
        return false;
    }

    @Override
    public boolean isStopped() {
        return !isPlaying() && !isPaused();
    }

    @Override
    public int getOnDemandPlaylistIdx() {
        return super.getOnDemandPlaylistIdx();
    }

    @Override
    public OnDemandInfo getOnDemandInfo(String odUrl) {
        return super.getOnDemandInfo(odUrl);
    }

    @Override
    public void clearOnDemandInfo() {
        super.clearOnDemandInfo();
    }

    @Override
    public StreamingApplication.PlayerState getOnDemandState() {
        return super.getOnDemandState();
    }

    @Override
    public int getOnDemandDuration() {
        if (!hasMediaSession()) return -1;
        if (!ThreadUtils.isMainThread()) {
            onDemandDurationHandler.setFinished(false);
            onDemandDurationHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateOnDemandDuration();
                    onDemandDurationHandler.setFinished(true);
                }
            });
            while (!onDemandDurationHandler.isFinished()) {
            }
            return (int) streamDuration;
        } else return updateOnDemandDuration();
    }

    private int updateOnDemandDuration() {
        if (remoteMediaClient != null && hasMediaSession()) {
            streamDuration = remoteMediaClient.getStreamDuration();
            return (int) streamDuration;
        }
        return -1;
    }

    @Override
    public int getOnDemandPosition() {
        if (!ThreadUtils.isMainThread()) {
            onDemandPositionHandler.setFinished(false);
            onDemandPositionHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateOnDemandPosition();
                    onDemandPositionHandler.setFinished(true);
                }
            });
            while (!onDemandPositionHandler.isFinished()) {
            }
            return (int) streamPosition;
        } else return updateOnDemandPosition();
    }

    @Override
    public void setSelectedStream(String entityID, String mediaHLSUrl, String imageUrl) {
        super.setSelectedStream(entityID, mediaHLSUrl, imageUrl);
    }

    @Override
    public void setSelectedStream(String entityID, String title, String mediaHLSUrl, String imageUrl) {
        super.setSelectedStream(entityID, title, mediaHLSUrl, imageUrl);
    }

    @Override
    public void setSelectedStream(String entityID, String title, String description, String mediaHLSUrl, String imageUrl, String bitmapUrl) {
        super.setSelectedStream(entityID, title, description, mediaHLSUrl, imageUrl, bitmapUrl);
    }

    @Override
    public void setSelectedStream(OnDemandItem odItem) {
        super.setSelectedStream(odItem);
    }

    /**
     * Writes the cache read by background callers of getOnDemandPosition.
     */
    private int updateOnDemandPosition() {
        if (remoteMediaClient != null && hasMediaSession()) {
            streamPosition = remoteMediaClient.getApproximateStreamPosition();
            return (int) streamPosition;
        }
        return -1;
    }

    @Override
    public void setOnDemandPlaylistIdx(int idx) {
        super.setOnDemandPlaylistIdx(idx);
    }

    @Override
    public OnDemandItem getSelectedStream() {
        return super.getSelectedStream();
    }

    @Override
    public void updateOnDemandPlaylistIdx(int idx) {
        super.updateOnDemandPlaylistIdx(idx);
    }

    @Override
    public void setMediaButtonConfig(MediaButtonConfig buttonConfig) {
        super.setMediaButtonConfig(buttonConfig);
    }

    @Override
    public void setMediaButtonOnDemandConfig(MediaButtonConfig buttonConfig) {
        super.setMediaButtonOnDemandConfig(buttonConfig);
    }

    @Override
    public boolean isPaused() {
        if (remoteMediaClient != null && hasMediaSession()) {
            if (!ThreadUtils.isMainThread()) {
                isPausedHandler.setFinished(false);
                isPausedHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateIsPaused();
                        isPausedHandler.setFinished(true);
                    }
                });
                while (!isPausedHandler.isFinished()) {
                }
                return isPaused;
            } else {
                return updateIsPaused();
            }
        }
        return false;
    }

    private boolean updateIsPaused() {
        if (remoteMediaClient != null && hasMediaSession()) {
            isPaused = remoteMediaClient.isPaused();
            return isPaused;
        }
        return false;
    }

    @Override
    public void play() {
        if (remoteMediaClient != null && hasMediaSession()) {
            if (!ThreadUtils.isMainThread()) {
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        remoteMediaClient.play();
                    }
                });
            } else remoteMediaClient.play();
        }
    }

    @Override
    public void next() {
        super.next();
    }

    @Override
    public void previous() {
        super.previous();
    }

    @Override
    public void next(int currentIdx) {
        super.next(currentIdx);
    }

    @Override
    public void previous(int currentIdx) {
        super.previous(currentIdx);
    }

    @Override
    public void seekTo(final int position) {
        Log.d("seekTo(" + position + ")");
        if (remoteMediaClient != null && hasMediaSession()) {
            if (!ThreadUtils.isMainThread()) {
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        remoteMediaClient.seek(position);
                    }
                });
            } else remoteMediaClient.seek(position);
        }
    }

    @Override
    public void setForwardSeekDuration(int duration) {
        super.setForwardSeekDuration(duration);
    }

    @Override
    public void setRewindSeekDuration(int duration) {
        super.setRewindSeekDuration(duration);
    }

    @Override
    public void setSelectedStreamList(OnDemandItem[] odItemList, int initIdx, boolean autoPlay) {
        super.setSelectedStreamList(odItemList, initIdx, autoPlay);
    }

    @Override
    public void setSelectedStreamList(ArrayList<? super OnDemandItem> odItemList, int initIdx, boolean autoPlay) {
        super.setSelectedStreamList(odItemList, initIdx, autoPlay);

    }

    @Override
    public boolean isLivePlaying() {
        return super.isLivePlaying();
    }

    @Override
    public boolean isOnDemandPlaying() {
        return super.isOnDemandPlaying();
    }

    @Override
    public void rewind() {
        super.rewind();
    }

    @Override
    public void forward() {
        super.forward();
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void cleanUp() {
        clearRemoteClient();
        if (mMediaRouter != null) mMediaRouter.removeCallback(mMediaRouterCallback);
        initialised = false;
    }

    @Override
    public void addAudioEventListener(AudioEventListener audioEventListener) {
        // A listener that is already registered is not added twice, so it gets each event once.
        if (listeners.contains(audioEventListener)) return;
        listeners.add(audioEventListener);
    }

    @Override
    public void removeAudioEventListener(AudioEventListener audioEventListener) {
        // Removing a listener that was never added changes nothing.
        listeners.remove(audioEventListener);
    }

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
    }

    @Override
    public void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
    }

    @Override
    public AimPlayerNotification.Builder getNotificationBuilder() {
        return super.getNotificationBuilder();
    }

    @Override
    public void setNotificationBuilder(AimPlayerNotification.Builder builder) {
        super.setNotificationBuilder(builder);
    }

    @Override
    public void initNotification(Class nextActivityClass, String primaryColorHex, Object icon, boolean showMediaButton, boolean showAudioDevice) {
        super.initNotification(nextActivityClass, primaryColorHex, icon, showMediaButton, showAudioDevice);
    }

    @Override
    public void initNotificationOnDemand(Class nextActivityClass, String primaryColorHex, Object icon, boolean showMediaButton, boolean showAudioDevice) {
        super.initNotificationOnDemand(nextActivityClass, primaryColorHex, icon, showMediaButton, showAudioDevice);
    }

    @Override
    public void initNotificationOnDemand(Class nextActivityClass, String primaryColorHex, Object icon) {
        super.initNotificationOnDemand(nextActivityClass, primaryColorHex, icon);
    }

    @Override
    public void hideNotification() {
        super.hideNotification();
    }

    @Override
    public void showNotification(String text) {
        super.showNotification(text);
    }

    @Override
    public void updateNotification(String text) {
        super.updateNotification(text);
    }

    @Override
    public void updateNotification(int res, Bitmap bitmap) {
        super.updateNotification(res, bitmap);
    }

    @Override
    public void updateNotification(int res, String text) {
        super.updateNotification(res, text);
    }

    @Override
    public void updateNotification(int res, Bitmap bitmap, String title, String text) {
        super.updateNotification(res, bitmap, title, text);
    }

    @Override
    public void updateNotification(int res, String title, String text, String contentText) {
        super.updateNotification(res, title, text, contentText);
    }

    @Override
    public void updateNotification(int res, Bitmap bitmap, String title, String text, String contentText) {
        super.updateNotification(res, bitmap, title, text, contentText);
    }

    @Override
    public void updateNotification() {
        super.updateNotification();
    }

    @Override
    public AimPlayerNotificationProtocol getNotification() {
        return super.getNotification();
    }

    /**
     * Registered per connection under the namespace, so it only receives messages sent on that
     * channel.
     */
    class CastChannel implements Cast.MessageReceivedCallback {

        /**
         * Called when a message is received from the receiver app; the message is posted as a METADATA state.
         *
         * @param castDevice The cast device of the application that sent the message.
         * @param namespace  The namespace of this message.
         * @param message    The message as a {@code String}.
         */
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            android.util.Log.d(AimChromecastV3.TAG, "onMessageReceived: " + message + " [" + namespace + "]");
            try {
                Bundle extras = new Bundle();
                extras.putString("metadata_chromecast", message);
                // Going through updateAndPostState also refreshes the notification and notifies
                // whichever of the live or on-demand listeners applies.
                AimChromecastV3.this.updateAndPostState(StreamingApplication.PlayerState.METADATA, "", extras);
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    // Main-looper handler with a flag used to wait for a posted update from a background thread.
    private class V3Handler extends Handler {
        /**
         * Volatile so that the thread spinning in a query sees the main thread's write once the
         * posted update finishes.
         */
        volatile boolean finished;

        public V3Handler(Looper looper) {
            super(looper);
            // Starts unfinished; each query resets the flag again before it posts.
            finished = false;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }
    }
}
