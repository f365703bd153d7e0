/*
 * Runs the binder side of an on-demand audio player. It keeps a playlist of OnDemandItem entries
 * with a current index, and picks the next or previous entry in order, looping, shuffled, or
 * skipping items whose stored progress reaches playedPercent. It mirrors the current item into the
 * notification, into the RemoteControlClient on older Android versions, and into the
 * MediaSessionHandler session on Android O and later. onCreate must run first, because it supplies
 * the context, the static wake and Wi-Fi locks and the info database that onDestroy closes.
 * Headphone unplugging, phone calls and audio-focus changes all lead to pauseResumeStreaming, and
 * state changes reach AudioEventListeners through fireAudioEvent, which drops a repeat of the last
 * state. A separate MediaPlayer can play a pre-roll clip first, either stopping or muting the main
 * stream while it runs.
 */
package com.renvolia.framework.player;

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
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.BitmapCacheManager;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

/**
 * Implements MusicFocusable, so focus changes arrive through onGainedAudioFocus and
 * onLostAudioFocus, and UrlDecoratedListener, whose two callbacks are empty in this class.
 */
public class OnDemandServiceBinder extends Binder implements MusicFocusable, UrlDecoratedListener {

    /**
     * Pauses playback when the audio output is about to become noisy
     * (e.g. headphones unplugged).
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {

        /**
         * Acts only on ACTION_AUDIO_BECOMING_NOISY, and only while playing and not paused, so an
         * unplug during a pause does not toggle playback back on. Exceptions from the toggle are
         * swallowed inside the receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
                if (!paused && isPlaying())
                    try {
                        pauseResumeStreaming();
                    } catch (Exception e) {
                    }
        }
    }

    /**
     * The value is stored in mAudioFocus by onGainedAudioFocus and onLostAudioFocus.
     */
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused           // we have full audio focus
    }

    /**
     * Every cancel and updateNotification call in this class passes this id, so they all address
     * one notification.
     */
    public static final int NOTIFICATION_ID = 12345678;
    public static final String WAKE_LOCK_NAME = "AimWakeLock";
    public static final String WIFI_LOCK_NAME = "AimWifiLock";
    public static boolean useNewNotificationBehaviour = false;
    protected static final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Values are in milliseconds. 300000 is five minutes forward and 15000 is fifteen seconds
     * back; each instance can change them through the setters.
     */
    private static final int DEFAULT_FORWARD_SEEK_DURATION = 300000;
    private static final int DEFAULT_REWIND_SEEK_DURATION = 15000;
    /**
     * Pixel width and height that Glide is asked to load at, for both notification art and
     * remote-control art fetched by URL.
     */
    protected static final int NOTIFICATION_IMAGE_SIZE = 72;

    /**
     * Static, so the setting is shared by every instance. When false, the focus callbacks still
     * record the focus state but neither pause nor resume playback.
     */
    public static boolean focusHandlingEnabled = true;
    /**
     * Static switch. When false, updateRemoteControlClientCompat returns without touching either
     * the remote control client or the media session.
     */
    public static boolean remoteControlRefreshEnabled = true;

    /**
     * Static and replaced on each onCreate. lock() dereferences it directly, so onCreate has to
     * run before lock is called.
     */
    protected static PowerManager.WakeLock wakeLock = null;
    /*
     * Wifi-lock acquired to play streams when the screen is OFF,
     * and released once stopped
     */
    protected static WifiManager.WifiLock wifiLock = null;

    /**
     * Opened in onCreate, then closed and nulled in onDestroy. getOnDemandInfo and
     * clearOnDemandInfo check for null, so after destroy they return null or do nothing.
     */
    public OnDemandInfoManager infoManager;

    public boolean parseShoutcastMetaData = true;
    /**
     * When false, artwork is left out of both the remote control metadata and the media session
     * metadata, while the text lines are still sent.
     */
    private boolean applyImageToRemoteControl = true;

    protected Service onDemandService = null;
    protected Context appContext;

    /*
     * Telephony
     */
    protected PhoneStateListener phoneStateListener;
    protected TelephonyManager telephonyManager;
    protected AudioManager audioManager = null;
    /**
     * Read by onLostAudioFocus: while muted, losing focus does not pause playback.
     */
    protected boolean muted = false;
    protected PlayMode playMode = PlayMode.IDLE;
    /**
     * Backs isPaused and is passed as the paused flag to every notification redraw.
     */
    protected boolean paused = false;
    protected AimPlayerNotificationProtocol notify = null;
    protected boolean minimalNotifications = false;
    protected OnDemandServiceListener onDemandServiceListener = null;
    protected MediaPlayer preRollMediaPlayer;
    /**
     * Bound to the looper of the thread that constructs this binder; it schedules the
     * once-a-second pre-roll progress polling.
     */
    protected Handler handler = new Handler();
    protected MediaButtonConfig mediaButtonConfig;

    public void setApplyImageToRemoteControl(boolean applyImageToRemoteControl){
        this.applyImageToRemoteControl = applyImageToRemoteControl;
    }

    public Service getOnDemandService() {
        return onDemandService;
    }

    public AimPlayerNotificationProtocol getNotify() {
        return notify;
    }

    /**
     * Null until one of the setSelectedStream methods runs. The index helpers return -1 while it
     * is null, but getSelectedStream, getMediaURL and updateNotification index into it directly
     * and expect it set.
     */
    protected ArrayList<OnDemandItem> playlist = null;
    protected int playlistIdx = 0;
    /**
     * When true, next past the last item wraps to 0 and previous before the first item wraps to
     * the last.
     */
    protected boolean loop = false;
    protected PlayerState currentState = PlayerState.IDLE;
    protected boolean prepared = false;
    /**
     * Starts at -1. startStreaming(int), next(int) and previous(int) store the requested start
     * offset here.
     */
    protected int seekAtStartPosition = -1;
    protected int notificationSmallImageId = R.drawable.status;
    /**
     * Last values sent to the notification. Overloads that omit an argument reuse these, and the
     * media-session refreshes reuse notificationLine1 and notificationLine2.
     */
    protected Bitmap notificationLargeImage = null;
    protected String notificationLine1 = null;
    protected String notificationLine2 = null;
    protected String notificationLine3 = null;
    protected String notificationLargeImageUrl = null;
    /**
     * Set by onLostAudioFocus when it pauses playback, then consumed and cleared by
     * onGainedAudioFocus.
     */
    public boolean restartOnGainedAudioFocus = false;
    private boolean shuffle = false;
    private Random shuffleRandom = new Random();
    /**
     * A stack of indices pushed by shuffled next lookups, with the newest at position 0; shuffled
     * previous pops from it.
     */
    private ArrayList<Integer> shuffleHistory = new ArrayList<Integer>();
    public UrlDecorationListener urlDecorationListener = null;
    protected PauseReason mPauseReason = PauseReason.UserRequest; // why did we enable pause?
    protected AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck; // do we have audio focus?
    protected ComponentName mMediaButtonReceiverComponent; // component name of the media button receiver
    protected RemoteControlClientCompat mRemoteControlClientCompat;

    /**
     * Copy-on-write, so a listener can add or remove listeners while an event is being delivered
     * without breaking the delivery loop.
     */
    protected final CopyOnWriteArrayList<AudioEventListener> listeners = new CopyOnWriteArrayList<AudioEventListener>();

    protected Bitmap mDummyAlbumArt; // This is the Bitmap that will be presented in the LOCKSCREEN!!!
    protected IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    protected NoisyAudioStreamReceiver noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
    /**
     * The last state that passed through fireAudioEvent, kept so that an immediate repeat can be
     * dropped.
     */
    protected StreamingApplication.PlayerState lastState;

    private int forwardSeekDuration = DEFAULT_FORWARD_SEEK_DURATION;
    private int rewindSeekDuration = DEFAULT_REWIND_SEEK_DURATION;
    /**
     * When ignorePlayed is true, an item counts as played once its stored position reaches
     * playedPercent of its duration, and the next/previous lookups skip it.
     */
    public boolean ignorePlayed = false;
    public int playedPercent = 90;

    private BitmapCacheManager bitmapCacheManager;
    /**
     * Recorded only when an image URL misses the bitmap cache in updateRemoteControl(String).
     */
    private String remoteControlImageUrl = null;
    protected String preRollUrl = null;
    protected boolean preRollPlaying = false;
    /**
     * When true, startPreRoll stops the main stream and pre-roll completion restarts it. When
     * false, the stream is muted instead and stopPreRoll unmutes it.
     */
    protected boolean stopStreamDuringPreRoll = true;
    private PreRollListener preRollListener;

    /**
     * Delivers one queued metadata entry per run, oldest first. It removes the head of
     * metaDataList, hands its text to the service listener and broadcasts it as a METADATA event.
     * A null or empty list makes the run do nothing; a non-empty list needs
     * onDemandServiceListener set.
     */
    protected Runnable sendMetaDataTask = new Runnable() {

        @Override
        public void run() {
            if (metaDataList != null && metaDataList.size() > 0) {
                MetaData md = metaDataList.remove(0);
                if (md != null) {
                    onDemandServiceListener.setMetadata(md.metadata);
                    Bundle bundle = new Bundle();
                    bundle.putString("metadata", md.metadata);
                    fireMetadataAudioEvent(bundle);
                }
            }
        }
    };

    protected ArrayList<MetaData> metaDataList;

    /**
     * Ignores a listener that is already registered, so each listener receives each event once.
     */
    public void addAudioEventListener(AudioEventListener audioEventListener) {

        if (!listeners.contains(audioEventListener)) {
            listeners.add(audioEventListener);
        }
    }

    /**
     * Remove the provided audio event listener
     * <p> No action if listener is not registered.
     *
     * @param audioEventListener
     * @see <code>addAudioEventListener()</code>
     */
    public void removeAudioEventListener(AudioEventListener audioEventListener) {

        listeners.remove(audioEventListener);
    }

    protected void fireAudioEvent(PlayerState state) {

        fireAudioEvent(state, null);
    }

    /**
     * Sends the event only when the state differs from the last one sent; PROGRESS is the
     * exception and is always sent. For example, BUFFERING, BUFFERING, PLAYING reaches listeners
     * as BUFFERING, PLAYING, and the bundle of the dropped repeat is lost.
     */
    protected void fireAudioEvent(PlayerState state, Bundle bundle) {

        if (lastState != state || state == PlayerState.PROGRESS) {
            lastState = state;
            // Events sent from here are tagged ON_DEMAND, while fireMetadataAudioEvent tags its
            // events LIVE.
            AudioEvent event = new AudioEvent(this, state, AudioEvent.AudioType.ON_DEMAND, bundle);
            for (AudioEventListener audioEventListener : listeners) {
                audioEventListener.audioEventReceived(event);
            }
        }
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    private AimPlayerNotification.Builder mNotificationBuilder;

    public AimPlayerNotification.Builder getNotificationBuilder() {
        return mNotificationBuilder;
    }

    public void setNotificationBuilder(AimPlayerNotification.Builder notificationBuilder) {
        mNotificationBuilder = notificationBuilder;
    }

    /**
     * Must run before the other calls. It sets appContext, which initPhoneStateListener reads,
     * builds the static locks that lock() uses, creates the default notification builder, opens
     * the info database and fetches the bitmap cache used by the URL-based image updates.
     */
    void onCreate(Service onDemandService) {
        this.onDemandService = onDemandService;
        appContext = onDemandService.getApplicationContext();
        initPhoneStateListener();

        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_NAME);
        // Not reference counted, so one release frees the Wi-Fi lock no matter how many acquires
        // came before; lock() also checks isHeld before each call.
        wifiLock.setReferenceCounted(false);
        mNotificationBuilder = new AimPlayerNotification.Builder();
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
        infoManager = OnDemandInfoManager.getInstance(appContext);
        infoManager.openDb();
        bitmapCacheManager = BitmapCacheManager.getInstance();
    }

    /**
     * Passing LISTEN_NONE stops call-state callbacks; the info database is then closed and
     * dropped.
     */
    void onDestroy() {
        if (telephonyManager != null && phoneStateListener != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Release info db
        if (infoManager != null) {
            infoManager.closeDb();
            infoManager = null;
        }
    }

    /**
     * Fetches the audio and telephony services and registers a listener that pauses playback for
     * incoming or active calls and resumes it afterwards.
     */
    private void initPhoneStateListener() {
        Log.e("initPhoneStateListener ()");

        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {

            // True only while the current pause was caused by a call, so the idle state resumes
            // only playback that this listener paused.
            boolean pausedFromPhoneInterrupt = false;

            @SuppressWarnings("deprecation")
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {

                    case TelephonyManager.CALL_STATE_IDLE:

                        // On call end, playback is resumed only if it is still paused. If the user
                        // already resumed during the call, the toggle is skipped and only the flag
                        // is cleared.
                        if (pausedFromPhoneInterrupt) {
                            if (isPaused())
                                pauseResumeStreaming();
                            pausedFromPhoneInterrupt = false;
                        }
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:

                        // Off-hook pauses only when playing and not already paused. If a ringing
                        // call already paused playback and set the flag, this branch finds it
                        // paused and leaves the flag set, so call end still resumes.
                        if (isPlaying() && !isPaused()) {
                            pausedFromPhoneInterrupt = true;
                            pauseResumeStreaming();
                        }
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:

                        // Handled the same way as off-hook, so playback pauses as soon as the
                        // phone rings.
                        if (isPlaying() && !isPaused()) {
                            pausedFromPhoneInterrupt = true;
                            pauseResumeStreaming();
                        }
                        break;
                }
            }
        };
        // Call-state callbacks run from here until onDestroy unregisters the listener with
        // LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void clean() {
    }

    public void setListener(OnDemandServiceListener onDemandServiceListener) {

        this.onDemandServiceListener = onDemandServiceListener;
    }

    public OnDemandServiceListener getListener() {

        return this.onDemandServiceListener;
    }

    /**
     * Replaces the playlist with one item whose high- and low-quality URLs are both lqUrl, so
     * getMediaURL returns it on any network. Looping is switched off.
     */
    public void setSelectedStream(String lqUrl, String title, String description) {

        // Set single stream item to playlist
        playlist = new ArrayList<OnDemandItem>();
        OnDemandItem stream = new OnDemandItem();
        playlist.add(stream);
        stream.title = title;
        stream.description = description;
        stream.lqUrl = lqUrl;
        stream.hqUrl = lqUrl;

        loop = false;
    }

    /**
     * Same as the three-argument form, but also sets the item id, which isPlayed and
     * getOnDemandInfo use to look up stored progress.
     */
    public void setSelectedStream(String id, String lqUrl, String title, String description) {

        // Set single stream item to playlist
        playlist = new ArrayList<OnDemandItem>();
        OnDemandItem stream = new OnDemandItem();
        playlist.add(stream);
        stream.id = id;
        stream.title = title;
        stream.description = description;
        stream.lqUrl = lqUrl;
        stream.hqUrl = lqUrl;

        loop = false;
    }

    /**
     * Copies the array into a new list. A start index at or past the end falls back to 0; for
     * example, three items with index 5 start at 0.
     */
    public void setSelectedStreamList(OnDemandItem[] streams, int playlistIdx, boolean loop) {

        playlist = new ArrayList<OnDemandItem>(Arrays.asList(streams));
        this.playlistIdx = playlistIdx;
        if (this.playlistIdx >= playlist.size())
            this.playlistIdx = 0;
        this.loop = loop;
    }

    /*
     * As above
     */
    public void setSelectedStreamList(ArrayList<OnDemandItem> streams, int playlistIdx, boolean loop) {
        // Keeps the caller's list by reference, so later changes the caller makes to that list
        // change the playlist too.
        playlist = streams;
        this.playlistIdx = playlistIdx;
        if (this.playlistIdx >= playlist.size())
            this.playlistIdx = 0;
        this.loop = loop;
    }

    /**
     * Needs a playlist set and playlistIdx within its bounds.
     */
    public OnDemandItem getSelectedStream() {

        return this.playlist.get(playlistIdx);
    }

    /**
     * Registers the noisy-audio receiver, asks for audio focus, sets up the remote controls below
     * O and reports PLAYING to them. Any exception on this path is swallowed, so a failure leaves
     * the later steps undone without telling the caller.
     */
    public void startStreaming() {
        try {
            appContext.registerReceiver(noisyAudioStreamReceiver, intentFilter);
            tryToGetAudioFocus();
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                initRemoteControls();
            }
            updateRemoteControlPlayerState(PlayerState.PLAYING);
        } catch (Exception e) {
        }
    }

    public void setUrlDecorationListener(UrlDecorationListener urlDecorationListener) {

        this.urlDecorationListener = urlDecorationListener;
    }

    /**
     * Below Lollipop the state maps onto RemoteControlClient states: BUFFERING also shows as
     * playing, and anything other than PLAYING, BUFFERING or PAUSED shows as stopped. From
     * Lollipop on, the media session is refreshed, and its state comes from isPaused and isPlaying
     * rather than from the argument.
     */
    public void updateRemoteControlPlayerState(PlayerState state) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mRemoteControlClientCompat != null) {
                if (state == PlayerState.PLAYING || state == PlayerState.BUFFERING) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                } else if (state == PlayerState.PAUSED) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                } else {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                }
            }
        } else {
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }

    /**
     * Stores the start offset, then runs the normal start path.
     */
    public void startStreaming(int seekAtStartPosition) {
        this.seekAtStartPosition = seekAtStartPosition;
        startStreaming();
    }

    public void stopStreaming() {
    }

    /**
     * Callers use this as a toggle in both directions: on noisy audio, on calls and on focus
     * changes. In this class it only refreshes the lock-screen controls, rebuilding the remote
     * control client below API 26 and refreshing the media session from API 26 on.
     */
    public void pauseResumeStreaming() {
        if (android.os.Build.VERSION.SDK_INT < 26) {
            initRemoteControls();
        } else {
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }

    public void pause() {
        if (android.os.Build.VERSION.SDK_INT < 26) {
            initRemoteControls();
        } else {
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }

    public void resume() {
        if (android.os.Build.VERSION.SDK_INT < 26) {
            initRemoteControls();
        } else {
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }

    /**
     * Needs mMediaButtonReceiverComponent, which initRemoteControl(Class) sets. Each call builds a
     * new RemoteControlClientCompat whose pending intent broadcasts ACTION_MEDIA_BUTTON to that
     * component, registers it and the media button receiver with the AudioManager, and enables the
     * previous, play/pause and next keys.
     */
    private void initRemoteControls() {
        Intent restartIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        restartIntent.setComponent(mMediaButtonReceiverComponent);
        mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(onDemandService, 0, restartIntent, 0));
        MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);
        RemoteControlHelper.registerRemoteControlClient(audioManager, mRemoteControlClientCompat);
        mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
    }

    /**
     * Go to the next track
     *
     * @param seekAtStartPosition
     */
    public void next(int seekAtStartPosition) {
        this.seekAtStartPosition = seekAtStartPosition;
        next();
    }

    /**
     * Go to the next track
     */
    public void next() {
        // Does nothing when there is no next index (-1). Otherwise NEXT and then STOPPED are fired
        // before streaming restarts on the new index; they are different states, so fireAudioEvent
        // passes both.
        int idx = getOnDemandNextPlaylistIdx();
        if (idx > -1) {
            playlistIdx = idx;
            fireAudioEvent(PlayerState.NEXT);
            fireAudioEvent(PlayerState.STOPPED);
            startStreaming();
        }
    }

    /**
     * Go to the previous track
     *
     * @param seekAtStartPosition
     */
    public void previous(int seekAtStartPosition) {
        this.seekAtStartPosition = seekAtStartPosition;
        previous();
    }

    /**
     * Go to the previous track
     */
    public void previous() {
        // Mirrors next(): it does nothing on -1, otherwise it fires PREVIOUS and STOPPED and
        // restarts streaming at the new index.
        int idx = getOnDemandPreviousPlaylistIdx();
        if (idx > -1) {
            playlistIdx = idx;
            fireAudioEvent(PlayerState.PREVIOUS);
            fireAudioEvent(PlayerState.STOPPED);
            startStreaming();
        }
    }

    /**
     * Set the duration to seek forwards
     *
     * @param seekDuration
     */
    public void setForwardSeekDuration(int seekDuration) {
        forwardSeekDuration = seekDuration;
    }

    /**
     * Seek ahead X milliseconds in the current ondemand stream
     */
    public void forward() {
        // Works in milliseconds. For example, position 1,000,000 plus the default step of 300,000
        // gives 1,300,000; with a duration of 1,200,000 that is not below the duration, so next()
        // runs instead of a seek.
        long forwardTo = getPosition() + forwardSeekDuration;
        if (forwardTo < getDuration()) seekTo((int) forwardTo);
        else next();
    }

    /**
     * Set the duration to seek backwards
     *
     * @param seekDuration
     */
    public void setRewindSeekDuration(int seekDuration) {
        rewindSeekDuration = seekDuration;
    }

    /**
     * Rewind X milliseconds in the current ondemand stream
     */
    public void rewind() {
        // For example, position 10,000 minus the default 15,000 gives -5,000, so the method seeks
        // to 0 instead.
        long rewindTo = getPosition() - rewindSeekDuration;
        if (rewindTo > 0) seekTo((int) rewindTo);
        else seekTo(0);
    }

    /**
     * Returns true is the on-demand stream is paused
     *
     * @return
     */
    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Returns false in this class. The pause, notification, focus and phone logic here all read
     * the playing state through this method.
     */
    public boolean isPlaying() {
        return false;
    }

    /**
     * Seek to the specified location in milliseconds
     *
     * @param position Location in milliseconds
     */
    public void seekTo(int position) {
        // Here the method only reports the direction: a target below the current position fires
        // SEEK_BACKWARD, a target above it fires SEEK_FORWARD, and an equal target fires nothing.
        int currentPosition = getPosition();
        if (position < currentPosition) {
            fireAudioEvent(PlayerState.SEEK_BACKWARD);
        } else if (position > currentPosition) {
            fireAudioEvent(PlayerState.SEEK_FORWARD);
        }
    }

    public void mute() {
    }

    public void unMute() {
    }

    public PlayerState getState() {

        return this.currentState;
    }

    /**
     * Return the Url currently specified for playback
     *
     * @return Url currently specified for playback
     */
    public String getMediaURL() {

        // Uses hqUrl on Wi-Fi or LAN and lqUrl otherwise.
        OnDemandItem stream = playlist.get(playlistIdx);
        return (Utils.isNetworkWiFiOrLan(onDemandService)) ? stream.hqUrl : stream.lqUrl;
    }

    /**
     * Return the next position in the playlist or -1 no one was found.
     *
     * @return
     */
    public int getOnDemandNextPlaylistIdx() {

        return getOnDemandNextPlaylistIdx(playlistIdx);
    }

    /**
     * Return the next position in the playlist or -1 no one was found.
     *
     * @return
     */
    public int getOnDemandNextPlaylistIdx(int fromIdx) {

        // Returns -1 when no playlist has been set.
        if (playlist == null)
            return -1;

        int idx = -1;
        // Each shuffled call pushes fromIdx onto the history, even when the caller is only
        // querying, so that previous can step back. The draw is uniform over the whole playlist; a
        // draw equal to fromIdx is redrawn once, and the second draw is kept as it is. Played
        // items are not skipped in shuffle mode.
        if (shuffle) {
            shuffleHistory.add(0, fromIdx);
            int random = shuffleRandom.nextInt(playlist.size());
            if (random == fromIdx)
                random = shuffleRandom.nextInt(playlist.size());
            idx = random;
        } else {
            // Sequential order. For example, in a list of 3, index 1 gives 2, and index 2 gives 0
            // with loop on or -1 with loop off.
            int newIdx = (fromIdx < playlist.size() - 1) ? fromIdx + 1 : (loop && fromIdx == playlist.size() - 1) ? 0 : -1;
            // Landing back on the current playlistIdx counts as nothing found, which stops the
            // played-item recursion from circling. For example: size 3, loop on, current 1, items
            // 2 and 0 played. The lookup goes 1→2 (played), 2→0 (played), 0→1, which equals
            // current, so it returns -1.
            if (newIdx != playlistIdx) {
                idx = newIdx;
                // A played item is skipped by searching again from that item's index.
                if (newIdx != -1 && ignorePlayed && isPlayed(idx))
                    idx = getOnDemandNextPlaylistIdx(newIdx);
            }
        }
        return idx;
    }

    /**
     * Return the previous position in the playlist or -1 no one was found.
     *
     * @return
     */
    public int getOnDemandPreviousPlaylistIdx() {

        return getOnDemandPreviousPlaylistIdx(playlistIdx);
    }

    /**
     * Return the previous position in the playlist or -1 no one was found.
     *
     * @return
     */
    public int getOnDemandPreviousPlaylistIdx(int fromIdx) {

        if (playlist == null)
            return -1;

        int idx = -1;
        // Shuffled previous pops the index most recently pushed by next; with an empty history it
        // falls back to sequential order.
        if (shuffle && shuffleHistory.size() > 0) {
            idx = shuffleHistory.remove(0);
        } else {
            // For example, from 0 in a list of 4 this gives 3 with loop on and -1 with loop off.
            int newIdx = (fromIdx > 0) ? fromIdx - 1 : (loop && fromIdx == 0) ? playlist.size() - 1 : -1;
            if (newIdx != playlistIdx) {
                idx = newIdx;
                if (newIdx != -1 && ignorePlayed && isPlayed(idx))
                    idx = getOnDemandPreviousPlaylistIdx(newIdx);
            }
        }
        return idx;
    }

    /**
     * Set whether played items in the OnDemand playlist should be ignored, and at what
     * percentage listened an item is deemed as being played
     * @param ignorePlayed Whether to ignore played items
     * @param playedPercent At what percentage listened an item is deemed as being played
     */
    public void setOnDemandIgnorePlayed(boolean ignorePlayed, int playedPercent) {
        this.ignorePlayed = ignorePlayed;
        this.playedPercent = playedPercent;
    }

    /**
     * Looks up stored progress by the item's id, and an item with no stored info counts as
     * unplayed. For example, position 2700 with duration 3000 gives 90, which meets the default of
     * 90. Any exception from the calculation also leaves the item unplayed.
     */
    private boolean isPlayed(int idx) {
        boolean ret = false;
        OnDemandInfo info = getOnDemandInfo(playlist.get(idx).id);
        if (info != null) {
            try {
                if ((info.position * 100) / info.duration >= playedPercent)
                    ret = true;
            } catch (Exception e) {
            }
        }
        return ret;
    }

    public int getCurrentPlaylistIdx() {
        return playlistIdx;
    }

    /**
     * Ignores the current index and any index at or past the end. Otherwise it switches the index,
     * fires STOPPED if playing and restarts streaming.
     */
    public void setCurrentPlaylistIdx(int newIdx) {
        if (playlist == null)
            return;

        if (playlistIdx != newIdx && newIdx < playlist.size()) {
            playlistIdx = newIdx;
            if (isPlaying()) {
                fireAudioEvent(PlayerState.STOPPED);
            }
            startStreaming();
        }
    }

    /**
     * Applies the same bounds as setCurrentPlaylistIdx, but only moves the index, with no events
     * and no restart.
     */
    public void updateCurrentPlaylistIdx(int newIdx) {
        if (playlist == null)
            return;

        if (playlistIdx != newIdx && newIdx < playlist.size()) {
            playlistIdx = newIdx;
        }
    }

    public int getDuration() {
        return 0;
    }

    public int getPosition() {
        return 0;
    }

    /**
     * Each acquire and release is guarded by isHeld, so repeated calls with the same value do
     * nothing extra and the wake lock's count never goes above one. Both locks are static and come
     * from onCreate.
     */
    protected void lock(boolean locked) {

        if (locked) {
            if (!wakeLock.isHeld())
                wakeLock.acquire();
        } else if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (locked) {
            if (!wifiLock.isHeld())
                wifiLock.acquire();
        } else if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    public boolean onDemandListenerIsNull() {
        return onDemandServiceListener == null;
    }

    public OnDemandInfo getOnDemandInfo(String id) {
        if (infoManager != null)
            return infoManager.getOnDemandInfo(id);
        else
            return null;
    }

    public void clearOnDemandInfo() {
        if (infoManager != null)
            infoManager.reset();
    }

    /* Reconfigure according to audio focus settings */
    void tryToGetAudioFocus() {
    }

    /**
     * Called when audio focus has been gained.
     */
    @Override
    public void onGainedAudioFocus() {

        // Playback resumes only when an earlier focus loss paused it and asked for a restart, and
        // only if it is still paused; the request is then cleared. When a current item exists, the
        // remote control is refreshed with its text either way.
        mAudioFocus = AudioFocus.Focused;

        // restart media player
        if (isPlaying() && restartOnGainedAudioFocus && focusHandlingEnabled) {
            if (isPaused())
                pauseResumeStreaming();
            restartOnGainedAudioFocus = false;
        }

        if (playlist != null && playlistIdx < playlist.size()) {
            OnDemandItem stream = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(stream.title, stream.description, mDummyAlbumArt);
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck, boolean restartOnGainedAudioFocus) {

        // With ducking allowed, playback continues. Otherwise it pauses unless muted or not
        // playing, and the restart request is recorded only in that pausing case. In every case
        // the lock-screen controls are then released: the media session is marked inactive from O
        // on, and the receiver and client are unregistered below O.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        if (!canDuck && !muted && isPlaying() && focusHandlingEnabled) {
            if (!isPaused())
                pauseResumeStreaming();
            this.restartOnGainedAudioFocus = restartOnGainedAudioFocus;
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            com.renvolia.framework.utils.MediaSessionHandler.getInstance(com.renvolia.framework.controller.MainApplication.getInstance()).setInactive();
        } else {
            MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);
            RemoteControlHelper.unregisterRemoteControlClient(audioManager, mRemoteControlClientCompat);
        }
    }

    void giveUpAudioFocus() {
    }

    /**
     * Returns without effect if no builder is set. Builds the notification against this service
     * with the current media-button config, so setMediaButtons has to be called beforehand for the
     * config to apply. The image becomes the large icon reused by later redraws.
     */
    public void initNotification(Class<?> receiverClass, String resourceName, Bitmap image) {
        if (mNotificationBuilder == null) return;

        notificationLargeImage = image;
        notify = mNotificationBuilder
                .setService(onDemandService)
                .setMediaButtonConfig(mediaButtonConfig)
                .build(onDemandService, receiverClass);

        notify.setOnDemand(true);
    }

    /**
     * Adds the new-behaviour flag to the build. It dereferences the builder directly, so a builder
     * must be set; onCreate creates one.
     */
    public void initNotification(Class<?> receiverClass, String resourceName, Bitmap image, boolean newBehaviour) {
        notificationLargeImage = image;
        notify = mNotificationBuilder
                .setService(onDemandService)
                .setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(newBehaviour)
                .build(onDemandService, receiverClass);
        notify.setOnDemand(true);
    }

    /**
     * Also passes whether the new-style notification runs in the foreground, and has the same
     * builder precondition as the form above.
     */
    public void initNotification(Class<?> receiverClass, String resourceName, Bitmap image, boolean newBehaviour, boolean showInForeground) {
        notificationLargeImage = image;
        notify = mNotificationBuilder
                .setService(onDemandService)
                .setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(newBehaviour)
                .setShowNewNotificationInForeground(showInForeground)
                .build(onDemandService, receiverClass);
        notify.setOnDemand(true);
    }

    public void setMediaButtons(MediaButtonConfig mediaButtonConfig) {
        this.mediaButtonConfig = mediaButtonConfig;
    }

    /**
     * Sets the ticker text and shows the notification while playing, otherwise cancels it
     *
     * @param tickerText Ticker text of the notification
     */
    public void showNotification(String tickerText) {

        // Stores the ticker text even when the notification ends up cancelled because nothing is
        // playing.
        AimPlayerNotificationProtocol notificationProtocol = getNotify();
        if (notificationProtocol == null) return;
        notificationProtocol.setTickerText(tickerText);

        if (isPlaying()) notificationProtocol.showNotification();
        else notificationProtocol.cancel(NOTIFICATION_ID);
    }

    /**
     * Shows the notification while playing, otherwise cancels it
     */
    public void showNotification() {

        AimPlayerNotificationProtocol notificationProtocol = getNotify();
        if (notificationProtocol == null) return;

        if (isPlaying()) notificationProtocol.showNotification();
        else notificationProtocol.cancel(NOTIFICATION_ID);
    }

    public void hideNotification() {
        AimPlayerNotificationProtocol notificationProtocol = getNotify();
        if (notificationProtocol != null) {
            notificationProtocol.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Refreshes the notification text from the current playlist item: its title, its description
     * and no third line. This needs a playlist whenever a notification exists.
     */
    public void updateNotification() {
        if (notify != null) {
            OnDemandItem stream = playlist.get(playlistIdx);
            notificationLine1 = stream.title;
            notificationLine2 = stream.description;
            notificationLine3 = null;
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, null, isPlaying(), paused);
        }
    }

    public void updateNotification(String line2) {
        if (notify != null) {
            OnDemandItem stream = playlist.get(playlistIdx);
            notificationLine1 = stream.title;
            // A null line2 falls back to the item's description.
            notificationLine2 = (line2 == null) ? stream.description : line2;
            notificationLine3 = null;
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, null, isPlaying(), paused);
        }
    }

    public void updateNotification(int smallResourceId, Bitmap largeImage, String line1, String line2) {
        // An id of -1 keeps the current small icon; the same rule holds in the other overloads
        // that check for it.
        if (smallResourceId != -1)
            notificationSmallImageId = smallResourceId;
        notificationLargeImage = largeImage;
        notificationLine1 = line1;
        notificationLine2 = line2;
        notificationLine3 = null;
        if (notify != null) notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), paused);
    }

    public void updateNotification(int resourceId, String imageUrl, String line1, String line2) {
        if (resourceId != -1)
            notificationSmallImageId = resourceId;
        notificationLargeImageUrl = imageUrl;
        notificationLine1 = line1;
        notificationLine2 = line2;
        notificationLine3 = null;
        // The large image is fetched or taken from the cache by updateNotificationFromUrl, which
        // then redraws.
        updateNotificationFromUrl();
    }

    public void updateNotification(int smallResourceId, Bitmap largeImage, String line1, String line2, String line3) {
        if (smallResourceId != -1)
            notificationSmallImageId = smallResourceId;
        notificationLargeImage = largeImage;
        notificationLine1 = line1;
        notificationLine2 = line2;
        notificationLine3 = line3;
        if (notify != null) notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), paused);
    }

    public void updateNotification(int resourceId, String imageUrl, String line1, String line2, String line3) {
        if (resourceId != -1)
            notificationSmallImageId = resourceId;
        notificationLargeImageUrl = imageUrl;
        notificationLine1 = line1;
        notificationLine2 = line2;
        notificationLine3 = line3;
        updateNotificationFromUrl();
    }

    public void updateNotification(int resourceId, Bitmap image) {
        if (resourceId != -1)
            notificationSmallImageId = resourceId;
        notificationLargeImage = image;
        if (notify != null) notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), paused);
    }

    public void updateNotification(int resourceId, String imageUrl) {
        // Unlike the other overloads, this one stores the icon id as given, -1 included.
        notificationSmallImageId = resourceId;
        notificationLargeImageUrl = imageUrl;
        updateNotificationFromUrl();
    }

    public void updateNotificationFromUrl() {
        if (notificationLargeImageUrl != null) {
            // A cached bitmap is stored and the notification is redrawn with it straight away.
            Bitmap fromCache = bitmapCacheManager.getBitmapFromMemCache(notificationLargeImageUrl);
            // A cache hit replaces the large image and redraws at once.
            if (fromCache != null) {
                notificationLargeImage = fromCache;
                if (notify != null)
                    notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), paused);
            } else {
                // A cache miss loads the image asynchronously at 72x72. The redraw in the callback
                // uses the text fields as they are when the image arrives, so text changed in the
                // meantime is shown with it. The loaded bitmap is not stored in the cache here.
                if (appContext != null && !Utils.isEmpty(notificationLargeImageUrl)) {
                    Glide.with(appContext)
                            .asBitmap()
                            .load(notificationLargeImageUrl)
                            .apply(new RequestOptions().override(NOTIFICATION_IMAGE_SIZE, NOTIFICATION_IMAGE_SIZE))
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    notificationLargeImage = resource;
                                    if (notify != null)
                                        notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), paused);
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {}
                            });
                }
            }
        } else {
            // Without a URL, the redraw passes no large image, although notificationLargeImage
            // keeps its value for the overloads that reuse it.
            if (notify != null) notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, null, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), paused);
        }
    }

    public void setMinimalNotifications(boolean minimalNotifications) {
        this.minimalNotifications = minimalNotifications;
    }

    /**
     * Sets the default lock-screen art from the launcher drawable and the media-button receiver
     * component that initRemoteControls targets.
     */
    public void initRemoteControl(Class receiverClassName) {

        mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        mMediaButtonReceiverComponent = new ComponentName(onDemandService, receiverClassName);
    }

    /**
     * Nothing is sent when there is no playlist or the index is past the end. The media session
     * gets two updates: one with the item's title and description through
     * updateRemoteControlClientCompat, then one with the notification lines, and the later post is
     * applied last.
     */
    public void refreshRemotControl() {
        if (playlist != null && playlistIdx < playlist.size()) {
            OnDemandItem stream = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(stream.title, stream.description, mDummyAlbumArt);
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }


    /**
     * Update the image in the lock screen
     *
     * @param resourceId The resourceId of the new imageview
     */
    public void updateRemoteControl(int resourceId) {
        // Decodes the resource as the new art and refreshes only the media session.
        mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), resourceId);
        updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
    }

    /**
     * Update the image in the lock screen
     *
     * @param bitmap The bitmap that will become the new lock screen image
     */
    public void updateRemoteControl(Bitmap bitmap) {
        // A null bitmap, or a failure while drawing, clears the art rather than keeping an older
        // image.
        if (bitmap != null) {
            try {
                // The target band is 288 wide and 162 tall (y from 63 to 225): a 16:9 area centred
                // in a 288x288 square, with 63-pixel margins above and below. A 1280x720 image
                // fits it exactly; other shapes are stretched to fill the band.
                RectF targetRect = new RectF(0, 288 - 225, 288, 288 - 63);
                Bitmap outputBM = Bitmap.createBitmap(288, 288, bitmap.getConfig());
                Canvas canvas = new Canvas(outputBM);
                canvas.drawColor(Color.TRANSPARENT);
                canvas.drawBitmap(bitmap, null, targetRect, null);
                mDummyAlbumArt = outputBM;
            } catch (Exception e) {
                mDummyAlbumArt = null;
            }
        } else
            mDummyAlbumArt = null;

        if (playlist != null && playlistIdx < playlist.size()) {
            OnDemandItem stream = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(stream.title, stream.description, mDummyAlbumArt);
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }

    /**
     * With fitToSquare, the same 16:9 band inside a 288 square is used; otherwise the bitmap is
     * used as given. A failure, such as a null bitmap while fitting, falls back to the launcher
     * drawable.
     */
    public void updateRemoteControl(Bitmap bitmap, boolean fitToSquare) {
        try {
            if (fitToSquare) {
                RectF targetRect = new RectF(0, 288 - 225, 288, 288 - 63);
                Bitmap outputBM = Bitmap.createBitmap(288, 288, bitmap.getConfig());
                Canvas canvas = new Canvas(outputBM);
                canvas.drawColor(Color.TRANSPARENT);
                canvas.drawBitmap(bitmap, null, targetRect, null);
                mDummyAlbumArt = outputBM;
            } else {
                mDummyAlbumArt = bitmap;
            }
        } catch (Exception e) {
            mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        }
        if (playlist != null && playlistIdx < playlist.size()) {
            OnDemandItem stream = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(stream.title, stream.description, mDummyAlbumArt);
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }

    // Similar to above but as a way to do no fitting bitmap to square
    public void updateRemoteControl(Bitmap bitmap, int targetWidth, int targetHeight) {
        try {
            Bitmap outputBM = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            float sourceWidth = bitmap.getWidth();
            float sourceHeight = bitmap.getHeight();
            Canvas canvas = new Canvas(outputBM);
            float scale = targetWidth / sourceWidth;
            float y = targetHeight - (sourceHeight * scale);
            Matrix m = new Matrix();
            m.postTranslate(0, y / 2);
            // preScale after postTranslate makes the matrix scale first and translate second, so
            // the vertical shift is measured in target pixels.
            m.preScale(scale, scale);
            Paint paint = new Paint();
            // Filtering smooths the scaled image instead of sampling nearest pixels.
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bitmap, m, paint);
            mDummyAlbumArt = outputBM;
        } catch (Exception e) {
            mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        }
        if (playlist != null && playlistIdx < playlist.size()) {
            OnDemandItem stream = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(stream.title, stream.description, mDummyAlbumArt);
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }

    /**
     * The third argument is the artwork, and it also replaces mDummyAlbumArt. Album and artist
     * both take line2, empty text becomes "-", and the duration sent is a fixed value. Errors from
     * the client are logged, and the media session is still updated afterwards.
     */
    public void updateRemoteControlClientCompat(String line1, String line2, Bitmap line3) {
        if (remoteControlRefreshEnabled) {
            if (mRemoteControlClientCompat != null) {
                try {
                    mDummyAlbumArt = line3;
                    RemoteControlClientCompat.MetadataEditorCompat editor = mRemoteControlClientCompat
                            .editMetadata(true)
                            .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, (Utils.isEmpty(line2)) ? "-" : line2)
                            .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, (Utils.isEmpty(line2)) ? "-" : line2)
                            .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, (!Utils.isEmpty(line1)) ? line1 : "-")
                            .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 123456);
                    if (applyImageToRemoteControl){
                        editor.putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, mDummyAlbumArt);
                    }
                    editor.apply();
                } catch (Exception e) {
                    Log.e(e.getMessage());
                }
            }
            updateMediaSessionMetadata(line1, line2, mDummyAlbumArt);
        }
    }

    /**
     * Needs a playlist. A cache hit updates the controls at once with the current item's text. A
     * miss loads the image asynchronously at 72x72, and the callback reads whichever item is
     * current when it fires, so art for an old track can appear with a newer track's text. An
     * empty URL loads nothing.
     */
    public void updateRemoteControl(String imageUrl) {
        if (playlist == null) return;

        Bitmap fromCache = bitmapCacheManager.getBitmapFromMemCache(imageUrl);
        final OnDemandItem stream = playlist.get(playlistIdx);
        if (fromCache != null) {
            mDummyAlbumArt = fromCache;
            updateRemoteControlClientCompat(stream.title, stream.description, mDummyAlbumArt);
        } else {
            if (appContext != null && !Utils.isEmpty(imageUrl)) {
                Glide.with(appContext)
                        .asBitmap()
                        .load(imageUrl)
                        .apply(new RequestOptions().override(NOTIFICATION_IMAGE_SIZE, NOTIFICATION_IMAGE_SIZE))
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                mDummyAlbumArt = resource;
                                OnDemandItem current = playlist.get(playlistIdx);
                                updateRemoteControlClientCompat(current.title, current.description, mDummyAlbumArt);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {}
                        });
            }
            remoteControlImageUrl = imageUrl;
        }
    }

    /**
     * Sets the metadata of the media session associated with
     * this {@link Service}.
     *
     * @param line1  The first line in the notification
     * @param line2  The second line in the notification
     * @param albumArtBitmap The image the user should see in their lockscreen
     */
    private void updateMediaSessionMetadata(final String line1, final String line2, final Bitmap albumArtBitmap) {
        // Skipped entirely when the application reports Android Auto as enabled.
        if (MainApplication.getInstance().isAndroidAutoEnabled()) {
            return;
        }
        // Posted to the main thread, so callers on any thread can use it and updates apply in the
        // order they were posted. The service is checked again when the task runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onDemandService == null) {
                    return;
                }
                try {
                    // Below O the posted task does nothing; on those versions the remote control
                    // client carries the metadata.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        MediaSessionHandler mediaSessionHandler = MediaSessionHandler.getInstance(com.renvolia.framework.controller.MainApplication.getInstance());
                        MediaMetadataCompat.Builder mediaMetadataCompatBuilder = new MediaMetadataCompat.Builder();

                        // The session is switched inactive and back to active on each update,
                        // which also reactivates it after onLostAudioFocus has marked it inactive.
                        mediaSessionHandler.setInactive();
                        mediaSessionHandler.setActive();

                        boolean isPaused = isPaused();
                        boolean isPlaying = isPlaying();

                        int state;
                        // Paused takes precedence over playing, and when neither holds the state
                        // is STOPPED.
                        if (isPaused) {
                            state = PlaybackStateCompat.STATE_PAUSED;
                        } else if (isPlaying) {
                            state = PlaybackStateCompat.STATE_PLAYING;
                        } else {
                            state = PlaybackStateCompat.STATE_STOPPED;
                        }

                        // Reports an unknown position at normal speed and advertises play, pause,
                        // toggle, skip and seek-style actions for media controllers.
                        mediaSessionHandler.setPlaybackState(new PlaybackStateCompat.Builder().setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime()).setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_PLAY_PAUSE).build());

                        mediaMetadataCompatBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, (Utils.isEmpty(line1)) ? "-" : line1);
                        mediaMetadataCompatBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, (Utils.isEmpty(line2)) ? "-" : line2);
                        mediaMetadataCompatBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, (Utils.isEmpty(line1)) ? "-" : line1);
                        mediaMetadataCompatBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, (!Utils.isEmpty(line2)) ? line2 : "-");
                        if (applyImageToRemoteControl){
                            mediaMetadataCompatBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, albumArtBitmap);
                        }
                        mediaSessionHandler.setMetadata(mediaMetadataCompatBuilder.build());
                    }
                } catch(ClassCastException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the playing flag; a pre-roll player that is already running is left as it is.
     */
    public void setPreRollUrl(String preRollUrl) {
        this.preRollUrl = preRollUrl;
        preRollPlaying = false;
    }

    public boolean isPreRollPlaying() {
        return preRollPlaying;
    }

    public void startPreRoll() {
        // Saved because stopPreRoll sets preRollUrl to null.
        final String url = preRollUrl;
        if (preRollPlaying) {
            //Just in case someone has called start preroll again!
            stopPreRoll();
            // stopPreRoll has just fired PRE_ROLL_STOPPED, so fireAudioEvent drops this repeat.
            fireAudioEvent(PlayerState.PRE_ROLL_STOPPED);
        }
        preRollPlaying = true;
        if (onDemandServiceListener != null)
            onDemandServiceListener.setState(PlayerState.BUFFERING);
        fireAudioEvent(PlayerState.BUFFERING);

        // The main stream is either stopped, to be restarted when the pre-roll completes, or
        // muted, to be unmuted by stopPreRoll.
        if (stopStreamDuringPreRoll) {
            stopStreaming();
        } else {
            mute();
        }
        // stopPreRoll() clears the url, so restore it
        preRollUrl = url;
        // A new player is created on each start. Its callbacks compare the player they receive
        // against preRollMediaPlayer, so callbacks from a player that has since been replaced are
        // ignored.
        preRollMediaPlayer = createPreRollMediaPlayer();
        try {
            preRollMediaPlayer.setDataSource(preRollUrl);
            // Preparation is asynchronous, and playback begins in the prepared callback.
            preRollMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // If the source cannot be set or preparation cannot start, the pre-roll is dropped and
            // the main stream is started instead.
            Log.e("Exception: " + e.getMessage());
            preRollUrl = null;
            stopPreRoll();
            startStreaming();
        }
    }

    public void stopPreRoll() {
        // STOPPED is reported only if a pre-roll was playing and a service listener exists, while
        // PRE_ROLL_STOPPED is fired on every call, subject to the repeat filter.
        if (preRollPlaying && onDemandServiceListener != null) {
            onDemandServiceListener.setState(PlayerState.STOPPED);
            fireAudioEvent(PlayerState.STOPPED);
        }
        fireAudioEvent(PlayerState.PRE_ROLL_STOPPED);
        unMute();
        preRollPlaying = false;
        preRollUrl = null;
        // The old player is reset and released on a new thread, so the caller is not blocked;
        // release still runs if reset throws.
        if (preRollMediaPlayer != null) {
            final MediaPlayer oldMediaPlayer = preRollMediaPlayer;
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
     * Builds the pre-roll player and wires its error, info, prepared and completion callbacks to
     * the pre-roll state and to the main stream.
     */
    protected MediaPlayer createPreRollMediaPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Errors from the current pre-roll player drop the pre-roll and start the main
                // stream.
                if (mp == preRollMediaPlayer) {
                    Log.e("onError [" + what + "] with extra [" + extra + "]");
                    preRollUrl = null;
                    stopPreRoll();
                    startStreaming();
                }
                // Returning false lets MediaPlayer go on to call the completion listener after the
                // error.
                return false;
            }
        });

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering start and end are reported to both the service listener and event
                // listeners as BUFFERING and PLAYING.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    if (onDemandServiceListener != null)
                        onDemandServiceListener.setState(PlayerState.BUFFERING);
                    fireAudioEvent(PlayerState.BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (onDemandServiceListener != null)
                        onDemandServiceListener.setState(PlayerState.PLAYING);
                    fireAudioEvent(PlayerState.PLAYING);
                }
                return false;
            }
        });

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts playback, announces PRE_ROLL_STARTED and then PLAYING, and begins the
                // once-a-second progress reports.
                if (mp == preRollMediaPlayer) {
                    preRollMediaPlayer.start();
                    fireAudioEvent(PlayerState.PRE_ROLL_STARTED);
                    if (onDemandServiceListener != null)
                        onDemandServiceListener.setState(PlayerState.PLAYING);
                    fireAudioEvent(PlayerState.PLAYING);
                    primarySeekBarProgressUpdater();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The flag is cleared before stopPreRoll, so natural completion does not report
                // STOPPED to the service listener. The main stream is restarted only if it was
                // stopped, because in the muted case stopPreRoll already unmutes it.
                preRollPlaying = false;
                stopPreRoll();
                if (stopStreamDuringPreRoll)
                    startStreaming();
            }
        });
        return mediaPlayer;
    }

    public void setPreRollListener(PreRollListener preRollListener) {
        this.preRollListener = preRollListener;
    }

    /**
     * Reports progress as position over duration times 100; for example, 7,500 ms into a 30,000 ms
     * clip gives 25. It reschedules itself every 1000 ms on handler while the player reports
     * playing and stops once it does not. An IllegalStateException from a reset or released player
     * ends the loop.
     */
    private void primarySeekBarProgressUpdater() {
        try {
            if (preRollMediaPlayer != null) {
                if (preRollMediaPlayer.isPlaying()) {
                    int duration = preRollMediaPlayer.getDuration();
                    if (preRollListener != null)
                        preRollListener.setProgressPercent((int) (((float) preRollMediaPlayer.getCurrentPosition() / duration) * 100));
                    Runnable notification = new Runnable() {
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

    public void setStopStreamDuringPreRoll(boolean stopStreamDuringPreRoll) {
        this.stopStreamDuringPreRoll = stopStreamDuringPreRoll;
    }

    /**
     * Unlike fireAudioEvent, this bypasses the repeat filter and leaves lastState alone, so every
     * metadata update is delivered; its events are tagged LIVE.
     */
    protected void fireMetadataAudioEvent(Bundle bundle) {
        AudioEvent mAudioEvent = new AudioEvent(this, PlayerState.METADATA, AudioEvent.AudioType.LIVE, bundle);
        for (AudioEventListener audioEventListener : listeners) {
            audioEventListener.audioEventReceived(mAudioEvent);
        }
    }

    /**
     * Both UrlDecoratedListener callbacks are empty in this class.
     */
    @Override
    public void onLiveUrlDecorated(String url) {
    }

    @Override
    public void onOnDemandUrlDecorated(String url) {
    }

    /**
     * The reason a pause happened, stored in mPauseReason.
     */
    enum PauseReason {
        UserRequest, // paused by user request
        FocusLoss, // paused because of audio focus loss
    }

    /**
     * The values for playMode, which starts at IDLE.
     */
    enum PlayMode {
        IDLE,
        BUFFERING,
        PLAYING,
        ERROR
    }

}
