/*
 * Plays a playlist of on-demand items through ExoPlayer and turns player states into PlayerState
 * values for the service listener, audio events, notifications and the remote control.
 * startStreaming picks the current playlist entry and chooses its low- or high-quality URL from
 * the network type. An optional decoration listener may rewrite that URL before
 * onOnDemandUrlDecorated builds an HLS or progressive media source and prepares the player. With
 * gapless playback on, a second pending player preloads the next entry, and once it reports ready
 * the next startStreaming swaps the two players instead of buffering again. Most player calls are
 * posted to the main looper, while flags such as stopping, starting, prepared and exoPlayerPlaying
 * are shared between those posted tasks and the calling thread.
 */
package com.renvolia.framework.player;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.EventLogger;
import com.renvolia.framework.R;
import com.renvolia.framework.model.MetaData;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * The constructor registers the instance as metadata output, player listener and analytics
 * listener of the main player, but the callbacks implemented in this class are empty. The state
 * handling lives in exoPlayerEventListener, which is attached when a source is prepared.
 */
public class OnDemandServiceBinderExo extends OnDemandServiceBinder implements MetadataOutput, Player.EventListener, AnalyticsListener {

    /**
     * Interceptors go into a static list shared by every instance, and buildStreamHttpClient adds
     * them to each stream client it builds afterwards. Null is ignored, and a duplicate is kept,
     * so the same interceptor would run once per registration.
     */
    public static void addStreamInterceptor(Interceptor interceptor) {
        if (interceptor == null) {
            return;
        }
        streamInterceptors.add(interceptor);
    }

    // //////////
    // MEMBERS //
    // //////////
    private static final String TAG = "OnDemandServiceBdrExo";

    // EXO Members //
    private static ArrayList<Interceptor> streamInterceptors = new ArrayList<>();
    /**
     * exoPlayer is the player being heard and exoPlayerPending holds the preloaded next item in
     * gapless mode. The swap path of startStreaming exchanges the two, together with the streamer
     * and audio renderer slots.
     */
    private SimpleExoPlayer exoPlayer, exoPlayerPending;
    private MediaCodecAudioRenderer audioRenderer, audioRendererPending;
    protected volatile Thread streamer, streamerPending;
    /**
     * Extra request headers handed to every OkHttpDataSourceFactory built for HTTP and HLS
     * sources.
     */
    protected Map<String, String> headers;
    /**
     * When left null, getUserAgent falls back to the JVM's http.agent system property.
     */
    protected String userAgent = null;
    /**
     * Player work is posted here so the players are built and driven on the main looper. ExoPlayer
     * requires every call to come from the thread whose looper it was created on.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Set to true only by the pending listener on STATE_READY. It is cleared by a pending error, a
     * new setupPendingStream, previous and setCurrentPlaylistIdx, and startStreaming reads it to
     * decide whether to swap players.
     */
    private boolean exoPlayerPendingReady = false;
    /**
     * True while the main player is buffering or ready, and false after ended, idle, error or
     * stopStreaming. isPlaying returns it unless stopping is set.
     */
    private boolean exoPlayerPlaying = false;
    /**
     * Position and duration in milliseconds, cached once a second by
     * primarySeekBarProgressUpdater. getPosition and getDuration return them only while prepared
     * is true.
     */
    private long exoPlayerPosition = 0;
    private long exoPlayerDuration = 0;
    private boolean enableGaplessPlayback = false;
    /**
     * stopping is set by stopStreaming and makes isPlaying report false until the next main-player
     * state change or error clears it. starting is set when normal buffering begins and is cleared
     * by the next state change.
     */
    private boolean stopping = false, starting = false;
    /**
     * Default handed to startStreaming(boolean) by the parameterless startStreaming.
     */
    private boolean parseShoutcastMetaData = true;
    /**
     * Volume read from the player by mute or unMute, or -1 when no player existed at the time of
     * the call.
     */
    private float volume = -1;
    /**
     * Listener for the audible player; it is the only place that maps ExoPlayer states to
     * PlayerState for listeners, notifications and playlist advance.
     */
    private Player.EventListener exoPlayerEventListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Log playback state
            Log.d(TAG, "BUFFER onPlayerStateChanged (" + playWhenReady + ", " + playbackState + ")");
            // Reset flags
            stopping = false;
            // Any state report ends a pending stop or start, so isPlaying goes back to following
            // exoPlayerPlaying. For example, after stopStreaming the player reports IDLE and
            // isPlaying stays false through exoPlayerPlaying instead of through stopping.
            starting = false;
            // Handles buffering state //
            switch (playbackState) {
                // Buffering counts as playing: exoPlayerPlaying becomes true here. That lets
                // stopStreaming, which returns early unless playing or paused, still stop a stream
                // that is only loading.
                case Player.STATE_BUFFERING: {
                    Log.d(TAG, "EXO STATE_BUFFERING");
                    // Update listener state to buffering
                    if (onDemandServiceListener != null) {
                        onDemandServiceListener.setState(PlayerState.BUFFERING);
                    }
                    currentState = PlayerState.BUFFERING;
                    fireAudioEvent(PlayerState.BUFFERING);
                    // Sets playing state
                    exoPlayerPlaying = true;
                    break;
                }
                // Handle ready event //
                case Player.STATE_READY: {
                    Log.d(TAG, "EXO STATE_READY");
                    // Updated prepared state
                    prepared = true;
                    // Sets playing flag
                    exoPlayerPlaying = true;
                    // If resuming at position
                    if (seekAtStartPosition > 0) {
                        // A resume position is applied on the first READY and then set to -1, so
                        // the READY that follows the seek's own rebuffering does not seek again.
                        // For example, with seekAtStartPosition = 30000 the source was prepared
                        // with playWhenReady false. seekTo(30000) then posts
                        // setPlayWhenReady(exoPlayerPlaying && !paused), which is true here, so
                        // playback starts from 30 s.
                        seekTo(seekAtStartPosition);
                        seekAtStartPosition = -1;
                    }
                    // If not paused
                    if (!paused) {
                        // Update listener state to playing
                        if (onDemandServiceListener != null) {
                            onDemandServiceListener.setState(PlayerState.PLAYING);
                        }
                        // currentState must be PLAYING before the updater call, because
                        // primarySeekBarProgressUpdater only runs, and keeps rescheduling itself
                        // each second, while currentState is PLAYING.
                        currentState = PlayerState.PLAYING;
                        // Send audio event
                        fireAudioEvent(PlayerState.PLAYING);
                        // Sets seek bar to be updated
                        primarySeekBarProgressUpdater();
                    } else {
                        // PAUSED //
                        if (onDemandServiceListener != null) {
                            onDemandServiceListener.setState(PlayerState.PAUSED);
                        }
                        fireAudioEvent(PlayerState.PAUSED);
                    }
                    // If notify not null
                    if (notify != null) {
                        // If playlist not null and playlist index is valid
                        if (playlist != null && playlistIdx < playlist.size()) {
                            // The notification is shown only while playing or paused, and hidden
                            // otherwise. In minimal mode no buffering notification was posted by
                            // startStreaming, so one is created here instead of updated.
                            if (isPlaying() || paused) {
                                // Get on demand item
                                OnDemandItem item = playlist.get(playlistIdx);
                                // Update notification
                                // If minimal notifications
                                if (minimalNotifications) {
                                    // Create new notification
                                    notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_playing).replace("#STREAM#", item.title), item.title, item.description, isPlaying(), paused);
                                } else {
                                    // Update existing notification
                                    notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_playing).replace("#STREAM#", item.title), item.title, item.description, isPlaying(), paused);
                                }
                            } else {
                                // ELSE hide notification
                                hideNotification();
                            }
                        }
                    }
                    break;
                }
                case Player.STATE_ENDED: {
                    Log.d(TAG, "EXO STATE_ENDED");
                    // Stop playing
                    prepared = false;
                    exoPlayerPlaying = false;
                    // getOnDemandNextPlaylistIdx returns -1 when there is no next entry. Otherwise
                    // the index advances and the stop/start cycle runs, and that start takes the
                    // preloaded pending player when gapless playback has it ready.
                    int nextPlaylistIdx = getOnDemandNextPlaylistIdx();
                    if (nextPlaylistIdx > -1) {
                        playlistIdx = nextPlaylistIdx;
                        // Listeners see NEXT and then STOPPED before the restart fires its own
                        // events.
                        fireAudioEvent(PlayerState.NEXT);
                        fireAudioEvent(PlayerState.STOPPED);
                        stopStreaming();
                        startStreaming();
                    } else {
                        // Stop notifications
                        if (notify != null) {
                            notify.cancel(NOTIFICATION_ID);
                        }
                        // Update listener state to off
                        if (onDemandServiceListener != null) {
                            // COMPLETE is always reported before STOPPED, to the listener and as
                            // audio events, and currentState ends as STOPPED once both events are
                            // sent.
                            onDemandServiceListener.setState(PlayerState.COMPLETE);
                            onDemandServiceListener.setState(PlayerState.STOPPED);
                        }
                        currentState = PlayerState.COMPLETE;
                        fireAudioEvent(PlayerState.COMPLETE);
                        currentState = PlayerState.STOPPED;
                        fireAudioEvent(PlayerState.STOPPED);
                        giveUpAudioFocus();
                    }
                    break;
                }
                // IDLE follows a stop or an error. Only internal state changes here, because
                // stopStreaming and onPlayerError already notify the listener.
                case Player.STATE_IDLE: {
                    Log.d(TAG, "EXO STATE_IDLE");
                    currentState = PlayerState.STOPPED;
                    exoPlayerPlaying = false;
                    break;
                }
            }
            // Refresh remote control
            refreshRemotControl();
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        // A playback failure tears down the visible state: notification, wake and Wi-Fi locks, and
        // flags. Playback does not move on to the next playlist entry.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.e(TAG, "EXO onPlayerError ()");
            Log.e(TAG, "EXO ExoPlaybackException: " + error.getMessage());
            error.printStackTrace();
            // Reset flags
            stopping = false;
            prepared = false;
            exoPlayerPlaying = false;
            // Stop notifications
            if (notify != null) {
                notify.cancel(NOTIFICATION_ID);
            }
            // Release wake lock
            lock(false);
            // Update listener state to off
            if (onDemandServiceListener != null) {
                // The listener gets an empty error text. The failure's message stays readable
                // through getPlayerMessageError until the player is prepared again.
                onDemandServiceListener.setError("");
                onDemandServiceListener.setState(PlayerState.STOPPED);
                currentState = PlayerState.STOPPED;
            }
            // Send audio event
            fireAudioEvent(PlayerState.STOPPED);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }
    };
    /**
     * Listener for the preloading player. It only records readiness and never touches listener
     * state, notifications or currentState, so preloading stays invisible until the swap.
     */
    private Player.EventListener exoPlayerPendingEventListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Log playback state
            Log.d(TAG, "BUFFER onPlayerStateChanged (" + playWhenReady + ", " + playbackState + ") [PENDING]");
            // Handles buffering state //
            switch (playbackState) {
                case Player.STATE_BUFFERING: {
                    Log.d(TAG, "EXO STATE_BUFFERING [PENDING]");
                    break;
                }
                // Handle ready event //
                case Player.STATE_READY: {
                    // Readiness here means the next item has buffered enough to start at once,
                    // which is what startStreaming's swap path waits for.
                    Log.d(TAG, "EXO STATE_READY [PENDING]");
                    // Sets flag
                    exoPlayerPendingReady = true;
                    break;
                }
                case Player.STATE_ENDED: {
                    Log.d(TAG, "EXO STATE_ENDED [PENDING]");
                    break;
                }
                case Player.STATE_IDLE: {
                    Log.d(TAG, "EXO STATE_IDLE [PENDING]");
                    break;
                }
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.e(TAG, "EXO onPlayerError()");
            // After an error the flag is reset, so the next startStreaming buffers the item
            // normally instead of swapping in a failed player.
            Log.e(TAG, "EXO Error: " + error.getMessage() + " [PENDING]");
            // Reset ready
            exoPlayerPendingReady = false;
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }
    };
    /**
     * Static and shared by all instances. When set, every media source for the main player passes
     * through it and the returned source is played instead. Pending-player sources do not pass
     * through it.
     */
    public static MediaSourceUpdateCallback mediaSourceUpdateCallback;

    public static void setMediaSourceUpdateCallback(MediaSourceUpdateCallback mediaSourceUpdateCallback) {
        OnDemandServiceBinderExo.mediaSourceUpdateCallback = mediaSourceUpdateCallback;
    }

    // //////////////
    // CONSTRUCTOR //
    // //////////////
    public OnDemandServiceBinderExo(final OnDemandService onDemandService) {
        Log.d(TAG, "OnDemandServiceBinderExo ()");
        // The player is built inside a posted task, so exoPlayer stays null until the main looper
        // runs it. Methods that guard on a null exoPlayer do nothing if called before then.
        mainThreadHandler.post(() -> {
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(onDemandService, trackSelectionFactory);
            DefaultRenderersFactory rendererFactory = new DefaultRenderersFactory(onDemandService);
            rendererFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(onDemandService).build();
            // The load control comes from the AimLoadControl singleton, and the bandwidth meter
            // feeds the adaptive track selection created above.
            exoPlayer = new SimpleExoPlayer.Builder(onDemandService, rendererFactory).setTrackSelector(trackSelector).setLoadControl(AimLoadControl.getInstance().getOnDemandLoadControl()).setBandwidthMeter(bandwidthMeter).build();
            // The second argument set to true lets ExoPlayer handle audio focus for this player as
            // well.
            exoPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MUSIC).build(), true);
            // Adds metadata/listener callbacks to media source
            exoPlayer.addMetadataOutput(this);
            exoPlayer.addListener(this);
            exoPlayer.addAnalyticsListener(this);
            // EventLogger writes player and track events to the log.
            exoPlayer.addAnalyticsListener(new EventLogger(trackSelector));
        });
    }

    /**
     * Only the speed changes and the current pitch is kept; for example, speed 1.5 with pitch 1.0
     * gives faster playback at the same pitch.
     */
    public void setPlaybackSpeed(float playbackSpeed) {
        // Before the player exists the call is dropped rather than queued.
        if (exoPlayer == null) return;
        mainThreadHandler.post(() -> {
            if (exoPlayer == null) return;
            PlaybackParameters playbackParameters = exoPlayer.getPlaybackParameters();
            exoPlayer.setPlaybackParameters(new PlaybackParameters(playbackSpeed, playbackParameters.pitch));
        });
    }

    public String getUserAgent() {
        if (userAgent == null) {
            return System.getProperty("http.agent");
        }
        return userAgent;
    }

    /**
     * With gapless playback on, the preloaded item no longer follows the new position, so the
     * pending player is stopped and marked not ready. This runs directly on the caller's thread
     * before the base class moves the index.
     */
    @Override
    public void previous() {
        if (enableGaplessPlayback) {
            // Stops and clears pending audio
            if (exoPlayerPending != null) {
                exoPlayerPending.stop();
            }
            // Set ready flag
            exoPlayerPendingReady = false;
        }
        super.previous();
    }

    @Override
    public void setCurrentPlaylistIdx(int playlistIdx) {
        if (enableGaplessPlayback) {
            // Same reason as in previous: a changed index invalidates the preloaded next item.
            // Here the stop is posted to the main looper.
            if (exoPlayerPending != null) {
                mainThreadHandler.post(() -> {
                    if (exoPlayerPending == null) {
                        return;
                    }
                    // Stop pending player
                    exoPlayerPending.stop();
                    exoPlayerPendingReady = false;
                });
            }
        }
        super.setCurrentPlaylistIdx(playlistIdx);
    }

    public void setGaplessAudioEnable(boolean audioEnable) {
        enableGaplessPlayback = audioEnable;
    }

    /**
     * Mirrors the URL and source building of startStreaming and onOnDemandUrlDecorated, but skips
     * URL decoration, pre-roll and mediaSourceUpdateCallback. The pending player is created lazily
     * once, without the main player's load control, track selector or bandwidth meter.
     */
    public void setupPendingStream(final OnDemandItem onDemandItem) {
        Log.d(TAG, "EXO setupPendingStream()");
        mainThreadHandler.post(() -> {
            try {
                String mediaURL;
                // The low-quality URL is used only when it exists and the device is not on Wi-Fi
                // or LAN. For example, on mobile data with lqUrl set, lqUrl is played; with lqUrl
                // null, hqUrl is always used.
                if (onDemandItem.lqUrl != null && !Utils.isNetworkWiFiOrLan(appContext)) {
                    // low quality
                    Log.d(TAG, "EXO Selected low quality stream (" + onDemandItem.lqUrl + ")");
                    mediaURL = onDemandItem.lqUrl;
                } else {
                    // high quality
                    Log.d(TAG, "EXO Selected high quality stream (" + onDemandItem.hqUrl + ")");
                    mediaURL = onDemandItem.hqUrl;
                }
                Log.d(TAG, "EXO mediaURL (" + mediaURL + ")");
                Log.d(TAG, "EXO mimeType: " + onDemandItem.mimeType);
                DataSource.Factory dataSourceFactory = null;
                // The URL prefix picks the data source; "http" also matches https URLs. Any other
                // prefix leaves the factory null.
                if (mediaURL.startsWith("http")) {
                    dataSourceFactory = getOkHttpDataSourceFactory();
                } else if (mediaURL.startsWith("file")) {
                    dataSourceFactory = getRawFileDataSourceFactory(mediaURL);
                } else if (mediaURL.startsWith("content")) {
                    dataSourceFactory = getContentFileDataSourceFactory(mediaURL);
                }
                // The client is restricted to HTTP/1.1 and is used only by the HLS branch. The
                // progressive branch uses the factory chosen above.
                List<Protocol> protocols = new ArrayList<>();
                protocols.add(Protocol.HTTP_1_1);
                OkHttpClient httpClient = buildStreamHttpClient(protocols);
                final MediaSource mediaSource;
                // Utils.isHLS decides from the item's mime type together with the URL, and the HLS
                // branch always uses the OkHttp client.
                if (Utils.isHLS(onDemandItem.mimeType, mediaURL)) {
                    Log.d(TAG, "EXO HLS");
                    OkHttpDataSourceFactory httpDataSourceFactory = new OkHttpDataSourceFactory(httpClient, getUserAgent(), headers);
                    Log.d(TAG, "EXO HLS");
                    mediaSource = new HlsMediaSource.Factory(httpDataSourceFactory).createMediaSource(Uri.parse(mediaURL));
                } else {
                    Log.d(TAG, "EXO Other (AAC+, MP3)");
                    AimExtractorsFactory extractorsFactory = new AimExtractorsFactory();
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(Uri.parse(mediaURL));
                }
                if (exoPlayerPending == null) {
                    DefaultRenderersFactory pendingRendererFactory = new DefaultRenderersFactory(appContext);
                    pendingRendererFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
                    exoPlayerPending = new SimpleExoPlayer.Builder(appContext, pendingRendererFactory).build();
                    exoPlayerPending.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MUSIC).build(), true);
                }
                // The pending listener is added on every setup because the same player object is
                // reused across items.
                exoPlayerPending.addListener(exoPlayerPendingEventListener);
                // Sets player play when ready flag
                exoPlayerPending.setPlayWhenReady(false);
                // Prepares
                exoPlayerPending.prepare(mediaSource);
                // Readiness is reset after prepare. The READY callback for the new source arrives
                // later through the looper, so it cannot be overwritten by this line.
                exoPlayerPendingReady = false;
            } catch (Exception e) {
                // On failure exoPlayerPendingReady stays false, so the next item is buffered
                // normally.
                Log.e(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    @Override
    public void startStreaming() {
        startStreaming(parseShoutcastMetaData);
    }

    /**
     * Returns silently when there is no playlist, when the index is past its end, or when the
     * entry is null.
     */
    public void startStreaming(boolean parseMetaData) {
        Log.d(TAG, "EXO startStreaming()");
        // Get on demand item
        if (playlist == null || playlistIdx >= playlist.size())
            return;
        final OnDemandItem onDemandItem = playlist.get(playlistIdx);
        if (onDemandItem == null) {
            return;
        }
        // Parent start
        super.startStreaming();
        // Update remote control info
        updateRemoteControlClientCompat(onDemandItem.title, onDemandItem.description, mDummyAlbumArt);
        // Register noisy audio receiver
        appContext.registerReceiver(noisyAudioStreamReceiver, intentFilter);
        // Request audio focus
        tryToGetAudioFocus();
        // Set paused flag
        paused = false;
        // If pending audio exists
        if (enableGaplessPlayback && exoPlayerPendingReady) {
            // Gapless swap: the preloaded player becomes the audible one, and the previous player
            // becomes the pending slot that will preload the entry after this one.
            Log.d(TAG, "EXO Use pending audio track");
            // Swap audio and pending player/streamer/track
            final SimpleExoPlayer tempExoPlayer = exoPlayer;
            final Thread tempStreamer = streamer;
            final MediaCodecAudioRenderer tempAudioRenderer = audioRenderer;
            // exoPlayer is reassigned right away on the calling thread, so calls made before the
            // posted task runs already target the new player. The listener and slot exchange
            // follows on the main looper.
            exoPlayer = exoPlayerPending;
            mainThreadHandler.post(() -> {
                if (exoPlayer == null) return;
                exoPlayer.removeListener(exoPlayerPendingEventListener);
                exoPlayer.addListener(exoPlayerEventListener);
                // The listener is swapped before playback starts, so the swapped player's next
                // state changes reach exoPlayerEventListener and update the visible state.
                exoPlayer.setPlayWhenReady(true);
                streamer = streamerPending;
                audioRenderer = audioRendererPending;
                // The old player is detached from the main listener and paused before it is reused
                // for preloading.
                exoPlayerPending = tempExoPlayer;
                exoPlayerPending.removeListener(exoPlayerEventListener);
                exoPlayerPending.addListener(exoPlayerPendingEventListener);
                exoPlayerPending.setPlayWhenReady(false);
                streamerPending = tempStreamer;
                audioRendererPending = tempAudioRenderer;
                try {
                    // Prepare the next playlist item on the pending player
                    if (enableGaplessPlayback) {
                        // Starts preloading the entry after the new current one. Any exception
                        // from this lookup or setup is caught below and only logged.
                        OnDemandItem item = playlist.get(getOnDemandNextPlaylistIdx());
                        if (item != null) {
                            setupPendingStream(item);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "EXO Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            });
        } else {
            // Normal path: no ready pending player, or gapless playback is off.
            Log.d(TAG, "EXO Buffer normally (enableGaplessPlayback == false || exoPlayerPendingReady == false)");
            // Stop current streaming thread
            if (streamer != null) {
                // A previous streamer thread is interrupted and cleared before the new one starts.
                streamer.interrupt();
                streamer = null;
            }
            // Set flag
            starting = true;
            // Start streamer thread
            new Thread(() -> {
                // URL choice and decoration run on a fresh thread, not on the caller's. A
                // decoration listener receives the binder itself and must call
                // onOnDemandUrlDecorated when done.
                try {
                    // ////////////////////////// //
                    // Post buffering notification //
                    // ////////////////////////// //
                    if (!minimalNotifications && notify != null)
                        notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_buffering), onDemandItem.title, onDemandItem.description, isPlaying(), paused);
                    // Determine stream quality
                    String mediaURL;
                    // Same quality rule as setupPendingStream: lqUrl only off Wi-Fi or LAN.
                    if (onDemandItem.lqUrl != null && !Utils.isNetworkWiFiOrLan(appContext)) {
                        // low quality
                        Log.d(TAG, "EXO Selected low quality stream (" + onDemandItem.lqUrl + ")");
                        mediaURL = onDemandItem.lqUrl;
                    } else {
                        // high quality
                        Log.d(TAG, "EXO Selected high quality stream (" + onDemandItem.hqUrl + ")");
                        mediaURL = onDemandItem.hqUrl;
                    }
                    Log.d(TAG, "EXO mediaURL (" + mediaURL + ")");
                    Log.d(TAG, "EXO mimeType: " + onDemandItem.mimeType);
                    // Decorate URL
                    if (urlDecorationListener == null) {
                        // Without a decorator the chosen URL is used unchanged, and the media
                        // source is built on this worker thread.
                        onOnDemandUrlDecorated(mediaURL);
                    } else {
                        urlDecorationListener.decorateOnDemandUrl(mediaURL, this);
                    }
                } catch (Exception e) {
                    // Failures here are only logged and no listener state changes, so the caller
                    // sees nothing beyond the earlier buffering notification.
                    Log.e(TAG, "EXO Exception: " + e.getMessage());
                    e.printStackTrace();
                    // Reset flag
                    stopping = false;
                }
            }).start();
        }
    }

    @Override
    public synchronized void onOnDemandUrlDecorated(String mediaUrl) {
        // Synchronized so that decorated URLs arriving together build their sources one at a time.
        // The item is looked up by the playlistIdx current when this runs, not when streaming
        // started.
        Log.d(TAG, "EXO onOnDemandUrlDecorated (" + mediaUrl + ")");
        // Get onDemand item
        final OnDemandItem onDemandItem = playlist.get(playlistIdx);
        // Build media source//
        List<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_1_1);
        // The HTTP/1.1-only client built here is used by the HLS branch; a null URL leaves
        // mediaSource null.
        OkHttpClient httpClient = buildStreamHttpClient(protocols);
        MediaSource mediaSource = null;
        // HLS is checked before the URL prefix, so an HLS item is always fetched through OkHttp
        // whatever its scheme.
        if (mediaUrl != null && Utils.isHLS(onDemandItem.mimeType, mediaUrl)) {
            Log.d(TAG, "EXO HLS");
            OkHttpDataSourceFactory httpDataSourceFactory = new OkHttpDataSourceFactory(httpClient, getUserAgent(), headers);
            Log.d(TAG, "EXO HLS");
            mediaSource = new HlsMediaSource.Factory(httpDataSourceFactory).createMediaSource(Uri.parse(mediaUrl));
        } else if (mediaUrl != null) {
            // Create factory///
            DataSource.Factory dataSourceFactory = null;
            // If HTTP
            if (mediaUrl.startsWith("http")) {
                Log.d(TAG, "EXO Other (AAC+, MP3)");
                // If not HLS tries OkHTTP
                dataSourceFactory = getOkHttpDataSourceFactory();
            } else if (mediaUrl.startsWith("file")) {
                dataSourceFactory = getRawFileDataSourceFactory(mediaUrl);
            } else if (mediaUrl.startsWith("content")) {
                dataSourceFactory = getContentFileDataSourceFactory(mediaUrl);
            }
            AimExtractorsFactory extractorsFactory = new AimExtractorsFactory();
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(Uri.parse(mediaUrl));
        }
        // Pre-roll
        if (preRollUrl != null) {
            // Pre-roll comes from the base class. When stopStreamDuringPreRoll is set, the main
            // player is not prepared here at all.
            startPreRoll();
            // If stopStreamDuringPreRoll - leave and do not continue
            if (stopStreamDuringPreRoll) {
                return;
            }
        }
        // Effectively final copy for the lambda below
        final MediaSource tempDebugMedia = mediaSource;
        // Source selection and preparation must run on the main looper, so they are posted; the
        // lambda needs the effectively final copy made just above.
        mainThreadHandler.post(() -> {
            if (exoPlayer == null) return;
            // The main listener is added on each call, so the state handling above runs for this
            // source.
            exoPlayer.addListener(exoPlayerEventListener);
            // Doesn't play if seek value > 0
            exoPlayer.setPlayWhenReady(seekAtStartPosition <= 0);
            // A resume position greater than 0 keeps playWhenReady false until the READY handler
            // has seeked; a value of 0 or -1 starts at once. The static callback may replace the
            // source before it is set.
            if (mediaSourceUpdateCallback != null) {
                exoPlayer.setMediaSource(mediaSourceUpdateCallback.updateOnDemandMediaSource(tempDebugMedia, exoPlayer));
            } else {
                exoPlayer.setMediaSource(tempDebugMedia);
            }
            exoPlayer.prepare();
        });
    }

    /**
     * Derived from the shared base okHttpClient, so its settings carry over, with the given
     * protocols and the static interceptors added in registration order.
     */
    private OkHttpClient buildStreamHttpClient(List<Protocol> protocols) {
        OkHttpClient.Builder builder = okHttpClient.newBuilder().protocols(protocols);
        for (Interceptor interceptor : streamInterceptors) {
            builder.addInterceptor(interceptor);
        }
        return builder.build();
    }

    /**
     * HTTP data sources share the same client settings, user agent and headers as the HLS path.
     */
    private DataSource.Factory getOkHttpDataSourceFactory() {
        List<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_1_1);
        OkHttpClient httpClient = buildStreamHttpClient(protocols);
        return new OkHttpDataSourceFactory(httpClient, getUserAgent(), headers);
    }

    /**
     * Returns null for a null URL. Otherwise every createDataSource call returns the one
     * InputStreamDataSource built here for this URI.
     */
    private DataSource.Factory getContentFileDataSourceFactory(String mediaURL) {
        if (mediaURL == null) return null;
        DataSpec spec = new DataSpec(Uri.parse(mediaURL));
        // Data source reading the content URI through appContext
        final InputStreamDataSource ipsDataSource = new InputStreamDataSource(appContext, spec);
        return new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return ipsDataSource;
            }
        };
    }

    /**
     * The file is opened once while the factory is built, and a failed open is only printed. Every
     * createDataSource call returns that same FileDataSource.
     */
    private DataSource.Factory getRawFileDataSourceFactory(String mediaURL) {
        if (mediaURL == null) return null;
        DataSpec spec = new DataSpec(Uri.parse(mediaURL));
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            fileDataSource.open(spec);
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }
        return new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };
    }

    @Override
    public void pauseResumeStreaming() {
        // After the base class has run, the paused flag decides: not paused leads to pause, paused
        // leads to resume. Nothing further happens before the player exists.
        super.pauseResumeStreaming();
        if (exoPlayer != null) {
            if (!paused) {
                pause();
            } else {
                resume();
            }
        }
    }

    @Override
    public void resume() {
        super.resume();
        tryToGetAudioFocus();
        // The PLAYING state and events below are sent right away, before the posted call reaches
        // the player.
        mainThreadHandler.post(() -> {
            if (exoPlayer == null) return;
            exoPlayer.setPlayWhenReady(true);
        });
        // Set state to playing
        currentState = PlayerState.PLAYING;
        // Set update primary progress
        primarySeekBarProgressUpdater();
        // Update listener
        if (onDemandServiceListener != null) {
            onDemandServiceListener.setState(PlayerState.PLAYING);
        }
        // Send audio event
        fireAudioEvent(PlayerState.PLAYING);
        // Set paused flag
        paused = false;
        // Is remote control enabled
        if (remoteControlRefreshEnabled) {
            // Update remote control state
            updateRemoteControlPlayerState(PlayerState.PLAYING);
        }
        // Create buffering notification
        if (!minimalNotifications && notify != null && playlist != null && playlistIdx < playlist.size()) {
            OnDemandItem ondItem = playlist.get(playlistIdx);
            // The resume notification uses the buffering text.
            notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_buffering), ondItem.title, ondItem.description, isPlaying(), paused);
        }
    }

    @Override
    public void pause() {
        // The pause also gives up audio focus and clears the restart flag before the player is
        // paused on the main looper.
        super.pause();
        // Set restart flag
        restartOnGainedAudioFocus = false;
        // Give up audio focus
        giveUpAudioFocus();
        // Pause player
        mainThreadHandler.post(() -> {
            if (exoPlayer == null) return;
            exoPlayer.setPlayWhenReady(false);
        });
        // Set state to paused
        if (onDemandServiceListener != null) {
            onDemandServiceListener.setState(PlayerState.PAUSED);
        }
        currentState = PlayerState.PAUSED;
        // Send pause state
        fireAudioEvent(PlayerState.PAUSED);
        // Set paused flag
        paused = true;
        // Remote control refresh
        if (remoteControlRefreshEnabled) {
            updateRemoteControlPlayerState(PlayerState.PAUSED);
        }
        // Update notification
        if (!minimalNotifications && notify != null && playlist != null && playlistIdx < playlist.size()) {
            OnDemandItem ondItem = playlist.get(playlistIdx);
            // The paused notification also uses the buffering text, with paused now true.
            notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_buffering), ondItem.title, ondItem.description, isPlaying(), paused);
        }
    }

    @Override
    public void stopStreaming() {
        // Returns early unless playing, which includes buffering, or paused. While stopping is set
        // isPlaying reports false, so a repeated call before the next state change does nothing
        // when not paused.
        if (!isPlaying() && !isPaused())
            return;
        try {
            // Unregistering fails when the receiver is not registered, for example after an error;
            // that failure is ignored.
            appContext.unregisterReceiver(noisyAudioStreamReceiver);
        } catch (Exception e) {
        }
        // Release audio focus
        giveUpAudioFocus();
        // Set state
        exoPlayerPlaying = false;
        // Remote control update
        if (remoteControlRefreshEnabled) {
            updateRemoteControlPlayerState(PlayerState.STOPPED);
        }
        // Stop wakelocks
        lock(false);
        paused = false;
        prepared = false;
        if (streamer != null) {
            streamer.interrupt();
            streamer = null;
        }
        if (streamerPending != null) {
            streamerPending.interrupt();
            streamerPending = null;
        }
        if (exoPlayer != null) {
            // The stop is posted, and the resulting IDLE state reaches exoPlayerEventListener,
            // which then clears stopping.
            mainThreadHandler.post(() -> {
                if (exoPlayer == null) return;
                exoPlayer.stop();
            });
        }
        // Set flag
        stopping = true;
        // Set player state
        if (onDemandServiceListener != null) {
            // Listeners get STOPPED immediately, without waiting for the player to report IDLE.
            onDemandServiceListener.setState(PlayerState.STOPPED);
        }
        fireAudioEvent(PlayerState.STOPPED);
        restartOnGainedAudioFocus = false;
        lock(false);
        hideNotification();
    }

    @Override
    public boolean isPlaying() {
        // A stop in progress takes precedence over the last reported player state.
        if (stopping) return false;
        return exoPlayerPlaying;
    }

    @Override
    public int getDuration() {
        // Returns 0 until a READY state sets prepared. The value is the cached duration, at most
        // one updater tick old.
        if (prepared) {
            return (int) exoPlayerDuration;
        }
        return 0;
    }

    @Override
    public int getPosition() {
        if (prepared) {
            return (int) exoPlayerPosition;
        }
        return 0;
    }

    @Override
    public void seekTo(int msec) {
        super.seekTo(msec);
        if (exoPlayer != null) {
            int position = msec;
            mainThreadHandler.post(() -> {
                if (exoPlayer == null) return;
                // playWhenReady is recomputed on every seek, so a seek starts or keeps playback
                // only when the player was playing and not paused.
                exoPlayer.setPlayWhenReady(exoPlayerPlaying && !paused);
                exoPlayer.seekTo(position);
            });
        }
    }

    @Override
    public void clean() {
        Log.d(TAG, "clean ()");
        stopStreaming();
        // The handler runs tasks in order, so the stop posted by stopStreaming runs before both
        // players are released here.
        mainThreadHandler.post(() -> {
            if (exoPlayer != null) exoPlayer.release();
            if (exoPlayerPending != null) exoPlayerPending.release();
        });
        // Clear wake locks
        lock(false);
        if (notify != null) notify.cancel(NOTIFICATION_ID);
        if (onDemandService != null) {
            // Stops the owning service after the players' release has been posted.
            onDemandService.stopSelf();
        }
    }

    @Override
    protected void lock(boolean b) {
        Log.d(TAG, "lock(" + b + ")");
        // Each lock is acquired only when requested and not already held; in every other case it
        // is released if held. The wake lock and the Wi-Fi lock are handled the same way.
        if (b && !wakeLock.isHeld()) {
            wakeLock.acquire();
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if (b && !wifiLock.isHeld()) {
            wifiLock.acquire();
        } else {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    // //////////////
    // PRIVATE API //
    // //////////////

    /**
     * Update the progress bar while streaming an audio track.
     */
    private void primarySeekBarProgressUpdater() {
        try {
            // The loop runs only with a player, PLAYING state, no stop in progress and a non-empty
            // playlist. When a check fails the chain ends and is not rescheduled.
            if (exoPlayer != null && currentState == PlayerState.PLAYING && !stopping && playlist != null && playlist.size() > 0) {
                mainThreadHandler.post(() -> {
                    if (exoPlayer == null) return;
                    exoPlayerDuration = (int) exoPlayer.getDuration();
                    exoPlayerPosition = (int) exoPlayer.getCurrentPosition();
                    // For example, position 30000 and duration 120000 give 25. The ratio is
                    // computed in float and then truncated.
                    int progressPercent = (int) (((float) exoPlayerPosition / (float) exoPlayerDuration) * 100);
                    int bufferPercentage = exoPlayer.getBufferedPercentage();
                    Bundle args = new Bundle();
                    args.putInt("bufferedPercent", bufferPercentage);
                    args.putInt("progressPercent", progressPercent);
                    args.putInt("progressMs", (int) exoPlayerPosition);
                    args.putInt("durationMs", (int) exoPlayerDuration);
                    fireAudioEvent(PlayerState.PROGRESS, args);
                    // Update listener percentage state
                    if (onDemandServiceListener != null) {
                        onDemandServiceListener.setProgressPercent(progressPercent);
                        onDemandServiceListener.setBufferPercent(bufferPercentage);
                    }
                    // Set handler to update again if playing
                    Runnable notification = new Runnable() {
                        @Override
                        public void run() {
                            primarySeekBarProgressUpdater();
                        }
                    };
                    // Reschedules itself through the base handler after 1000 ms, which gives the
                    // once-a-second progress events.
                    handler.postDelayed(notification, 1000);
                    if (infoManager != null && playlistIdx < playlist.size()) {
                        OnDemandItem ondItem = playlist.get(playlistIdx);
                        // Progress is stored under the item's id, or under its hqUrl when the id
                        // is null.
                        infoManager.updateOnDemandInfo((ondItem.id != null) ? ondItem.id : ondItem.hqUrl, (int) exoPlayerPosition, (int) exoPlayerDuration);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    @Override
    public void unMute() {
        super.unMute();
        if (exoPlayer != null) {
            mainThreadHandler.post(() -> {
                if (exoPlayer == null) return;
                // The previous volume is kept and full volume, 1 on ExoPlayer's 0–1 scale, is
                // restored when that value is not negative.
                volume = exoPlayer.getVolume();
                if (volume >= 0) exoPlayer.setVolume(1);
            });
        } else {
            // Without a player nothing is changed and -1 is recorded.
            volume = -1;
        }
    }

    @Override
    public void mute() {
        // Muting sets the volume to 0 on the main looper and keeps the previous value in volume.
        super.mute();
        if (exoPlayer != null) {
            mainThreadHandler.post(() -> {
                if (exoPlayer == null) return;
                // The current volume is read first; the player is then silenced when that value
                // is not negative.
                volume = exoPlayer.getVolume();
                if (volume >= 0) exoPlayer.setVolume(0);
            });
        } else {
            volume = -1;
        }
    }

    //////////////////////// USEFUL METHODS ////////////////////////

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
    }

    @Override
    public void onMetadata(Metadata metadata) {
    }

    public void playerMetadata(String metadata) {
        Log.d(TAG, "EXO playerMetadata (" + metadata + ")");
        // Metadata is kept in metaDataList only while a listener is set, and is sent through
        // sendMetaDataTask only while isPlaying is true.
        if (onDemandServiceListener != null) {
            metaDataList.add(new MetaData(metadata, new Date().getTime()));
            // If play is allowed
            if (isPlayingOnly()) {
                // Stores metadata for next read
                Log.d(TAG, "EXO metadataText: " + metadata);
                // Post on main thread
                handler.post(sendMetaDataTask);
            }
        }
    }

    private boolean isPlayingOnly() {
        return isPlaying();
    }

    /**
     * Both getters read the main player's last error and return null when there is no player or no
     * error.
     */
    public String getPlayerMessageError() {
        return (exoPlayer != null && exoPlayer.getPlayerError() != null) ? exoPlayer.getPlayerError().getMessage() : null;
    }

    public Exception getPlayerError() {
        return (exoPlayer != null) ? exoPlayer.getPlayerError() : null;
    }

    // ////////////////
    // INNER CLASSES //
    // ////////////////
    private class HLSOnDemandEventHandler extends Handler {

        /**
         * Logs each message it receives after the default handling.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, msg.toString());
        }

    }

}
