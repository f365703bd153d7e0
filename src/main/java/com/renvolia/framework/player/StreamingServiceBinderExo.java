/*
 * Drives live audio playback with ExoPlayer for the streaming service. startStreaming picks the
 * low- or high-quality URL on a worker thread and may hand it to a decoration listener.
 * onLiveUrlDecorated then builds an HLS, DASH or progressive media source over an HTTP/1.1 OkHttp
 * client and passes it to the player. The player is created on the main looper and driven through
 * tasks posted there, and the tasks that act on an existing player re-check it for null because
 * clean() can release it in between. Player callbacks turn ExoPlayer states into PlayerState
 * events, retries and buffering timers, and forward ID3, ICY and FLV cue-point metadata through
 * queued tasks. Seek controls rely on window flags and a position cached by
 * primarySeekBarProgressUpdater, so they only act after a timeline or seek update has filled that
 * cache.
 */
package com.renvolia.framework.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.metadata.id3.CommentFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.EventLogger;
import com.renvolia.framework.model.MetaData;
import com.renvolia.framework.player.AudioEvent.AudioType;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * @see StreamingServiceBinder
 **/
public class StreamingServiceBinderExo extends StreamingServiceBinder implements Player.EventListener, MetadataOutput, AnalyticsListener {

    // Log cat
    private static final String TAG = "StreamingServiceBdrExo";

    // Stream interceptor list
    private static ArrayList<Interceptor> streamInterceptors = new ArrayList<>();
    /**
     * Created asynchronously by a task the constructor posts to the main looper, and nulled there
     * by clean(). It is therefore null both briefly after construction and after cleanup, and the
     * methods below that drive it post their work to mainThreadHandler and check it again there.
     */
    private SimpleExoPlayer exoPlayer;
    // Exo player playback state
    private int exoPlayerPlaybackState;
    // Stopping flag
    private boolean stopping = false;
    // Handler for the main thread
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    // Array of Meta Data for delayed sending
    protected ArrayList<Bundle> flvMetaDataList = new ArrayList<>();
    // Flag: Exo player currently streaming
    private boolean exoPlayerPlaying = false;
    // Player position
    private long exoPlayerPosition = 0;
    // Player duration
    private long exoPlayerDuration = 0;
    // Player current window is dynamic?
    private boolean exoPlayerWindowDynamic = false;
    // Player current window is seekable
    private boolean exoPlayerWindowSeekable = false;
    // Player current window is large enough to seek within
    private boolean exoPlayerWindowLargeEnough = false;
    // Player start time millis
    private long exoPlayerStartTimeMs = 0;
    // Flag: Exo player currently paused (streaming)
    private boolean exoPlayerPaused = false;
    // Flag: Media source implementation needs us to seek to start of window on preparing?
    private boolean seekToStartOfWindow = false;
    // Callback for updating the streaming media source
    public static MediaSourceUpdateCallback mediaSourceUpdateCallback;

    // Sends the oldest queued FLV meta data
    protected Runnable sendFlvMetaDataTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "sendFlvMetaDataTask()");
            // Each run takes only the oldest queued bundle, so cue points fire in arrival order.
            // flvCuePointReceiver posts one run per bundle it adds, which keeps runs and bundles
            // paired. A run on an empty list does nothing.
            if (flvMetaDataList != null && flvMetaDataList.size() > 0) {
                Bundle bundle = flvMetaDataList.remove(0);
                if (bundle != null)
                    fireMetadataAudioEvent(bundle);
            }
        }
    };

    // Receives FLV cue points and queues them for delayed sending
    public BroadcastReceiver flvCuePointReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "flvCuePointReceiver()");
            // Extras are queued as they are, even when null; the task skips null bundles. The
            // delay comes from getBufferTime, which returns 0 in this class, so the cue point is
            // sent on the next turn of handler.
            flvMetaDataList.add(intent.getExtras());
            long bufferTime = getBufferTime();
            handler.postDelayed(sendFlvMetaDataTask, bufferTime);
        }
    };

    /**
     * Constructor
     *
     * @param streamingService The service the streamer is attached to
     **/
    public StreamingServiceBinderExo(final StreamingService streamingService) {
        // Only the track selector, renderer factory and bandwidth meter are built on the calling
        // thread. The player is built in a task posted to the main looper, because ExoPlayer binds
        // to the looper of its creating thread and must be used from it. Later posts to the same
        // handler run after this task in FIFO order, so onLiveUrlDecorated finds the player
        // already built.
        super();
        Log.d(TAG, "StreamingServiceBinderExo ()");
        // Track selector
        AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        final DefaultTrackSelector trackSelector = new DefaultTrackSelector(streamingService, adaptiveTrackSelectionFactory);
        // Renderer Factory
        DefaultRenderersFactory rendererFactory = new DefaultRenderersFactory(streamingService);
        // Extension renderers are used when they are present in the build, ordered after the
        // built-in decoders.
        rendererFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        // Bandwidth meter
        final BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(streamingService).build();
        // Initialise ExoPlayer
        mainThreadHandler.post(() -> {
            // Exo player
            exoPlayer = new SimpleExoPlayer.Builder(streamingService, rendererFactory).setTrackSelector(trackSelector).setLoadControl(AimLoadControl.getInstance().getStreamingLoadControl()).setBandwidthMeter(bandwidthMeter).build();
            // Set audio attributes
            exoPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MUSIC).build(), true);
            // Listener's to exoplayer
            exoPlayer.addMetadataOutput(StreamingServiceBinderExo.this);
            // ExoPlayer listener (Used for handling state and error information)
            exoPlayer.addListener(StreamingServiceBinderExo.this);
            // Analytics listener
            exoPlayer.addAnalyticsListener(StreamingServiceBinderExo.this);
            // Used for debugging only
            exoPlayer.addAnalyticsListener(new EventLogger(trackSelector));
        });
    }

    /**
     * Add stream interceptor to OkHTTP
     *
     * @param streamInterceptor Stream interceptor
     **/
    public static void addStreamInterceptor(final Interceptor streamInterceptor) {
        // Interceptors live in a static list shared by every instance and are read only when
        // onLiveUrlDecorated builds its client, so one added after a stream has started takes
        // effect on the next start. Null is ignored, and the same interceptor added twice is kept
        // twice.
        if (streamInterceptor == null)
            return;
        // Add to list
        streamInterceptors.add(streamInterceptor);
    }

    /**
     * The callback is static and shared. It is consulted on the main thread just before
     * setMediaSource and may return a wrapped or different source; setting null makes the built
     * source be used unchanged.
     */
    public static void setMediaSourceUpdateCallback(MediaSourceUpdateCallback newCallback) {
        mediaSourceUpdateCallback = newCallback;
    }

    @Override
    public void setSelectedStream(String mediaURLLowQuality, String mediaURLHighQuality, String mimeTypeLowQuality, String mimeTypeHighQuality, boolean highQuality) {
        Log.d(TAG, "EXO setSelectedStream (" + mediaURLLowQuality + ", " + mediaURLHighQuality + ")");
        super.setSelectedStream(mediaURLLowQuality, mediaURLHighQuality, mimeTypeLowQuality, mimeTypeHighQuality, highQuality);
    }

    @Override
    public synchronized void startStreaming() {
        // Reuses the parseShoutcastMetaData value currently held by the superclass.
        startStreaming(parseShoutcastMetaData);
    }

    @Override
    public synchronized void startStreaming(final boolean parseShoutcastMetaData) {
        super.startStreaming(parseShoutcastMetaData);
        Log.d(TAG, "EXO startStreaming (" + parseShoutcastMetaData + ")");
        // Returns when a streamer thread is still set or the binder has been cleaned, since
        // clean() nulls appContext. The flags below are set before the worker starts, so isPlaying
        // reports true at once.
        if (streamer != null || appContext == null)
            return;
        exoPlayerPlaying = true;
        isPaused = false;
        // Non I/O operation thread
        new Thread(() -> {
            // The worker chooses the low-quality URL only when it exists and highQuality is false;
            // for example, a null low URL with highQuality false still picks the high URL. It
            // stores the matching mime type in the shared field that onLiveUrlDecorated reads
            // later. Non-HLS URLs pass through getStreamingUrl with playlistIdx, while HLS URLs go
            // unchanged. Without a urlDecorationListener the URL goes straight to
            // onLiveUrlDecorated; otherwise the listener receives this binder as the callback
            // target.
            String decoratedMediaUrl;
            // Determine stream
            if (mediaUrlLowQuality != null && !highQuality) {
                // Using Low Quality Stream
                Log.d(TAG, "EXO Selected low quality stream (" + mediaUrlLowQuality + ")");
                mimeType = mimeTypeLowQuality;
                if (Utils.isHLS(mimeType, mediaUrlLowQuality)) decoratedMediaUrl = mediaUrlLowQuality;
                else decoratedMediaUrl = getStreamingUrl(mediaUrlLowQuality, playlistIdx, true);
            } else {
                // Using High Quality Stream
                Log.d(TAG, "EXO Selected high quality stream (" + mediaUrlHighQuality + ")");
                mimeType = mimeTypeHighQuality;
                if (Utils.isHLS(mimeType, mediaUrlHighQuality)) decoratedMediaUrl = mediaUrlHighQuality;
                else decoratedMediaUrl = getStreamingUrl(mediaUrlHighQuality, playlistIdx, true);
            }
            // Log out the stream details
            Log.d(TAG, "EXO mediaURL (" + decoratedMediaUrl + ")");
            Log.d(TAG, "EXO mimeType: " + mimeType);
            // Decorate the URL if a listener is set
            if (urlDecorationListener == null) onLiveUrlDecorated(decoratedMediaUrl);
            else urlDecorationListener.decorateLiveUrl(decoratedMediaUrl, this);
        }).start();
    }

    @Override
    public synchronized void onLiveUrlDecorated(String streamingUrl) {
        Log.d(TAG, "EXO onLiveUrlDecorated (" + streamingUrl + ")");
        // The same guard as startStreaming, repeated because this method can be reached through a
        // decoration listener rather than directly from startStreaming.
        if (streamer != null || appContext == null)
            return;
        // Non I/O operation thread
        new Thread(() -> {
            try {
                // Log out the stream details
                Log.d(TAG, "EXO mediaURL (" + streamingUrl + ")");
                Log.d(TAG, "EXO mimeType: " + mimeType);
                // Media source
                MediaSource mediaSource;
                // Force HTTP 1.1
                final List<Protocol> protocols = new ArrayList<>();
                protocols.add(Protocol.HTTP_1_1);
                // Each start derives a new client from the shared okHttpClient, limited to
                // HTTP/1.1 and extended with every registered stream interceptor. OkHttp's
                // newBuilder leaves the shared client itself as it was.
                final OkHttpClient.Builder okHttpClientBuilder = okHttpClient.newBuilder().protocols(protocols);
                for (Interceptor interceptor : streamInterceptors)
                    okHttpClientBuilder.addInterceptor(interceptor);
                final OkHttpClient okHttpClientBuilt = okHttpClientBuilder.build();
                // The source type is chosen in this order: HLS first, as Utils.isHLS decides from
                // the mime type and URL, then DASH by mime type, and otherwise a progressive
                // source with AimExtractorsFactory. Every data source factory gets the same user
                // agent and headers.
                if (Utils.isHLS(mimeType, streamingUrl)) {
                    Log.d(TAG, "EXO HLS");
                    // OK Http Data Source Factory
                    final OkHttpDataSourceFactory okHttpDataSourceFactory = new OkHttpDataSourceFactory(okHttpClientBuilt, getUserAgent(), headers);
                    Log.d(TAG, "EXO HLS");
                    // With chunkless preparation off, the HLS source loads media chunks to
                    // discover its tracks instead of relying on the playlist alone.
                    mediaSource = new HlsMediaSource.Factory(okHttpDataSourceFactory).setAllowChunklessPreparation(false).createMediaSource(MediaItem.fromUri(streamingUrl));
                    // HLS and DASH sources start at position 0 of their window after prepare,
                    // while progressive ones use the default position. The flag is a field, read
                    // later by the posted main-thread task.
                    seekToStartOfWindow = true;
                } else if (Utils.isDASHMimeType(mimeType)) {
                    mediaSource = new DashMediaSource.Factory(new OkHttpDataSourceFactory(okHttpClientBuilt, getUserAgent(), headers)).createMediaSource(MediaItem.fromUri(streamingUrl));
                    seekToStartOfWindow = true;
                } else {
                    Log.d(TAG, "EXO Other (AAC+, MP3)");
                    final OkHttpDataSourceFactory okHttpDataSourceFactory = new OkHttpDataSourceFactory(okHttpClientBuilt, getUserAgent(), headers);
                    // Extractor Factory
                    AimExtractorsFactory extractorsFactory = new AimExtractorsFactory();
                    mediaSource = new ProgressiveMediaSource.Factory(okHttpDataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(streamingUrl));
                    seekToStartOfWindow = false;
                }
                Log.d(TAG, "EXO preRollUrl: " + preRollUrl);
                // When a pre-roll URL is set, startPreRoll runs first. If stopStreamDuringPreRoll
                // is true the worker returns here, so the built source is dropped and the player
                // is not prepared. The notification, BUFFERING event, receiver registration and
                // lock after the thread still run.
                if (preRollUrl != null) {
                    Log.d(TAG, "EXO startPreRoll()");
                    // Start Pre Roll
                    startPreRoll();
                    Log.d(TAG, "EXO stopStreamDuringPreRoll: " + stopStreamDuringPreRoll);
                    if (stopStreamDuringPreRoll) {
                        return;
                    }
                }
                // Ensure we only pass the media source via a custom adapter if created
                MediaSource finalMediaSource = mediaSource;
                // All player work happens in one main-thread task so that attaching the load
                // listener, setting the source, preparing and seeking stay in this order; the seek
                // after prepare applies to the new source.
                mainThreadHandler.post(() -> {
                    if (exoPlayer == null)
                        return;
                    // Logging and listening ability
                    finalMediaSource.addEventListener(mainThreadHandler, mediaSourceEventListener);
                    exoPlayer.addListener(StreamingServiceBinderExo.this);
                    // Set to play when ready
                    exoPlayer.setPlayWhenReady(true);
                    // The callback receives the built source and the player and returns the source
                    // that is actually set.
                    if (mediaSourceUpdateCallback != null)
                        exoPlayer.setMediaSource(mediaSourceUpdateCallback.updateStreamingMediaSource(finalMediaSource, exoPlayer));
                    else
                        exoPlayer.setMediaSource(finalMediaSource);
                    exoPlayer.prepare();
                    Log.d(TAG, "EXO seekToStartOfWindow: " + seekToStartOfWindow);
                    if (seekToStartOfWindow)
                        exoPlayer.seekTo(0);
                    else
                        exoPlayer.seekToDefaultPosition();
                    exoPlayerPaused = false;
                });
            } catch (Exception ex) {
                // Only failures while building the client or source, or during pre-roll, reach
                // this handler; errors inside the posted task do not. A retry is requested and
                // stopping is cleared so that isPlaying reports the playback flag again.
                Log.e(TAG, "Exception: " + ex.getMessage());
                ex.printStackTrace();
                // Retry stream on error
                retryOnError();
                // Reset Flag
                stopping = false;
            }
        }).start();
        // NOTIFICATION_ID is the same id that clean() cancels.
        if (notify != null)
            notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(com.renvolia.framework.R.string.notification_connecting), notificationLine1, notificationLine2, isPlaying(), false);
        // Set Player state
        if (streamingServiceListener != null) streamingServiceListener.setState(PlayerState.BUFFERING);
        // These steps run on the calling thread right after the worker starts, before any source
        // exists. Listeners therefore see BUFFERING at once, and the notification shows the
        // connecting text.
        fireAudioEvent(PlayerState.BUFFERING);
        // Register for FLV metadata events
        IntentFilter intentFilter = new IntentFilter("com.renvolia.framework.player.extractor.flv");
        // FLV cue-point broadcasts arrive through the local broadcast manager under this action
        // and are queued by flvCuePointReceiver; stopStreaming unregisters it.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(flvCuePointReceiver, intentFilter);
        // Lock the audio stream
        lock(true);
    }

    @Override
    public void stopStreaming() {
        Log.d(TAG, "EXO stopStreaming ()");
        // Tear-down runs in this order: stop cue-point delivery, drop queued metadata and its
        // pending send so nothing fires after the stop, clear the playing flags, then stop the
        // player on the main thread. Setting stopping to true makes isPlaying return false until
        // the next player state change or error clears it.
        super.stopStreaming();
        // Stop listening to FLV meta data
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(flvCuePointReceiver);
        // Clear pending meta data
        metaDataList.clear();
        handler.removeCallbacks(sendMetaDataTask);
        isPaused = false;
        exoPlayerPlaying = false;
        // Interrupts and forgets any streamer thread so that the guard in the next startStreaming
        // passes.
        if (streamer != null) {
            streamer.interrupt();
            streamer = null;
        }
        try {
            // Player is null?
            if (exoPlayer != null)
                mainThreadHandler.post(() -> {
                    // Checked again because clean() may have released and nulled the player in a
                    // task queued before this one.
                    if (exoPlayer == null)
                        return;
                    // Stop playback
                    exoPlayer.stop();
                    // Update Lock Screen
                    remoteControlUpdated = true;
                    refreshRemoteControls();
                    // Hide the notification
                    if (!useNewNotificationBehaviour)
                        hideNotification();
                });
        } catch (Exception ignored) {
        }
        // Update flag
        stopping = true;
        // Set player state
        if (streamingServiceListener != null)
            streamingServiceListener.setState(PlayerState.STOPPED);
        // Listeners receive STOPPED immediately, before the posted player stop has run.
        fireAudioEvent(PlayerState.STOPPED);
        // Set the un-restart restartOnGainedAudioFocus flag to false
        restartOnGainedAudioFocus = false;
        // Unlock the audio stream
        lock(false);
    }

    @Override
    public boolean isPlaying() {
        // Reports false while a stop is in progress, even if exoPlayerPlaying is still true.
        // stopping is cleared by the next onPlayerStateChanged, by onPlayerError, or by a failure
        // while building the source.
        if (stopping)
            return false;
        return exoPlayerPlaying;
    }

    @Override
    public boolean isPlayingOnly() {
        // Answers exactly as isPlaying does; playerMetadata uses it to decide whether to schedule
        // a send.
        return isPlaying();
    }

    @Override
    public void clean() {
        // Leaves the binder unusable: the notification is cancelled, the service stopped, and the
        // context and audio manager dropped, which makes the start guards return early. The player
        // is then stopped and released on the main thread. The stop happens only if isPlaying is
        // true when that task runs.
        Log.d(TAG, "clean ()");
        // Cancel the notification
        if (notify != null) notify.cancel(NOTIFICATION_ID);
        notify = null;
        if (streamingService != null) streamingService.stopSelf();
        notificationLargeImage = null;
        audioManager = null;
        appContext = null;
        // Player is not null?
        if (exoPlayer != null) {
            mainThreadHandler.post(() -> {
                if (exoPlayer == null) return;
                // If player is playing...
                if (isPlaying()) exoPlayer.stop();
                // Release player
                exoPlayer.release();
                exoPlayer = null;
            });
        }
        // Cancel the buffering timer
        cancelBufferingTimer();
        // Unlock the audio stream
        lock(false);
    }

    // EVENTS

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Log.d("HLS", "EXO onTimelineChanged ()");
        // Empty timelines are ignored because they have no window to read. The rest is posted so
        // that the window lookup happens on the player thread.
        if (exoPlayer == null || timeline.isEmpty()) {
            return;
        }
        mainThreadHandler.post(() -> {
            if (exoPlayer == null)
                return;
            final Timeline.Window currentWindow = new Timeline.Window();
            // Reads the window from the timeline passed to this callback, using the player's
            // window index at the time the task runs, then refreshes the cached position and seek
            // flags.
            timeline.getWindow(exoPlayer.getCurrentWindowIndex(), currentWindow);
            primarySeekBarProgressUpdater(currentWindow);
        });
    }

    @Override
    public void onMetadata(final Metadata metadata) {
        // Each entry is turned into one line of text and passed to playerMetadata. Entries of any
        // type other than the four handled here are skipped.
        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof TextInformationFrame) {
                final TextInformationFrame textInformationFrame = (TextInformationFrame) entry;
                if (textInformationFrame != null) {
                    // The text holds the frame id and value; for example, id TIT2 with value Song
                    // gives id:TIT2,value:Song.
                    final String metadataText = "id:" + textInformationFrame.id + ",value:" + textInformationFrame.value;
                    // Logging
                    Log.d("MET", "entry: " + textInformationFrame.toString());
                    Log.d("MET", "playerMetadata(" + metadataText + ")");
                    // Fire metadata
                    playerMetadata(metadataText);
                }
            } else if (entry instanceof CommentFrame) {
                final CommentFrame commentFrame = (CommentFrame) entry;
                if (commentFrame != null) {
                    // Comment frames use the same shape, with the comment text as the value.
                    final String metadataText = "id:" + commentFrame.id + ",value:" + commentFrame.text;
                    // Logging
                    Log.d("MET", "entry: " + commentFrame.toString());
                    Log.d("MET", "playerMetadata(" + metadataText + ")");
                    // Fire metadata
                    playerMetadata(metadataText);
                }
            } else if (entry instanceof UrlLinkFrame) {
                final UrlLinkFrame urlLinkFrame = (UrlLinkFrame) entry;
                if (urlLinkFrame != null) {
                    // URL link frames add the link; for example, description Home and url u give
                    // id:WXXX,value:Home,url:u.
                    final String metadataText = "id:" + urlLinkFrame.id + ",value:" + urlLinkFrame.description + ",url:" + urlLinkFrame.url;
                    // Logging
                    Log.d("MET", "entry: " + urlLinkFrame.toString());
                    Log.d("MET", "playerMetadata(" + metadataText + ")");
                    // Fire metadata
                    playerMetadata(metadataText);
                }
            } else if (entry instanceof IcyInfo) {
                // Log
                Log.d("MET", "IcyInfo");
                // Metadata
                String metadataText = Arrays.toString(((IcyInfo) entry).rawMetadata);
                // The byte-list text from Arrays.toString is kept only if decoding throws, which
                // happens when the raw bytes are null; in that case Arrays.toString has already
                // produced "null". US-ASCII decoding replaces unmappable bytes instead of failing.
                try {
                    metadataText = new String(((IcyInfo) entry).rawMetadata, StandardCharsets.US_ASCII);
                    Log.d("MET", "rawMetadata: " + metadataText);
                } catch (Exception ex) {
                    Log.e("MET", "Exception: " + ex.getMessage());
                }
                // Fire metadata
                playerMetadata(metadataText);
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d(TAG, "EXO onLoadingChanged (" + isLoading + ")");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d(TAG, "EXO onPlaybackParametersChanged (" + playbackParameters.toString() + ")");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Runs on every state transition. stopping is cleared first, so a stop in progress counts
        // as finished once the player reports any new state. The raw state is stored before it is
        // mapped to PlayerState events, and after the switch the buffering timer is started only
        // for BUFFERING and cancelled for every other state.
        Log.d(TAG, "BUFFER onPlayerStateChanged (" + playWhenReady + ", " + playbackState + ")");
        // Reset flag - It could have got missed!
        stopping = false;
        // Store the playback state
        exoPlayerPlaybackState = playbackState;
        switch (playbackState) {
            // A live stream that ends is handled as a failure: listeners see STOPPED, the playing
            // flag drops and a retry is requested through retryOnError.
            case Player.STATE_ENDED:
                Log.d(TAG, "EXO STATE_ENDED");
                // Set Player state
                if (streamingServiceListener != null)
                    streamingServiceListener.setState(PlayerState.STOPPED);
                fireAudioEvent(PlayerState.STOPPED);
                // Update Lock Screen
                remoteControlUpdated = true;
                refreshRemoteControls();
                // Reset playing flag
                exoPlayerPlaying = false;
                // Retry on error
                retryOnError();
                break;
            // IDLE follows stop() or a playback error. Only the flag is cleared here, since
            // stopStreaming and onPlayerError issue their own events.
            case Player.STATE_IDLE:
                Log.d(TAG, "EXO STATE_IDLE");
                // Reset playing flag
                exoPlayerPlaying = false;
                break;
            // bufferStartTime marks when this buffering period began. exoPlayerPlaying stays true
            // during buffering, so isPlaying reports a loading stream as playing.
            case Player.STATE_BUFFERING:
                Log.d(TAG, "EXO STATE_BUFFERING");
                // Reset buffer start time
                bufferStartTime = System.currentTimeMillis();
                // Set player state
                if (streamingServiceListener != null)
                    streamingServiceListener.setState(PlayerState.BUFFERING);
                fireAudioEvent(PlayerState.BUFFERING);
                // Update Lock Screen
                remoteControlUpdated = true;
                refreshRemoteControls();
                // Set playing flag
                exoPlayerPlaying = true;
                break;
            case Player.STATE_READY:
                Log.d(TAG, "EXO STATE_READY");
                // While paused, READY sends nothing, but the code after the switch still cancels
                // the buffering timer and refreshes the notification.
                if (isPaused)
                    break;
                onError = false;
                // Reaching READY clears the error flag and retry count and calls sendAllMetaData.
                // Metadata that playerMetadata queued while isPlayingOnly was false has no send
                // scheduled of its own.
                sendAllMetaData();
                retryCount = 0;
                // Set Player state
                if (streamingServiceListener != null)
                    streamingServiceListener.setState(PlayerState.PLAYING);
                fireAudioEvent(PlayerState.PLAYING);
                try {
                    // Update Lock Screen
                    remoteControlUpdated = true;
                    refreshRemoteControls();
                } catch (Exception ignored) {
                }
                // Set playing flag
                exoPlayerPlaying = true;
                break;
            default:
                break;
        }
        // Set and cancel timer if state reached
        if (playbackState == Player.STATE_BUFFERING)
            startBufferingTimer();
        else
            cancelBufferingTimer();
        // UPDATE NOTIFICATION
        refreshRemoteControls();
    }

    @Override
    public void onPlayerError(final ExoPlaybackException error) {
        Log.e(TAG, "EXO onPlayerError ()");
        // Error output to Log
        Log.e(TAG, "EXO ExoPlaybackException: " + error.getMessage());
        // Falling behind the live window is logged like any other error and goes through the same
        // retry path below.
        if (error.getCause() instanceof BehindLiveWindowException) {
            Log.e(TAG, "EXO " + "BehindLiveWindowException");
        }
        error.printStackTrace();
        // Errors that arrive while paused are not retried, and in that case stopping is left
        // unchanged.
        Log.e(TAG, "EXO isPaused: " + isPaused);
        // If not paused
        if (isPaused)
            return;
        // Retry stream on error
        retryOnError();
        // Reset Flag
        stopping = false;
    }

    // METHODS

    /**
     * This is called from the onMetaData method
     *
     * @param metaData The meta data flagged from the audio stream
     **/
    public void playerMetadata(final String metaData) {
        // Metadata is timestamped and queued only when a listener exists. During playback, each
        // call posts its own run of sendMetaDataTask after getBufferTime, so three entries give
        // three posts.
        Log.d(TAG, "EXO playerMetadata (" + metaData + ")");
        // No listener to push audio event
        if (streamingServiceListener == null)
            return;
        // Add to the meta data list
        metaDataList.add(new MetaData(metaData, new Date().getTime()));
        // If the audio stream is fully buffered
        if (isPlayingOnly()) {
            // Meta data received, wait till buffer time has elapsed
            Log.d(TAG, "EXO metadataText: " + metaData + " (sending in " + (getBufferTime() / 1000) + "secs)");
            // Event only fire once buffer time has elapsed
            handler.postDelayed(sendMetaDataTask, getBufferTime());
        }
    }

    @Override
    public void unMute() {
        super.unMute();
        // Volume is set on the main thread after the superclass call: 1 (full) here and 0 (silent)
        // in mute.
        if (exoPlayer != null)
            mainThreadHandler.post(() -> {
                if (exoPlayer == null) {
                    return;
                }
                exoPlayer.setVolume(1);
            });
    }

    @Override
    public void mute() {
        super.mute();
        if (exoPlayer != null)
            mainThreadHandler.post(() -> {
                if (exoPlayer == null) {
                    return;
                }
                exoPlayer.setVolume(0);
            });
    }

    // TRANSPORT METHODS
    @Override
    public void rewind() {
        if (exoPlayer != null) {
            // Rewinding is only allowed in dynamic, seekable windows. Both flags come from the
            // last progress update, so this does nothing until one has run.
            if (isDynamic() && isSeekable())
                mainThreadHandler.post(() -> {
                    if (exoPlayer == null) {
                        return;
                    }
                    Timeline currentTimeline = exoPlayer.getCurrentTimeline();
                    Timeline.Window window = new Timeline.Window();
                    currentTimeline.getWindow(exoPlayer.getCurrentWindowIndex(), window);
                    // Steps back 10 s from the cached position rather than the live one and clamps
                    // at the window start: 25,000 ms gives 15,000, and 4,000 gives 0.
                    long seekTo = Math.max((getPosition() - (1000 * 10)), 0);
                    exoPlayer.seekTo(seekTo);
                    primarySeekBarProgressUpdater(window);
                });
        }
    }

    @Override
    public void forward() {
        if (exoPlayer != null) {
            if (isDynamic() && isSeekable())
                mainThreadHandler.post(() -> {
                    if (exoPlayer == null) {
                        return;
                    }
                    Timeline currentTimeline = exoPlayer.getCurrentTimeline();
                    Timeline.Window window = new Timeline.Window();
                    currentTimeline.getWindow(exoPlayer.getCurrentWindowIndex(), window);
                    // Steps forward 40 s but never past the window's default position, which is
                    // the live edge of a live window. At 100,000 ms with a default of 120,000 the
                    // target is 120,000; at 50,000 it is 90,000.
                    long seekTo = Math.min(((1000 * 40) + getPosition()), window.getDefaultPositionMs());
                    exoPlayer.seekTo(seekTo);
                    primarySeekBarProgressUpdater(window);
                });
        }
    }

    @Override
    public void forwardToLive() {
        if (exoPlayer != null) {
            if (isDynamic() && isSeekable())
                mainThreadHandler.post(() -> {
                    if (exoPlayer == null) {
                        return;
                    }
                    Timeline currentTimeline = exoPlayer.getCurrentTimeline();
                    Timeline.Window window = new Timeline.Window();
                    currentTimeline.getWindow(exoPlayer.getCurrentWindowIndex(), window);
                    // Jumps to the window's default position, then refreshes the cached values and
                    // sends a PROGRESS event.
                    exoPlayer.seekTo(window.getDefaultPositionMs());
                    primarySeekBarProgressUpdater(window);
                });
        }
    }

    @Override
    public long getPosition() {
        // Returns the value cached by primarySeekBarProgressUpdater rather than a live read, so it
        // can be called off the main thread. Like getDuration, it stays 0 until the first update.
        return exoPlayerPosition;
    }

    @Override
    public long getDuration() {
        return exoPlayerDuration;
    }

    private void primarySeekBarProgressUpdater(Timeline.Window currentWindow) {
        try {
            // Refreshes the cached position, duration, start time and window flags, then fires a
            // PROGRESS event. It does nothing unless isPlaying is true, so the cache stays frozen
            // while stopped. Any exception is logged and the event is skipped.
            if (isPlaying() && exoPlayer != null) {
                exoPlayerPosition = exoPlayer.getCurrentPosition();
                exoPlayerDuration = exoPlayer.getDuration();
                // A window counts as large enough when it is longer than 600,000 ms (10 minutes).
                // Seeking is enabled only if the player also reports the window as seekable, so a
                // seekable 5-minute window stays non-seekable here.
                exoPlayerWindowLargeEnough = (currentWindow != null && currentWindow.getDurationMs() > 600000);
                exoPlayerWindowDynamic = exoPlayer.isCurrentWindowDynamic();
                exoPlayerWindowSeekable = exoPlayer.isCurrentWindowSeekable() && exoPlayerWindowLargeEnough;
                exoPlayerStartTimeMs = currentWindow.windowStartTimeMs;
                exoPlayerPaused = !exoPlayer.getPlayWhenReady();
                long streamDuration = exoPlayer.getDuration();
                // Gives the percentage of the duration just cached; for example, 30,000 ms of
                // 120,000 ms gives 25.
                int progressPercent = Math.round(((float) exoPlayer.getCurrentPosition() / (float) getDuration()) * 100f);
                int bufferPercent = exoPlayer.getBufferedPercentage();
                Bundle bundle = new Bundle();
                bundle.putInt("bufferedPercent", bufferPercent);
                bundle.putInt("progressPercent", progressPercent);
                // defaultPosUs is in microseconds, while the other times in the bundle are in
                // milliseconds.
                bundle.putLong("startTimeUTC", currentWindow != null ? currentWindow.presentationStartTimeMs : -1);
                bundle.putInt("progressMs", (int) exoPlayer.getCurrentPosition());
                bundle.putLong("durationMs", streamDuration);
                bundle.putLong("defaultPosUs", currentWindow.defaultPositionUs);
                fireAudioEvent(PlayerState.PROGRESS, bundle);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
        }
    }

    /**
     * isDynamic, isSeekable and isCurrentWindowLargeEnough only read the flags cached by
     * primarySeekBarProgressUpdater.
     */
    private boolean isDynamic() {
        return exoPlayerWindowDynamic;
    }

    private boolean isSeekable() {
        return exoPlayerWindowSeekable;
    }

    private boolean isCurrentWindowLargeEnough() {
        return exoPlayerWindowLargeEnough;
    }

    @Override
    public long getStartTime() {
        return exoPlayerStartTimeMs;
    }

    @Override
    public void seekTo(int positionMs) {
        // Ignored unless the cached flags allow seeking and the player exists. The seek and the
        // progress refresh run together on the main thread, so the PROGRESS event reflects the new
        // position.
        if (!isSeekable() || !isDynamic() || exoPlayer == null)
            return;
        try {
            mainThreadHandler.post(() -> {
                if (exoPlayer == null) {
                    return;
                } else {
                    exoPlayer.seekTo(positionMs);
                    Timeline currentTimeline = exoPlayer.getCurrentTimeline();
                    Timeline.Window window = new Timeline.Window();
                    currentTimeline.getWindow(exoPlayer.getCurrentWindowIndex(), window);
                    primarySeekBarProgressUpdater(window);
                }
            });
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    public boolean isStreamingPaused() {
        return exoPlayerPaused;
    }

    @Override
    public void pauseResumeStreaming() {
        Log.d("HLS", "pauseResumeStreaming()");
        super.pauseResumeStreaming();
        // Does nothing before the player exists. The choice between pausing and stopping is made
        // on the main thread, after the superclass call.
        if (exoPlayer != null)
            mainThreadHandler.post(() -> {
                if (exoPlayer == null) {
                    return;
                }
                // A window that is not dynamic is not paused here; it is stopped instead.
                if (!isDynamic()) {
                    stopStreaming();
                }
                // Start stream / pause
                else {
                    Log.d("HLS", "isPaused" + isPaused);
                    // isPaused flips on each call. Pausing gives up audio focus and sets
                    // playWhenReady to false; resuming asks for focus again and sets it to true.
                    // exoPlayerPaused mirrors the result for isStreamingPaused.
                    if (!isPaused) {
                        isPaused = true;
                        // Remove audio focus
                        giveUpAudioFocus();
                        exoPlayer.setPlayWhenReady(false);
                        exoPlayerPaused = true;
                        // Set Player state
                        if (streamingServiceListener != null)
                            streamingServiceListener.setState(PlayerState.PAUSED);
                        fireAudioEvent(PlayerState.PAUSED);
                    } else {
                        isPaused = false;
                        // Get audio focus
                        tryToGetAudioFocus();
                        exoPlayer.setPlayWhenReady(true);
                        exoPlayerPaused = false;
                        // Set Player state
                        if (streamingServiceListener != null)
                            streamingServiceListener.setState(PlayerState.PLAYING);
                        fireAudioEvent(PlayerState.PLAYING);
                    }
                    // UPDATE NOTIFICATION
                    refreshRemoteControls();
                }
            });
    }

    @Override
    protected AudioType getCurrentAudioType() {
        // LIVE_SEEKABLE needs both cached flags, so a dynamic window shorter than 10 minutes
        // reports LIVE.
        return isDynamic() && isSeekable() ? AudioType.LIVE_SEEKABLE : AudioType.LIVE;
    }

    public String getPlayerMessageError() {
        // Returns null when there is no player, no error, or an error without a message.
        if (exoPlayer != null && exoPlayer.getPlayerError() != null && exoPlayer.getPlayerError().getMessage() != null)
            return exoPlayer.getPlayerError().getMessage();
        return null;
    }

    public Exception getPlayerError() {
        return (exoPlayer != null ? exoPlayer.getPlayerError() : null);
    }

    @Override
    public long getBufferTime() {
        // A buffer time of 0 means the FLV and metadata sends scheduled with it run on the next
        // turn of handler instead of after a delay.
        return 0;
    }

    public void initBuffer(int setMinBufferAudio, int setMaxBufferAudio,
                           long setBufferForPlaybackAudio,
                           long setBufferForPlaybackAfterRebufferAudio) {
    }

    /**
     * Attached to each new source on the main handler; only completed loads are reported.
     */
    private MediaSourceEventListener mediaSourceEventListener = new MediaSourceEventListener() {
        @Override
        public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        }

        @Override
        public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            try {
                // Transfer data
                Map<String, List<String>> headersResponse = new HashMap<>();
                // Response headers are copied into a HashMap so the Bundle holds a serializable
                // map. The uri and headers reach listeners as a LOAD_COMPLETED event for each
                // finished load, such as each HLS playlist or segment fetch.
                headersResponse.putAll(loadEventInfo.responseHeaders); // Transfer all
                // Create bundle for firing to application
                Bundle bundle = new Bundle();
                bundle.putSerializable("uri", loadEventInfo.uri.toString());
                bundle.putSerializable("headers", (HashMap) headersResponse);
                fireAudioEvent(PlayerState.LOAD_COMPLETED, bundle);
            } catch (Exception ex) {
                // Errors while forwarding the response details are ignored
            }
        }
    };

    /**
     * Handler for receiving HLS Messages
     **/
    public class HLSEventHandler extends Handler {
        /**
         * Only logs incoming messages; it runs on the looper of the thread that creates it.
         */
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, msg.toString());
        }
    }
}
