/*
 * Base binder for a streaming audio service. It holds what to play (high- and low-quality URLs,
 * mime types, bit rates, HTTP headers, playlist index) and runs pre-roll ads through a
 * MediaPlayer. It retries failed streams on a timer and reports state to AudioEventListeners, an
 * optional StreamingServiceListener, the notification and the lock-screen or media-session
 * controls. onCreate must run with the owning Service before most other calls, because it sets
 * appContext, both power locks, the notification builder and the bitmap cache; onDestroy drops the
 * call-state listener. The Handler created with the binder runs the metadata, restart, sleep and
 * alarm tasks on the looper of the constructing thread. isPlaying is derived from playMode, and
 * notifications, remote controls and metadata delivery all read it.
 */
package com.renvolia.framework.player;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.MetaData;
import com.renvolia.framework.model.PlayList;
import com.renvolia.framework.model.PlayListEntry;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.AudioEvent.AudioType;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.BitmapCacheManager;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.Utils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

/**
 * Implementing MusicFocusable routes audio-focus changes into onGainedAudioFocus and
 * onLostAudioFocus. Several transport methods, and both UrlDecoratedListener callbacks, have empty
 * bodies in this class.
 */
@SuppressWarnings("deprecation")
public class StreamingServiceBinder extends android.os.Binder implements MusicFocusable, UrlDecoratedListener {


    //region PlayMode internal class
    enum PlayMode {

        /**
         * isPlaying treats every value except IDLE as playing, including BUFFERING and ERROR.
         */
        IDLE, BUFFERING, PLAYING, ERROR;

    }
    //endregion


    //region PauseReason internal class
    enum PauseReason {

        /**
         * Held in mPauseReason, which starts as UserRequest.
         */
        UserRequest, // paused by user request
        FocusLoss, // paused because of audio focus loss

    }
    //endregion

//region AudioFocus internal class

    enum AudioFocus {

        /**
         * onLostAudioFocus picks NoFocusCanDuck or NoFocusNoDuck from its canDuck flag;
         * onGainedAudioFocus sets Focused.
         */
        NoFocusNoDuck, // we don't have audio focus, and can't duck
        NoFocusCanDuck, // we don't have focus, but can play at a low volume ("ducking")
        Focused // we have full audio focus

    }
//endregion

    //region NoisyAudioStreamReceiver class
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {

        /**
         * Registered by refreshRemoteControls and unregistered by stopStreaming, so it only hears
         * the noisy broadcast between those calls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system sends ACTION_AUDIO_BECOMING_NOISY when output is about to move to the
            // loudspeaker, such as when headphones are unplugged; the stream is stopped rather
            // than left to play aloud.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
                stopStreaming();
        }
    }
    //endregion

    //region Constants
    public static final String WAKE_LOCK_NAME = "AimWakeLock";
    /**
     * Tags passed to WifiManager and PowerManager when onCreate creates the locks.
     */
    public static final String WIFI_LOCK_NAME = "AimWifiLock";
    /**
     * Every show, update and cancel uses this one id, so each call replaces the same notification
     * instead of adding another.
     */
    public static final int NOTIFICATION_ID = 12345678;

    /**
     * 8192 * 4 = 32768 bytes.
     */
    protected static final int READ_BUFFER_SIZE = 8192 * 4;
    /**
     * 15 * 1000 = 15000 ms; this is the starting value of rewindSeekDuration.
     */
    private static final int DEFAULT_REWIND_SEEK_DURATION = 15 * 1000;
    /**
     * 180 * 1000 = 180000; this is the starting value of bufferSize, which setBufferSize replaces.
     */
    protected static final int DEFAULT_BUFFER_SIZE = 180 * 1000; // 180kb
    /**
     * Lower bound for the stall timeout, in milliseconds.
     */
    protected static final int MINIMUM_BUFFERING_TIMEOUT_MS = 5000; // 5s
    /**
     * Starting value of bufferingTimeoutMs; bufferTimeoutTask resets the timeout to this value
     * when a stall ends in a retry.
     */
    protected static final int DEFAULT_BUFFERING_TIMEOUT_MS = 15000; // 15s
    /**
     * The default maximum number of times to retry a stream before first informing
     * the activity that an error has occurred.
     */
    protected static final int DEFAULT_MAX_RETRY = -1;
    /**
     * The default time to continue retrying a stream before stopping and informing the activity.
     */
    protected static final int DEFAULT_RETRY_TIMEOUT = 90 * 1000;
    /**
     * The interval between retries.
     */
    protected static final int DEFAULT_RETRY_INTERVAL = 2000;
    /**
     * Timeout for reading when streaming.
     * <p/>
     * 0 = infinite timeout
     */
    protected static final int DEFAULT_READ_TIMEOUT = 0;

    /**
     * Glide resizes downloaded notification and remote-control images to 72 x 72 pixels.
     */
    protected static final int NOTIFICATION_IMAGE_SIZE = 72;
    //endregion

    //region OkHttpClient
    protected final static OkHttpClient okHttpClient = new OkHttpClient();
    //endregion

    //region Player flags
    public static boolean useNewNotificationBehaviour = false;
    /**
     * Static, so it is shared by every binder instance; when false, refreshRemoteControls stops
     * pushing metadata but still updates the notification.
     */
    public static boolean remoteControlRefreshEnabled = true;
    /**
     * When false, focus loss neither stops nor ducks the stream, and focus gain does not restart
     * it.
     */
    public static boolean focusHandlingEnabled = true;
    /**
     * Both locks are static and created in onCreate; lock() dereferences them, so it needs
     * onCreate to have run first.
     */
    protected static PowerManager.WakeLock wakeLock = null;
    protected static WifiManager.WifiLock wifiLock = null;
    //endregion

    protected PhoneStateListener phoneStateListener;
    protected TelephonyManager telephonyManager;
    protected AudioManager audioManager = null;
    /**
     * Shared between call handling and focus ducking; onLostAudioFocus does nothing to playback
     * while it is true, and onGainedAudioFocus clears it.
     */
    protected boolean muted = false;
    protected String mediaUrlHighQuality = ""; // should never be null!
    /**
     * When null, retryOnError always picks the high-quality URL and mime type.
     */
    protected String mediaUrlLowQuality = null;
    /**
     * Chooses which URL and mime type getMediaUrl and getMimeType return.
     */
    protected boolean highQuality = true;
    protected boolean highQualityOnMobileData = false;
    protected String currentStationName = "";
    /**
     * Turned into raw header lines by getHttpHeaders.
     */
    protected Map<String, String> headers;
    /**
     * A null or empty value makes getUserAgent fall back to the system http.agent property.
     */
    protected String userAgent = null;
    protected String mimeTypeHighQuality = null;
    protected String mimeTypeLowQuality = null;
    /**
     * Set by retryOnError to the mime type of the quality it chose.
     */
    protected String mimeType = null;
    /**
     * Defaults of 128000 and 32000, replaced together by setBitRate.
     */
    protected int bitRateHighQuality = 128 * 1000;
    protected int bitRateLowQuality = 32 * 1000;
    protected int bufferSize = DEFAULT_BUFFER_SIZE;
    protected long totalBytesDownloaded = 0;
    protected int totalBytesRead = 0;
    protected long bufferStartTime = 0;
    /**
     * parseMetaData adds this to a fixed 14000 ms when it schedules delivery of a track title.
     */
    protected long bufferTime = 0;
    protected int icyMetaInt = 8192;
    protected long fileLength = 0;
    protected boolean restart = false;
    protected boolean onError = false;
    /**
     * The only input to isPlaying, which most notification and remote-control updates read.
     */
    protected PlayMode playMode = PlayMode.IDLE;
    // only suppresses the "failed" notification shown when retrying gives up
    protected boolean minimalNotifications = false;
    /**
     * May be null; most call sites check it before use.
     */
    protected StreamingServiceListener streamingServiceListener = null;
    /**
     * Parsed lazily by getStreamingUrl; both setSelectedStream overloads clear it and reset
     * playlistIdx to 0, so the next lookup parses again.
     */
    protected PlayList playlist = null;
    protected int playlistIdx = 0;
    /**
     * Appended as-is to each playlist entry's file name by getStreamingUrl.
     */
    protected String streamParams = null;
    /**
     * Bound to the looper of the thread that builds the binder; every delayed task in this class
     * is posted here.
     */
    protected Handler handler = new Handler();
    //region RemoteControls / Notification vars
    protected RemoteControlClientCompat mRemoteControlClientCompat;
    /**
     * Set by initRemoteControl; used as the target of the media-button intent and for registering
     * the button receiver.
     */
    protected ComponentName mMediaButtonReceiverComponent;
    /**
     * Artwork sent to the lock screen or media session; the updateRemoteControl overloads replace
     * it.
     */
    protected Bitmap mDummyAlbumArt;

    public boolean parseShoutcastMetaData = true; // parsing metadata is CPU intensive!  don't do it if you don't have to!

    /**
     * setMaxRetryCount and setRetryTimeout each set the other limit to -1, so only one limit is
     * active; retryOnError checks retryTimeout first.
     */
    protected int maxRetryCount = DEFAULT_MAX_RETRY;
    protected int retryCount = 0;
    protected int retryTimeout = DEFAULT_RETRY_TIMEOUT;
    /**
     * Set on the first attempt of a retry series, when retryCount is 0, and measured against
     * retryTimeout.
     */
    protected long retryStartTimeMs; // the time at which retrying started

    /**
     * When false, artwork is left out of both the legacy remote-control client and the
     * media-session metadata.
     */
    private boolean applyImageToRemoteControl = true;

    // used to check if a stream has stalled
    protected Timer bufferingTimer = null;
    /**
     * Delay before bufferTimeoutTask treats the stream as stalled.
     */
    protected int bufferingTimeoutMs = DEFAULT_BUFFERING_TIMEOUT_MS;

    /**
     * Passed with every notification update.
     */
    protected boolean isPaused;
    protected boolean streaming = false;
    protected volatile Thread streamer = null;
    public boolean enableRecording = true;
    protected boolean recording = false;
    protected FileOutputStream recordingFileStream;
    /**
     * Both values are set together by setMetadataOffset.
     */
    protected int aacDecoderMetadataDelay = 0;
    protected int ffmpegDecoderMetadataDelay = 0;
    protected String preRollUrl = null;
    /**
     * Set while a pre-roll ad is running; bufferTimeoutTask keeps waiting instead of retrying
     * while it is true.
     */
    protected boolean preRollPlaying = false;
    /**
     * Holds the pre-roll player; the callbacks compare against this field to ignore events from a
     * player that has been replaced.
     */
    protected MediaPlayer mediaPlayer;
    /**
     * notificationLine1 to notificationLine3 and these images are the notification's current
     * content; each updateNotification overload overwrites part of it and resends all of it.
     */
    protected int notificationSmallImageId = R.drawable.status;
    protected Bitmap notificationLargeImage = null;
    protected String notificationLine1 = null;
    protected String notificationLine2 = null;
    protected String notificationLine3 = null;
    protected String notificationLargeImageUrl = null;

    public UrlDecorationListener urlDecorationListener = null;

    protected Service streamingService;
    protected Context appContext;
    private BitmapCacheManager bitmapCacheManager;

    /**
     * Set by a focus loss without ducking; onGainedAudioFocus restarts the stream only while it is
     * true, then clears it.
     */
    public boolean restartOnGainedAudioFocus = false;
    // do we have audio focus?
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    // if in focus loss, what is the reason?
    PauseReason mPauseReason = PauseReason.UserRequest;
    /**
     * The filter and receiver are created once and reused each time refreshRemoteControls
     * registers them.
     */
    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private NoisyAudioStreamReceiver noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
    /**
     * Each run delivers at most one item, always the oldest in metaDataList, so one run is needed
     * per queued title, whichever post triggered it.
     */
    protected Runnable sendMetaDataTask = new Runnable() {
        @Override
        public void run() {
            // An empty queue makes a run a no-op, so extra posts do no harm.
            if (metaDataList == null || metaDataList.size() <= 0) return;

            // Removing index 0 keeps titles in the order they were received; a null entry is
            // removed and dropped.
            MetaData metaData = metaDataList.remove(0);

            if (metaData != null) {
                streamingServiceListener.setMetadata(metaData.metadata);
                Bundle extras = new Bundle();
                // Listeners read the title under the "metadata" key of the METADATA event.
                extras.putString("metadata", metaData.metadata);
                fireMetadataAudioEvent(extras);
            }
        }
    };
    /**
     * True stops the stream for the ad and restarts it when the ad completes; false only mutes it,
     * and stopPreRoll's unMute brings it back.
     */
    protected boolean stopStreamDuringPreRoll = false;
    private AimPlayerNotification.Builder notificationBuilder;
    /**
     * The last state sent by fireAudioEvent, used to suppress repeats.
     */
    private PlayerState lastState;
    private int rewindSeekDuration = DEFAULT_REWIND_SEEK_DURATION;
    //endregion

    public void setApplyImageToRemoteControl(boolean applyImageToRemoteControl) {
        this.applyImageToRemoteControl = applyImageToRemoteControl;
    }

    /**
     * Only tells listeners to unmute; it neither touches AudioManager nor clears muted, so callers
     * reset that flag themselves.
     */
    public void unMute() {
        for (AudioEventListener listener : listeners)
            listener.audioEventReceived(new AudioEvent(this, PlayerState.UNMUTE, AudioType.LIVE));
    }

    /**
     * Like unMute, this only raises an event; the caller sets muted.
     */
    public void mute() {
        for (AudioEventListener listener : listeners)
            listener.audioEventReceived(new AudioEvent(this, PlayerState.MUTE, AudioType.LIVE));
    }

    public Service getStreamingService() {
        return streamingService;
    }

    public AimPlayerNotificationProtocol getNotify() {
        return notify;
    }

    //region Audio Event handling
    public void addAudioEventListener(AudioEventListener listener) {
        // The contains check stops one listener from being registered twice. The list is
        // copy-on-write, so dispatch loops run over a snapshot and listeners may add or remove
        // themselves during a callback.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeAudioEventListener(AudioEventListener listener) {
        listeners.remove(listener);
    }

    public void clearAudioEventListeners() {
        listeners.clear();
    }

    public void fireAudioEvent(PlayerState state) {
        fireAudioEvent(state, null);
    }

    /**
     * Suppresses a state equal to the last one sent. PROGRESS, NEXT and PREVIOUS always pass. For
     * example, BUFFERING, BUFFERING, PLAYING reaches listeners as BUFFERING then PLAYING.
     */
    public void fireAudioEvent(PlayerState state, Bundle extras) {
        if ((lastState != state) || state == PlayerState.PROGRESS || state == PlayerState.NEXT || state == PlayerState.PREVIOUS) {
            lastState = state;
            AudioEvent event = new AudioEvent(this, state, getCurrentAudioType(), extras);
            for (AudioEventListener listener : listeners)
                listener.audioEventReceived(event);
        }
    }

    /**
     * Every event built in this class is tagged with this type, LIVE here.
     */
    protected AudioEvent.AudioType getCurrentAudioType() {
        return AudioType.LIVE;
    }

    /**
     * Skips the repeat check and leaves lastState alone, so a metadata event between two identical
     * states does not let the second one through.
     */
    protected void fireMetadataAudioEvent(Bundle extras) {
        AudioEvent event = new AudioEvent(this, PlayerState.METADATA, getCurrentAudioType(), extras);
        for (AudioEventListener listener : listeners) {
            listener.audioEventReceived(event);
        }
    }

    public AimPlayerNotification.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    public void setNotificationBuilder(AimPlayerNotification.Builder value) {
        notificationBuilder = value;
    }

    //region Event listeners list
    private final CopyOnWriteArrayList<AudioEventListener> listeners = new CopyOnWriteArrayList<>();
    //endregion

    //region AimPlayerNotification
    AimPlayerNotificationProtocol notify = getNotify();
    /**
     * Set by updateRemoteControl(String) only on a cache miss.
     */
    private String remoteControlImageUrl = null;
    /**
     * Read when a notification is built, so setMediaButtons must come before initNotification to
     * affect it.
     */
    protected MediaButtonConfig mediaButtonConfig;

    //endregion

    void onCreate(Service service) {
        // appContext must be set before initPhoneStateListener, which reads it for the audio and
        // telephony services.
        streamingService = service;
        appContext = streamingService.getApplicationContext();
        initPhoneStateListener();
        // A fresh builder replaces any set earlier through setNotificationBuilder.
        notificationBuilder = new AimPlayerNotification.Builder();
        wifiLock = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL,
                        WIFI_LOCK_NAME);
        // Without reference counting, one release frees the lock however many times it was
        // acquired, which fits lock() toggling on isHeld.
        wifiLock.setReferenceCounted(false);
        PowerManager pm = ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE));
        // A partial wake lock keeps the CPU running with the screen off; the wifi lock keeps the
        // radio up for the stream.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
        bitmapCacheManager = BitmapCacheManager.getInstance();
    }

    public void setStopStreamDuringPreRoll(boolean stopStreamDuringPreRoll) {
        this.stopStreamDuringPreRoll = stopStreamDuringPreRoll;
    }

    /**
     * Mutes the music stream while a call rings or is active and unmutes it when the line goes
     * idle, telling listeners each time.
     */
    private void initPhoneStateListener() {
        Log.e("initPhoneStateListener ()");
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    // RINGING and OFFHOOK act the same way. The muted check means the stream is
                    // muted and listeners are told only once per call, even when the state moves
                    // from ringing to off-hook.
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (audioManager != null && !muted) {
                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                            muted = true;
                            for (AudioEventListener listener : listeners)
                                listener.audioEventReceived(new AudioEvent(this, PlayerState.MUTE_FOR_CALL, AudioType.LIVE));
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (audioManager != null && !muted) {
                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                            muted = true;
                            for (AudioEventListener listener : listeners)
                                listener.audioEventReceived(new AudioEvent(this, PlayerState.MUTE_FOR_CALL, AudioType.LIVE));
                        }
                        break;
                    // muted is shared with focus ducking, so a call ending also unmutes a stream
                    // that ducking had muted.
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (audioManager != null && muted) {
                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                            muted = false;
                            for (AudioEventListener listener : listeners)
                                listener.audioEventReceived(new AudioEvent(this, PlayerState.UNMUTE_CALL_END, AudioType.LIVE));
                        }
                        break;
                }
            }
        };
        // onDestroy undoes this registration with LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void setListener(StreamingServiceListener listener) {
        streamingServiceListener = listener;
        // Logs the caller's stack trace at debug level on every call.
        Log.d(android.util.Log.getStackTraceString(new Exception()));
    }

    public void setHttpHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Builds one "Key: Value\r\n" line per header, for example {Accept: x} becomes "Accept:
     * x\r\n". It returns an empty string when no headers are set.
     */
    public String getHttpHeaders() {
        String result = "";
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet())
                result += (entry.getKey() + ": " + entry.getValue() + "\r\n");
        }
        return result;
    }

    /**
     * Resets the playlist so the new URL is parsed on the next lookup; the low-quality URL and
     * highQuality flag keep their previous values.
     */
    public void setSelectedStream(String mediaUrl, String stationName, String artistSong) {
        currentStationName = stationName;
        notificationLine1 = currentStationName;
        notificationLine2 = artistSong;
        this.mediaUrlHighQuality = mediaUrl;
        playlistIdx = 0;
        playlist = null;
    }

    public void setSelectedStream(String hifiUrl, String loUrl, String stationName, String artistSong, boolean highQuality) {
        currentStationName = stationName;
        notificationLine1 = currentStationName;
        notificationLine2 = artistSong;
        this.mediaUrlHighQuality = hifiUrl;
        this.mediaUrlLowQuality = loUrl;
        this.highQuality = highQuality;
        playlistIdx = 0;
        playlist = null;
    }

    public String getUserAgent() {
        if (userAgent == null || userAgent.length() == 0)
            return System.getProperty("http.agent");

        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Uses the same type for both qualities.
     */
    public void setMimeType(String mimeType) {
        this.mimeTypeHighQuality = mimeType;
        this.mimeTypeLowQuality = mimeType;
    }

    public void setMimeType(String mimeTypeHifi, String mimeTypeLo) {
        this.mimeTypeHighQuality = mimeTypeHifi;
        this.mimeTypeLowQuality = mimeTypeLo;
    }

    public void setMetadataOffset(int aac, int ffmpeg) {
        this.aacDecoderMetadataDelay = aac;
        this.ffmpegDecoderMetadataDelay = ffmpeg;
    }

    public void setBufferSize(int size) {
        bufferSize = size;
    }

    public void setBitRate(int hiFiBitRate, int loBitRate) {
        bitRateHighQuality = hiFiBitRate;
        bitRateLowQuality = loBitRate;
    }

    public void setHighQualityOnMobileData(boolean value) {
        highQualityOnMobileData = value;
    }

    /**
     * Acquires or releases both locks together, acting only when the isHeld state differs, so
     * repeated calls with the same value do nothing. synchronized keeps concurrent callers from
     * interleaving the checks.
     */
    protected synchronized void lock(boolean value) {
        if (value && !wakeLock.isHeld())
            wakeLock.acquire();
        else if (!value && wakeLock.isHeld())
            wakeLock.release();
        if (value && !wifiLock.isHeld())
            wifiLock.acquire();
        else if (!value && wifiLock.isHeld())
            wifiLock.release();
    }

    public void startStreaming() {
    }

    void tryToGetAudioFocus() {
    }

    void giveUpAudioFocus() {
    }

    /**
     * In this class it only asks for audio focus and does not call startStreaming().
     */
    public void startStreaming(boolean async) {
        tryToGetAudioFocus();
    }

    /**
     * pauseResumeStreaming, forward, forwardToLive, rewind and seekTo have empty bodies in this
     * class.
     */
    public void pauseResumeStreaming() {
    }

    public void forward() {
    }

    public void forwardToLive() {
    }

    public void rewind() {
    }

    public void seekTo(int point) {
    }

    @Override
    public void onLiveUrlDecorated(String url) {
    }

    @Override
    public void onOnDemandUrlDecorated(String url) {
    }

    public void setUrlDecorationListener(UrlDecorationListener listener) {
        urlDecorationListener = listener;
    }

    public long getTotalBytesDownloaded() {
        return totalBytesDownloaded;
    }

    /**
     * Any pending sleep stop is cancelled first, so a delay of 0 or less just cancels it; a
     * positive delay stops the stream after that many milliseconds.
     */
    public void setSleepTimer(long delayMs) {
        handler.removeCallbacks(stopOnSleepTimerTask);
        if (delayMs > 0)
            handler.postDelayed(stopOnSleepTimerTask, delayMs);
    }

    /**
     * Same pattern as the sleep timer, but the task calls startStreaming().
     */
    public void setAlarmTimer(long delayMs) {
        handler.removeCallbacks(startOnAlarmTask);
        if (delayMs > 0)
            handler.postDelayed(startOnAlarmTask, delayMs);
    }

    public void setStreamParams(String streamParams) {
        this.streamParams = streamParams;
    }

    /**
     * The time (inc buffering) the currently playing item is behind live.
     *
     * @return play time behind live inc buffering
     */
    public long getBufferTime() {
        return bufferTime;
    }

    public String getPlayingStation() {
        // Returns null unless isPlaying is true.
        return isPlaying() ? currentStationName : null;
    }

    /**
     * Copies the slice and decodes it with the platform default charset. Text is kept only up to
     * the first NUL, so "Title\0\0" gives "Title", and a block with no NUL is dropped.
     */
    protected void parseMetaData(byte[] buffer, int offset, int length) {
        byte[] data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        String track = new String(data);
        int index = track.indexOf("\0");
        if (index != -1) {
            track = track.substring(0, index);
            if (streamingServiceListener != null) {
                // Titles are queued only when a StreamingServiceListener is set. Delivery is
                // scheduled now only while playing, after bufferTime + 14000 ms; otherwise titles
                // wait for sendAllMetaData.
                metaDataList.add(new MetaData(track, new Date().getTime()));
                if (isPlayingOnly())
                    handler.postDelayed(sendMetaDataTask, bufferTime + 14000);
            }
        }
    }

    /**
     * Posts one delivery per non-null entry, with a delay equal to the time since that entry
     * arrived. For example, a title received 3000 ms ago is posted with a 3000 ms delay. Each run
     * pops the oldest entry, not the one it was posted for.
     */
    protected void sendAllMetaData() {
        if (metaDataList == null) return;
        for (int i = 0; i < metaDataList.size(); i++) {
            MetaData metaData = metaDataList.get(i);
            if (metaData != null) {
                long delay = new Date().getTime() - metaData.receiveTime;
                handler.postDelayed(sendMetaDataTask, delay);
            }
        }
    }

    protected ArrayList<MetaData> metaDataList = new ArrayList<>();

    /**
     * Strips every space, including those inside values, then splits on CRLF. The first line
     * becomes "status", and the rest split at their first colon into lower-cased keys. "HTTP/1.0
     * 200 OK\r\nicy-metaint: 16000" gives status "HTTP/1.0200OK" and icy-metaint "16000". Lines
     * without a colon are skipped, and a repeated key keeps its last value.
     */
    protected HashMap<String, String> parseHTTPHeader(String header) {
        String headerObj[] = header.replace(" ", "").split("\r\n");
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("status", headerObj[0]);
        for (int i = 1; i < headerObj.length; i++) {
            String[] value = headerObj[i].split(":", 2);
            if (value.length == 2)
                headerMap.put(value[0].toLowerCase(), value[1]);
        }
        return headerMap;
    }

    /**
     * Parses urlStr only when no playlist exists or resetPlaylist is true, and clears the playlist
     * if parsing fails. It returns null when there is no playlist or getStream gives no entry for
     * idx.
     */
    protected String getStreamingUrl(String urlStr, int idx, boolean resetPlaylist) {
        if (playlist == null || resetPlaylist) {
            PlayList pl = new PlayList();
            if (pl.parse(urlStr))
                playlist = pl;
            else
                playlist = null;
        }

        if (playlist != null) {
            PlayListEntry entry = playlist.getStream(idx);
            if (entry != null)
                return streamParams != null ? entry.file + streamParams : entry.file;
        }

        return null;
    }

    /**
     * Stops the stream, picks a URL, then decides on a background thread whether to schedule
     * another attempt or give up.
     */
    protected void retryOnError() {
        stopStreaming();
        final String mediaUrl;
        // The low-quality URL is used when it exists and either high quality is off or the network
        // is not WiFi or LAN; otherwise the high-quality URL is used.
        if (mediaUrlLowQuality != null) {
            if (!highQuality || !Utils.isNetworkWiFiOrLan(streamingService)) {
                mediaUrl = mediaUrlLowQuality;
                mimeType = mimeTypeLowQuality;
            } else {
                mediaUrl = mediaUrlHighQuality;
                mimeType = mimeTypeHighQuality;
            }
        } else {
            mediaUrl = mediaUrlHighQuality;
            mimeType = mimeTypeHighQuality;
        }
        new Thread() {
            @Override
            public void run() {
                // Tries the next playlist entry and wraps to 0 when there is none, so successive
                // retries cycle through the playlist.
                String url = getStreamingUrl(mediaUrl, playlistIdx + 1, false);
                if (url != null)
                    playlistIdx++;
                else
                    playlistIdx = 0;

                boolean doRetry;

                // In time mode, with a retryTimeout of 90000, a failure 95000 ms after the series
                // began stops retrying. In count mode, a maxRetryCount of 3 allows attempts at
                // retryCount 0, 1 and 2, then gives up. A count of -1 allows none.
                if (retryTimeout > -1) {  //retrying for a specified period of time
                    if (retryCount == 0) //the first retry attempt
                        retryStartTimeMs = System.currentTimeMillis();

                    doRetry = (System.currentTimeMillis() - retryStartTimeMs < retryTimeout);
                } else {
                    doRetry = (retryCount < maxRetryCount);
                }

                if (doRetry) {
                    retryCount++;
                    if (streamingServiceListener != null)
                        streamingServiceListener.setState(PlayerState.BUFFERING);
                    fireAudioEvent(PlayerState.BUFFERING);

                    // The actual restart runs through startOnRestartTask on the handler after 2000
                    // ms.
                    setRestartTimer(DEFAULT_RETRY_INTERVAL);
                } else {
                    stopRestartTimer();

                    if (!minimalNotifications && notify != null) {
                        notify.updateNotification(
                                NOTIFICATION_ID,
                                notificationSmallImageId,
                                notificationLargeImage,
                                appContext.getString(R.string.notification_failed),
                                notificationLine1,
                                notificationLine2,
                                isPlaying(),
                                isPaused
                        );
                    }

                    // Resetting the count makes the next failure start a new series and take a new
                    // start time.
                    retryCount = 0;

                    if (streamingServiceListener != null) {
                        streamingServiceListener.setState(PlayerState.STOPPED);
                        streamingServiceListener.setError("Error");
                    }
                    // STOPPED is sent before ERROR; they differ, so the repeat check lets both
                    // through.
                    fireAudioEvent(PlayerState.STOPPED);
                    fireAudioEvent(PlayerState.ERROR);
                }
            }
        }.start();
    }

    protected void setRestartTimer(long delay) {
        // Removing first keeps at most one restart pending.
        handler.removeCallbacks(startOnRestartTask);
        handler.postDelayed(startOnRestartTask, delay);
    }

    protected void stopRestartTimer() {
        try {
            handler.removeCallbacks(startOnRestartTask);
        } catch (Exception ignored) {
        }
    }

    public void initRemoteControl(Class<?> cls) {
        // Launcher art is the default artwork; the component must be set before
        // refreshRemoteControls builds the media-button intent below API 26.
        mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        remoteControlUpdated = true;
        mMediaButtonReceiverComponent = new ComponentName(streamingService, cls);
    }

    @Override
    public void onGainedAudioFocus() {
        // Restarts only when an earlier loss without ducking asked for it. It unmutes when muted
        // is set, whether by ducking or a call, and refreshes the controls only when one of those
        // applied. For example, a duck loss followed by a gain sends UNMUTE and clears muted.
        mAudioFocus = AudioFocus.Focused;
        // restart media player with new focus settings
        if (((restartOnGainedAudioFocus && focusHandlingEnabled) || muted)) {
            if (restartOnGainedAudioFocus && focusHandlingEnabled) {
                startStreaming();
                restartOnGainedAudioFocus = false;
            }

            if (muted) {
                unMute();
                muted = false;
            }
            refreshRemoteControls();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onLostAudioFocus(boolean canDuck, boolean restartOnGainedAudioFocus) {
        // The recorded focus state is updated even when focus handling is off or the stream is
        // muted.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // When already muted, a further loss neither stops nor ducks. A loss without ducking stops
        // the stream and keeps the caller's restart choice; a loss with ducking only mutes.
        if (!muted && focusHandlingEnabled) {
            if (!canDuck) {
                stopStreaming();
                this.restartOnGainedAudioFocus = restartOnGainedAudioFocus;
            }// we've been told we can duck
            else {
                mute();
                muted = true;
            }
        }

        // remove the remote controls from the lock screen.
        try {
            // The remote controls come off the lock screen on every focus loss. API 26 and later
            // deactivate the media session; older versions unregister the button receiver and
            // client. Exceptions are printed and ignored.
            if (Build.VERSION.SDK_INT >= 26) {
                MediaSessionHandler.getInstance(MainApplication.getInstance()).setInactive();
            } else {
                MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);
                RemoteControlHelper.unregisterRemoteControlClient(audioManager, mRemoteControlClientCompat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPreRollUrl(String preRollUrl) {
        // Clears preRollPlaying without stopping a player that may be running.
        this.preRollUrl = preRollUrl;
        preRollPlaying = false;
    }

    public boolean isPreRollPlaying() {
        return preRollPlaying;
    }

    public void startPreRoll() {
        // The URL is saved first because stopPreRoll sets preRollUrl to null; it is restored after
        // any stop.
        String url = preRollUrl;
        if (preRollPlaying) {
            stopPreRoll();
            fireAudioEvent(PlayerState.PRE_ROLL_STOPPED);
        }
        if (streamingServiceListener != null)
            streamingServiceListener.setState(PlayerState.BUFFERING);
        fireAudioEvent(PlayerState.BUFFERING);
        // Depending on stopStreamDuringPreRoll, the live stream is stopped or only muted before
        // the ad plays.
        if (stopStreamDuringPreRoll)
            stopStreaming();
        else
            mute();

        preRollPlaying = true;
        preRollUrl = url;
        mediaPlayer = createPreRollMediaPlayer();

        try {
            mediaPlayer.setDataSource(preRollUrl);
            // Preparation is asynchronous; playback begins in the prepared callback of
            // createPreRollMediaPlayer.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // If the data source cannot be set, the ad is dropped and the live stream starts
            // instead.
            preRollUrl = null;
            stopPreRoll();
            startStreaming();
        }
    }

    public void stopPreRoll() {
        // STOPPED is reported only when an ad was playing and a listener is set. PRE_ROLL_STOPPED
        // and the unmute event go out on every call, including calls made by stopStreaming.
        if (preRollPlaying) {
            if (streamingServiceListener != null) {
                streamingServiceListener.setState(PlayerState.STOPPED);
                fireAudioEvent(PlayerState.STOPPED);
            }
        }
        fireAudioEvent(PlayerState.PRE_ROLL_STOPPED);
        unMute();
        preRollPlaying = false;
        preRollUrl = null;
        // Capturing the player locally keeps a later startPreRoll, which replaces the field, from
        // changing which player is released. Reset and release run on a separate thread.
        final MediaPlayer oldMediaPlayer = mediaPlayer;
        if (oldMediaPlayer != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        oldMediaPlayer.reset();
                    } catch (Exception e) {
                        Log.e("Exception: " + e.getMessage());
                    }
                    oldMediaPlayer.release();
                }
            }.start();
        }
    }

    /**
     * Builds a pre-roll player whose callbacks drive buffering, playing and completion states and
     * the quartile tracking. The error and prepared callbacks ignore players other than the
     * current one.
     */
    protected MediaPlayer createPreRollMediaPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                if (mediaPlayer == StreamingServiceBinder.this.mediaPlayer) {
                    Log.e("onError [" + what + "] with extra [" + extra + "]");
                    preRollUrl = null;
                    stopPreRoll();
                    startStreaming();

                }
                // Returning false makes MediaPlayer call the completion listener after the error.
                return false;
            }
        });

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                // Buffering start and end in the ad become BUFFERING and PLAYING states for the
                // listener and event subscribers.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    if (streamingServiceListener != null)
                        streamingServiceListener.setState(PlayerState.BUFFERING);
                    fireAudioEvent(PlayerState.BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (streamingServiceListener != null)
                        streamingServiceListener.setState(PlayerState.PLAYING);
                    fireAudioEvent(PlayerState.PLAYING);
                }
                return false;
            }
        });

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (mediaPlayer == StreamingServiceBinder.this.mediaPlayer) {
                    StreamingServiceBinder.this.mediaPlayer.start();
                    fireAudioEvent(PlayerState.PRE_ROLL_STARTED);
                    // Starts the quartile ladder that primarySeekBarProgressUpdater advances.
                    preRollState = PlayerState.PRE_ROLL_STARTED;
                    if (streamingServiceListener != null)
                        streamingServiceListener.setState(PlayerState.PLAYING);
                    fireAudioEvent(PlayerState.PLAYING);
                    primarySeekBarProgressUpdater();
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                preRollPlaying = false;
                // PRE_ROLL_COMPLETE fires only if sampling reached the third quartile, meaning
                // progress was seen above 75 percent; the ladder then returns to IDLE.
                if (preRollState == PlayerState.PRE_ROLL_3RD_QUARTILE) {
                    fireAudioEvent(PlayerState.PRE_ROLL_COMPLETE);
                    preRollState = PlayerState.IDLE;
                }
                stopPreRoll();
                // When the stream was only muted, stopPreRoll's unmute resumes it; when it was
                // stopped, it must be restarted here.
                if (stopStreamDuringPreRoll)
                    startStreaming();
            }
        });

        return mediaPlayer;
    }

    public void setPreRollListener(PreRollListener listener) {
        preRollListener = listener;
    }

    private PreRollListener preRollListener;

    /**
     * Polls the ad once a second while it plays; polling ends once the player stops playing,
     * because nothing is reposted.
     */
    private void primarySeekBarProgressUpdater() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    int duration = mediaPlayer.getDuration();
                    int position = mediaPlayer.getCurrentPosition();
                    // For example, position 12000 of duration 30000 gives 40 percent, truncated by
                    // the int cast.
                    float progress = ((float) position / (float) duration) * 100f;
                    int percent = (int) progress;
                    // Only one quartile advances per tick, in order, and each threshold is strict.
                    // If progress jumps from 20 to 60, this tick fires 1ST_QUARTILE and the next
                    // tick fires MIDPOINT.
                    if (preRollState == PlayerState.PRE_ROLL_STARTED && percent > 25) {
                        preRollState = PlayerState.PRE_ROLL_1ST_QUARTILE;
                        fireAudioEvent(preRollState);
                    } else if (preRollState == PlayerState.PRE_ROLL_1ST_QUARTILE && percent > 50) {
                        preRollState = PlayerState.PRE_ROLL_MIDPOINT;
                        fireAudioEvent(preRollState);
                    } else if (preRollState == PlayerState.PRE_ROLL_MIDPOINT && percent > 75) {
                        preRollState = PlayerState.PRE_ROLL_3RD_QUARTILE;
                        fireAudioEvent(preRollState);
                    }
                    if (preRollListener != null) preRollListener.setProgressPercent(percent);
                    Runnable notification = new Runnable() {
                        @Override
                        public void run() {
                            primarySeekBarProgressUpdater();
                        }
                    };
                    handler.postDelayed(notification, 1000);
                }
            }
        } catch (IllegalStateException e) {
            Log.e("IllegalStateException: " + e.getMessage());
        }
    }


    //region Notification Builder
    public void initNotification(Class<?> cls, String notificationText, Bitmap largeIcon) {
        this.notificationLargeImage = largeIcon;
        remoteControlUpdated = true;

        // Builds the notification from the stored builder, service and button config; the
        // notificationText argument is not passed to it.
        notify = notificationBuilder
                .setService(streamingService)
                .setMediaButtonConfig(mediaButtonConfig)
                .build(streamingService, cls);
    }

    public void initNotification(Class<?> cls, String notificationText, Bitmap largeIcon, boolean useNewNotificationBehaviour) {
        this.notificationLargeImage = largeIcon;
        remoteControlUpdated = true;

        // Same as the plain overload, also passing the new-behaviour flag to the builder.
        notify = notificationBuilder
                .setService(streamingService)
                .setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(useNewNotificationBehaviour)
                .build(streamingService, cls);
    }

    public void initNotification(Class<?> cls, String notificationText, Bitmap largeIcon, boolean useNewNotificationBehaviour, boolean showNewNotificationInForeground) {
        this.notificationLargeImage = largeIcon;
        remoteControlUpdated = true;
        // Also passes whether the new notification runs in the foreground.
        notify = notificationBuilder
                .setService(streamingService)
                .setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(useNewNotificationBehaviour)
                .setShowNewNotificationInForeground(showNewNotificationInForeground)
                .build(streamingService, cls);
    }

    public void setMediaButtons(MediaButtonConfig buttonConfig) {
        this.mediaButtonConfig = buttonConfig;
    }

    /**
     * Sets the ticker, then shows the notification while playing or cancels it otherwise.
     */
    public void showNotification(String tickerText) {
        AimPlayerNotificationProtocol notify = getNotify();
        if (notify == null) return;

        notify.setTickerText(tickerText);
        if (isPlaying())
            notify.showNotification();
        else
            notify.cancel(NOTIFICATION_ID);
    }

    /**
     * Shows the notification while playing and cancels it otherwise; nothing happens before
     * initNotification.
     */
    public void showNotification() {
        AimPlayerNotificationProtocol notify = getNotify();
        if (notify == null) {
            return;
        }

        if (isPlaying())
            notify.showNotification();
        else
            notify.cancel(NOTIFICATION_ID);
    }

    public void hideNotification() {
        AimPlayerNotificationProtocol notify = getNotify();
        if (notify != null)
            notify.cancel(NOTIFICATION_ID);
    }

    public void setMinimalNotifications(boolean minimalNotifications) {
        this.minimalNotifications = minimalNotifications;
    }

    protected boolean remoteControlUpdated = true;

    public void updateNotification() {
        // Each updateNotification overload sets remoteControlUpdated, so the next
        // refreshRemoteControls resends lock-screen metadata.
        remoteControlUpdated = true;
        if (notify != null)
            notify.updateNotification(
                    NOTIFICATION_ID,
                    notificationSmallImageId,
                    notificationLargeImage,
                    null,
                    notificationLine1,
                    notificationLine2,
                    isPlaying(),
                    isPaused
            );
    }

    public void updateNotification(String line1) {
        this.notificationLine1 = line1;

        remoteControlUpdated = true;
        if (notify != null)
            notify.updateNotification(
                    NOTIFICATION_ID,
                    notificationSmallImageId,
                    notificationLargeImage,
                    null,
                    notificationLine1,
                    notificationLine2,
                    isPlaying(),
                    isPaused
            );
    }

    public void updateNotification(int smallImageResourceId, Bitmap largeImageBitmap) {
        this.notificationSmallImageId = smallImageResourceId;
        this.notificationLargeImage = largeImageBitmap;
        remoteControlUpdated = true;
        if (notify != null)
            notify.updateNotification(
                    NOTIFICATION_ID,
                    notificationSmallImageId,
                    notificationLargeImage,
                    null,
                    notificationLine1,
                    notificationLine2,
                    isPlaying(),
                    isPaused
            );
    }

    public void updateNotification(int smallImageResourceId, Bitmap largeImageBitmap, String line1, String line2) {
        this.notificationSmallImageId = smallImageResourceId;
        this.notificationLargeImage = largeImageBitmap;
        this.notificationLine1 = line1;
        this.notificationLine2 = line2;

        remoteControlUpdated = true;
        if (notify != null)
            notify.updateNotification(
                    NOTIFICATION_ID,
                    notificationSmallImageId,
                    notificationLargeImage,
                    null,
                    notificationLine1,
                    notificationLine2,
                    isPlaying(),
                    isPaused
            );
    }

    public void updateNotification(int smallImageResourceId, Bitmap largeImageBitmap, String line1, String line2, String line3) {
        this.notificationSmallImageId = smallImageResourceId;
        this.notificationLargeImage = largeImageBitmap;
        this.notificationLine1 = line1;
        this.notificationLine2 = line2;
        this.notificationLine3 = line3;

        remoteControlUpdated = true;
        if (notify != null)
            notify.updateNotification(
                    NOTIFICATION_ID,
                    notificationSmallImageId,
                    notificationLargeImage,
                    null,
                    notificationLine1,
                    notificationLine2,
                    notificationLine3,
                    isPlaying(),
                    isPaused
            );
    }

    public void updateNotification(int smallImageResourceId, String url, String line1, String line2) {
        this.notificationSmallImageId = smallImageResourceId;
        this.notificationLargeImageUrl = url;
        this.notificationLine1 = line1;
        this.notificationLine2 = line2;

        // The URL overloads store their arguments and leave image loading to
        // updateNotificationFromUrl.
        updateNotificationFromUrl();
    }

    public void updateNotification(int smallImageResourceId, String url, String line1, String line2, String line3) {
        this.notificationSmallImageId = smallImageResourceId;
        this.notificationLargeImageUrl = url;
        this.notificationLine1 = line1;
        this.notificationLine2 = line2;
        this.notificationLine3 = line3;

        updateNotificationFromUrl();
    }

    public void updateNotification(int smallImageResourceId, String url) {
        this.notificationSmallImageId = smallImageResourceId;
        this.notificationLargeImageUrl = url;

        updateNotificationFromUrl();
    }

    public void updateNotificationFromUrl() {
        // A cache hit updates the notification at once. A miss loads a 72 x 72 image through Glide
        // and updates when it arrives. A null URL sends a null large image but keeps
        // notificationLargeImage.
        if (notificationLargeImageUrl != null) {
            Bitmap largeImageBitmap = bitmapCacheManager.getBitmapFromMemCache(notificationLargeImageUrl);
            if (largeImageBitmap != null) {
                remoteControlUpdated = true;
                notificationLargeImage = largeImageBitmap;
                if (notify != null)
                    notify.updateNotification(
                            NOTIFICATION_ID,
                            notificationSmallImageId,
                            largeImageBitmap,
                            null,
                            notificationLine1,
                            notificationLine2,
                            notificationLine3,
                            isPlaying(),
                            isPaused
                    );
            } else {
                // On a cache miss, an empty URL or a missing context does nothing.
                if (appContext != null && !Utils.isEmpty(notificationLargeImageUrl)) {
                    Glide.with(appContext)
                            .asBitmap()
                            .load(notificationLargeImageUrl)
                            .apply(new RequestOptions().override(NOTIFICATION_IMAGE_SIZE, NOTIFICATION_IMAGE_SIZE))
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap largeImageBitmap, Transition<? super Bitmap> transition) {
                                    // The downloaded bitmap becomes the large image for later
                                    // updates; it is not added to the cache here.
                                    remoteControlUpdated = true;
                                    notificationLargeImage = largeImageBitmap;
                                    if (notify != null)
                                        notify.updateNotification(
                                                NOTIFICATION_ID,
                                                notificationSmallImageId,
                                                notificationLargeImage,
                                                null,
                                                notificationLine1,
                                                notificationLine2,
                                                notificationLine3,
                                                isPlaying(),
                                                isPaused
                                        );
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {

                                }
                            });
                }
            }
        } else {
            remoteControlUpdated = true;
            AimPlayerNotificationProtocol notify = this.notify;
            if (notify != null)
                notify.updateNotification(
                        NOTIFICATION_ID,
                        notificationSmallImageId,
                        null,
                        null,
                        notificationLine1,
                        notificationLine2,
                        notificationLine3,
                        isPlaying(),
                        isPaused
                );
        }
    }
    //endregion

    public void updateRemoteControl(int resourceId) {
        // Artwork is flagged for the next refresh but not pushed now.
        mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), resourceId);
        remoteControlUpdated = true;
    }

    @SuppressWarnings({"unused", "ConstantConditions"})
    public void updateRemoteControl(Bitmap album, String line2, String bgColor) {
        // Color.parseColor throws IllegalArgumentException on a malformed string, and this line is
        // outside the try.
        int bgColorAsInt = bgColor != null ? Color.parseColor(bgColor) : Color.TRANSPARENT;
        if (bgColorAsInt == Color.TRANSPARENT) {
            bgColorAsInt = Color.TRANSPARENT;
        }
        Bitmap bitmap;
        if (album != null) {
            try {
                // The album is scaled into a 288 x 162 band, from y 63 to 225, of a 288 x 288
                // transparent square, then drawn over a square filled with the background colour.
                RectF rectF = new RectF(0, 63, 288, 225);
                bitmap = Bitmap.createBitmap(288, 288, album.getConfig());
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.TRANSPARENT);
                canvas.drawBitmap(album, null, rectF, null);

                // combine the background colour and the album art for the remote controls
                Bitmap backgroundImage = Bitmap.createBitmap(288, 288, Bitmap.Config.ARGB_8888); //need these to be the same width and height
                final Canvas backgroundImageCanvas = new Canvas(backgroundImage);
                backgroundImageCanvas.drawColor(bgColorAsInt);
                Bitmap combinedAlbumArt = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas comboCanvas = new Canvas(combinedAlbumArt);
                comboCanvas.drawBitmap(backgroundImage, new Matrix(), null);
                comboCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);

                mDummyAlbumArt = combinedAlbumArt;
            } catch (Exception e) {
                // A drawing failure or a null album leaves no artwork; line2 is still stored and
                // the controls refreshed.
                mDummyAlbumArt = null;
            }
        } else {
            mDummyAlbumArt = null;
        }

        this.notificationLine2 = line2;
        remoteControlUpdated = true;
        refreshRemoteControls();
    }

    @SuppressLint("NewApi")
    public void updateRemoteControl(Bitmap image, boolean landscape) {
        try {
            // Landscape images get the same 288 x 162 letterbox with no background fill; portrait
            // images are used as-is. Any failure, such as a null image, falls back to the launcher
            // art.
            if (landscape) {
                RectF rectF = new RectF(0, 63, 288, 225);
                Bitmap bitmap = Bitmap.createBitmap(288, 288, image.getConfig());
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.TRANSPARENT);
                canvas.drawBitmap(image, null, rectF, null);

                mDummyAlbumArt = bitmap;
            } else {
                mDummyAlbumArt = image;
            }
        } catch (Exception e) {
            mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        }
        remoteControlUpdated = true;
        refreshRemoteControls();
    }

    // scales the image to the given width and centres it vertically
    public void updateRemoteControl(Bitmap bitmapResized, int width, int height) {
        Matrix matrix;
        float scale;
        float xTranslation;
        float yTranslation;
        Paint paint;
        Bitmap output;
        try{
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            float originalWidth = bitmapResized.getWidth();
            float originalHeight = bitmapResized.getHeight();
            Canvas canvas = new Canvas(output);

            // preScale is applied before postTranslate, so the image is scaled to the target
            // width, then moved down to centre it. For example, 200 x 100 into 400 x 400 gives
            // scale 2, scaled height 200 and offset (400 - 200) / 2 = 100.
            scale = width / originalWidth;
            xTranslation = 0.0f;
            yTranslation = (height - originalHeight * scale) / 2.0f;
            matrix = new Matrix();
            matrix.postTranslate(xTranslation, yTranslation);
            matrix.preScale(scale, scale);
            paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bitmapResized, matrix, paint);
            mDummyAlbumArt = output;
        }catch(Exception e){
            mDummyAlbumArt= BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        }
        // Only flags the change; it does not refresh the controls.
        remoteControlUpdated = true;
    }

    /**
     * Update remote controls asynchronously
     *
     * @param url image url
     */
    public void updateRemoteControl(final String url) {
        // A cache hit sets the artwork without a refresh. A miss loads it through Glide and
        // refreshes once it arrives. The URL is recorded only on a miss.
        Bitmap albumArt = bitmapCacheManager.getBitmapFromMemCache(url);
        if (albumArt != null) {
            mDummyAlbumArt = albumArt;
            remoteControlUpdated = true;
        } else {
            if (appContext != null && !Utils.isEmpty(url)) {
                Glide.with(appContext)
                        .asBitmap()
                        .load(url)
                        .apply(new RequestOptions().override(NOTIFICATION_IMAGE_SIZE, NOTIFICATION_IMAGE_SIZE))
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap mDummyAlbumArt, Transition<? super Bitmap> transition) {
                                remoteControlUpdated = true;
                                StreamingServiceBinder.this.mDummyAlbumArt = mDummyAlbumArt;
                                refreshRemoteControls();
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                            }
                        });
            }
            remoteControlImageUrl = url;
        }
    }

    @SuppressWarnings("unused")
    public void refreshRemoteControls() {
        if (appContext == null) return;
        // The noisy receiver is registered on every call, even when no metadata is resent.
        appContext.registerReceiver(noisyAudioStreamReceiver, intentFilter);
        // The flag is cleared before the push, so metadata is resent only after something sets
        // remoteControlUpdated again; the notification below is updated on every call.
        if (remoteControlUpdated && remoteControlRefreshEnabled) {
            remoteControlUpdated = false;
            if (Build.VERSION.SDK_INT >= 26) {
                updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
            } else {
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
                // Below API 26, a new client is built on each refresh around a broadcast
                // PendingIntent to the receiver component set by initRemoteControl.
                mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(streamingService, 0, mediaButtonIntent, 0));
                MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);
                RemoteControlHelper.registerRemoteControlClient(audioManager, mRemoteControlClientCompat);
                // Advertises only play and stop, with a playback state of playing or stopped taken
                // from isPlaying.
                mRemoteControlClientCompat.setTransportControlFlags(
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                                RemoteControlClient.FLAG_KEY_MEDIA_STOP);
                if (isPlaying())
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                else
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                RemoteControlClientCompat.MetadataEditorCompat metadataEditor = mRemoteControlClientCompat.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, notificationLine1)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, notificationLine2);
                if (applyImageToRemoteControl)
                    metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mDummyAlbumArt);
                metadataEditor.apply();
            }
        }
        AimPlayerNotificationProtocol notify = this.notify;
        if (notify != null) {
            notify.updateNotification(
                    NOTIFICATION_ID,
                    notificationSmallImageId,
                    notificationLargeImage,
                    null,
                    notificationLine1,
                    notificationLine2,
                    isPlaying(),
                    isPaused
            );
        }
    }

    private void updateMediaSessionMetadata(String line1, String line2, Bitmap art) {
        // Skipped entirely while Android Auto is enabled.
        if (MainApplication.getInstance().isAndroidAutoEnabled()) return;

        // Runs on the main looper whatever thread calls it.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        if (streamingService == null)
                            return;

                        try {
                            if (Build.VERSION.SDK_INT >= 21) {
                                MediaSessionHandler handler = MediaSessionHandler.getInstance(MainApplication.getInstance());
                                // The session is switched inactive then active before the new
                                // state and metadata are set.
                                handler.setInactive();
                                handler.setActive();
                                MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();
                                // Live playback reports an unknown position at speed 1.0, with
                                // skip, play, pause and stop actions enabled.
                                PlaybackStateCompat playbackStateCompat = new PlaybackStateCompat.Builder()
                                        .setState(isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_STOPPED,
                                                PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                                                1.0f, SystemClock.elapsedRealtime())
                                        .setActions(PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                                                PlaybackState.ACTION_SKIP_TO_NEXT |
                                                PlaybackState.ACTION_PLAY_PAUSE |
                                                PlaybackState.ACTION_PLAY |
                                                PlaybackState.ACTION_STOP |
                                                PlaybackState.ACTION_PAUSE
                                        ).build();
                                handler.setPlaybackState(playbackStateCompat);
                                // Empty lines are replaced with "-" in both the display and the
                                // title/artist fields.
                                metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, Utils.isEmpty(line1) ? "-" : line1);
                                metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, Utils.isEmpty(line2) ? "-" : line2);
                                metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, Utils.isEmpty(line1) ? "-" : line1);
                                metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, Utils.isEmpty(line2) ? "-" : line2);
                                if (applyImageToRemoteControl && art != null && !art.isRecycled()) {
                                    metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art);
                                }
                                handler.setMetadata(metaDataBuilder.build());
                            }
                        } catch (ClassCastException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public void stopStreaming() {
        // Unregistering throws if the receiver is not registered, which is ignored, so this method
        // can run repeatedly.
        try {
            appContext.unregisterReceiver(noisyAudioStreamReceiver);
        } catch (Exception ignored) {
        }
        // Gives up focus, cancels any pending restart, marks the legacy client stopped, ends any
        // pre-roll and cancels the stall timer. playMode is left as it is.
        giveUpAudioFocus();
        stopRestartTimer();
        if (mRemoteControlClientCompat != null)
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        stopPreRoll();
        cancelBufferingTimer();
    }

    @SuppressWarnings("unused")
    public void close() {
        // Only tells listeners; it releases nothing.
        fireAudioEvent(PlayerState.CLOSE);
    }


    public boolean isPlaying() {
        return playMode != PlayMode.IDLE;
    }

    public boolean isPlayingOnly() {
        // Identical to isPlaying in this class.
        return isPlaying();
    }

    public String getMediaUrl() {
        // Can return null when low quality is selected and no low-quality URL was set.
        return highQuality ? mediaUrlHighQuality : mediaUrlLowQuality;
    }

    public String getMimeType() {
        return highQuality ? mimeTypeHighQuality : mimeTypeLowQuality;
    }

    public String getNotificationLine1() {
        return notificationLine1;
    }

    public String getNotificationLine2() {
        return notificationLine2;
    }

    public long getDuration() {
        // Duration, position and start time all return -1 here, for live audio.
        return -1;
    }

    public long getPosition() {
        return -1;
    }

    public long getStartTime() {
        return -1;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
        this.retryTimeout = -1;
    }

    public void setRetryTimeout(int retryTimeoutMs) {
        this.retryTimeout = retryTimeoutMs;
        this.maxRetryCount = -1;
    }

    public void clean() {
        // Order matters: playback stops first, then the player and locks are released, the
        // notification cancelled and listeners cleared so no later event reaches them, and finally
        // the service stops itself.
        stopStreaming();
        if (mediaPlayer != null)
            mediaPlayer.release();
        lock(false);
        if (notify != null)
            notify.cancel(NOTIFICATION_ID);
        clearAudioEventListeners();
        streamingService.stopSelf();
    }

    void onDestroy() {
        if (telephonyManager != null && phoneStateListener != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    public void nextStation() {
        fireAudioEvent(PlayerState.NEXT);
    }

    public void previousStation() {
        fireAudioEvent(PlayerState.PREVIOUS);
    }

    /**
     * Called when the stream has stalled waiting for buffered data to load
     * - if we are playing a preroll this is fine so create another timer and keep waiting
     * - if this occurs when playing a stream this is classed as a stall so turn the stream off and retry
     */
    protected class bufferTimeoutTask
            extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread. During a pre-roll, a stall just starts a new wait;
            // otherwise the timeout is reset and the stream is stopped and retried.
            if (preRollPlaying) {
                cancelBufferingTimer();
                startBufferingTimer();
            } else {
                bufferingTimeoutMs = DEFAULT_BUFFERING_TIMEOUT_MS;
                stopStreaming();
                retryOnError();
            }
        }
    }

    /**
     * Each call creates a new Timer without cancelling the previous one, so callers cancel first,
     * as bufferTimeoutTask does.
     */
    protected void startBufferingTimer() {
        try {
            bufferingTimer = new Timer();
            bufferingTimer.schedule(new bufferTimeoutTask(), bufferingTimeoutMs);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel exceptions are logged, and the field is cleared either way so a later cancel is a
     * no-op.
     */
    protected void cancelBufferingTimer() {
        try {
            if (bufferingTimer != null)
                bufferingTimer.cancel();
        } catch (Exception e) {
            Log.e("Exception: " + e.getMessage());
        }
        bufferingTimer = null;
    }

    /**
     * Posted by setRestartTimer and removed by stopRestartTimer and stopStreaming.
     */
    protected Runnable startOnRestartTask = new Runnable() {
        @Override
        public void run() {
            startStreaming();
        }
    };

    /**
     * Posted by setSleepTimer; stops the stream when it fires.
     */
    private Runnable stopOnSleepTimerTask = new Runnable() {
        @Override
        public void run() {
            stopStreaming();
        }
    };
    /**
     * Posted by setAlarmTimer; starts the stream when it fires.
     */
    private Runnable startOnAlarmTask = new Runnable() {
        @Override
        public void run() {
            startStreaming();
        }
    };
    /**
     * Pre-roll progress ladder: IDLE, then PRE_ROLL_STARTED, 1ST_QUARTILE, MIDPOINT and
     * 3RD_QUARTILE. It returns to IDLE only when completion follows the third quartile.
     */
    private PlayerState preRollState = PlayerState.IDLE;
}
