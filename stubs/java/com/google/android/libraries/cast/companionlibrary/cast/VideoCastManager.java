// Stand-in for the Cast companion library's VideoCastManager. No cast device exists here, so it also plays the part
// of one: it publishes one cast route to the MediaRouter (its volume set through the route), connects when that
// route is selected, keeps the media it is asked to load with its playback state and position (ending it once its
// duration has played), and reports each change to the consumers on the main thread, as the library does.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.BaseCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import org.json.JSONObject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class VideoCastManager {

    /** The disconnection reason given when the app itself disconnects. */
    public static final int DISCONNECT_REASON_EXPLICIT = 3;
    private static final String ROUTE_ID = "cast-device";

    private static VideoCastManager instance;

    private final Context context;
    private final MediaRouteSelector selector;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BaseCastConsumer> consumers = new CopyOnWriteArrayList<>();
    private final Runnable finish = this::finished;

    private boolean connected;
    private MediaInfo media;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long positionMs;
    private long playingSince;

    private VideoCastManager(Context context, CastConfiguration configuration) {
        this.context = context.getApplicationContext();
        String category = CastMediaControlIntent.categoryForCast(configuration.applicationId);
        selector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        MediaRouter.getInstance(this.context).addProvider(new DeviceProvider(this.context, category));
    }

    public static synchronized VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (instance == null) {
            instance = new VideoCastManager(context, configuration);
        }
        return instance;
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        addBaseCastConsumer(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        removeBaseCastConsumer(consumer);
    }

    public void addBaseCastConsumer(BaseCastConsumer consumer) {
        if (consumer != null && !consumers.contains(consumer)) consumers.add(consumer);
    }

    public void removeBaseCastConsumer(BaseCastConsumer consumer) {
        consumers.remove(consumer);
    }

    public void addMediaRouterButton(MediaRouteButton button) {
        button.setRouteSelector(selector);
    }

    public void addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null && MenuItemCompat.getActionProvider(item) instanceof MediaRouteActionProvider) {
            ((MediaRouteActionProvider) MenuItemCompat.getActionProvider(item)).setRouteSelector(selector);
        }
    }

    public void startCastDiscovery() {
        boolean present = isAnyRouteAvailable();
        notifyConsumers(c -> c.onCastAvailabilityChanged(present));
    }

    public boolean isAnyRouteAvailable() {
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(context).getRoutes()) {
            if (route.matchesSelector(selector)) return true;
        }
        return false;
    }

    /** Lock screen images are not shown here. */
    public void setDisableLockScreenImage(boolean disable) {
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public MediaRouter.RouteInfo getRouteInfo() {
        MediaRouter.RouteInfo route = MediaRouter.getInstance(context).getSelectedRoute();
        return isConnected() && route.matchesSelector(selector) ? route : null;
    }

    public void disconnect() {
        if (disconnected(DISCONNECT_REASON_EXPLICIT)) {
            main.post(() -> MediaRouter.getInstance(context).unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED));
        }
    }

    public synchronized int getPlaybackStatus() {
        return playerState;
    }

    public synchronized int getIdleReason() {
        return idleReason;
    }

    public synchronized void loadMedia(MediaInfo mediaInfo, boolean autoPlay, int position, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        media = mediaInfo;
        positionMs = position;
        setState(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        notifyConsumers(c -> {
            if (c instanceof VideoCastConsumerImpl) {
                ((VideoCastConsumerImpl) c).onMediaLoadResult(CastStatusCodes.SUCCESS);
                ((VideoCastConsumerImpl) c).onRemoteMediaPlayerMetadataUpdated();
            }
        });
    }

    public synchronized boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return playerState == MediaStatus.PLAYER_STATE_PLAYING || playerState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public synchronized boolean isRemoteMediaPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public synchronized boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        return isRemoteMediaPlaying() || isRemoteMediaPaused();
    }

    public synchronized MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return media;
    }

    /** The media's duration in ms; 0 when it has none, as a live stream. */
    public synchronized long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return media != null ? Math.max(0, media.getStreamDuration()) : 0;
    }

    public synchronized long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return position();
    }

    public synchronized void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        if (media == null) return;
        positionMs = position;
        setState(playerState, idleReason);
    }

    public synchronized void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        if (media != null && playerState == MediaStatus.PLAYER_STATE_PAUSED) {
            setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
        }
    }

    public synchronized void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            positionMs = position();
            setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        }
    }

    public synchronized void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        if (playerState != MediaStatus.PLAYER_STATE_IDLE) {
            positionMs = 0;
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
        }
    }

    public synchronized void queueClear(JSONObject customData) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        media = null;
        positionMs = 0;
        if (playerState != MediaStatus.PLAYER_STATE_IDLE) {
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
        }
    }

    private void checkConnected() throws NoConnectionException {
        if (!connected) throw new NoConnectionException();
    }

    private long position() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING
                ? positionMs + SystemClock.elapsedRealtime() - playingSince : positionMs;
    }

    /** Moves the device's player to a state, runs the media's end timer while it plays, and reports the status. */
    private void setState(int state, int reason) {
        playerState = state;
        idleReason = reason;
        playingSince = SystemClock.elapsedRealtime();
        main.removeCallbacks(finish);
        long duration = media != null ? media.getStreamDuration() : 0;
        if (state == MediaStatus.PLAYER_STATE_PLAYING && duration > 0) {
            main.postDelayed(finish, Math.max(0, duration - positionMs));
        }
        notifyConsumers(c -> {
            if (c instanceof VideoCastConsumerImpl) ((VideoCastConsumerImpl) c).onRemoteMediaPlayerStatusUpdated();
        });
    }

    private synchronized void finished() {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            positionMs = media.getStreamDuration();
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
        }
    }

    private void connected() {
        synchronized (this) {
            if (connected) return;
            connected = true;
        }
        String sessionId = UUID.randomUUID().toString();
        notifyConsumers(c -> {
            c.onConnected();
            if (c instanceof VideoCastConsumerImpl) {
                ((VideoCastConsumerImpl) c).onApplicationConnected(null, sessionId, true);
            }
        });
    }

    /** Ends the session; false when there was none. */
    private boolean disconnected(int reason) {
        synchronized (this) {
            if (!connected) return false;
            connected = false;
            media = null;
            positionMs = 0;
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = MediaStatus.IDLE_REASON_NONE;
            main.removeCallbacks(finish);
        }
        notifyConsumers(c -> {
            c.onDisconnectionReason(reason);
            c.onDisconnected();
        });
        return true;
    }

    private void notifyConsumers(Consumer<BaseCastConsumer> call) {
        main.post(() -> {
            for (BaseCastConsumer consumer : consumers) call.accept(consumer);
        });
    }

    /**
     * Publishes the cast device's route; selecting it connects, unselecting it disconnects. The device's
     * volume (0 to 20) is set through the route.
     */
    private class DeviceProvider extends MediaRouteProvider {

        private final IntentFilter filter = new IntentFilter();
        private int volume = 10;

        DeviceProvider(Context context, String category) {
            super(context);
            filter.addCategory(category);
            filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            publish();
        }

        private void publish() {
            MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(ROUTE_ID, "Cast device")
                    .setDescription("Ready to cast")
                    .addControlFilter(filter)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                    .setVolumeMax(20)
                    .setVolume(volume)
                    .build();
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() {
                @Override
                public void onSelect() {
                    connected();
                }

                @Override
                public void onUnselect(int reason) {
                    disconnected(reason == MediaRouter.UNSELECT_REASON_DISCONNECTED ? DISCONNECT_REASON_EXPLICIT : 0);
                }

                @Override
                public void onSetVolume(int value) {
                    volume = Math.max(0, Math.min(20, value));
                    publish();
                }

                @Override
                public void onUpdateVolume(int delta) {
                    onSetVolume(volume + delta);
                }
            };
        }
    }
}
