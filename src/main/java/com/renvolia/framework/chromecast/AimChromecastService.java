/*
 * Mirrors the state of a cast session into an Android notification and into the lock-screen
 * controls, and turns notification or media-button intents into playback commands. onStartCommand
 * handles actions named after this class's package only while a cast session is connected, and
 * forwards each one to the matching AimChromecast call. The notification's small icon, large image
 * and two text lines live in fields; each updateNotification overload changes some of them,
 * redraws from the full stored set, then calls refreshRemoteControls. A notification is drawn only
 * after setNotificationBuilder and one of the initNotification methods have built notify.
 * refreshRemoteControls relies on the receiver component and artwork set by initRemoteControl.
 * onBind registers the service for audio events, so an IDLE event can cancel the notification.
 */
package com.renvolia.framework.chromecast;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.AudioService;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.MediaButtonHelper;
import com.renvolia.framework.player.RemoteControlClientCompat;
import com.renvolia.framework.player.RemoteControlHelper;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.BitmapCacheManager;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AimChromecastService extends AudioService implements AudioEventListener {
    private static final String TAG = "AimChromecastService";

    public static boolean focusHandlingEnabled = true;

    /**
     * Set to true to keep the notification when playback is stopped from the notification.
     */
    public static boolean useNewNotificationBehaviour = false;

    /**
     * Set to false, if the remote control widget should not change and try and maintain
     * the old information
     */
    public static boolean remoteControlRefreshEnabled = true;

    /**
     * Transport and state operations whose names match the AimChromecast calls that onStartCommand
     * makes for each intent action.
     */
    public interface AimChromecastServiceInterface {
        void stop();

        void close();

        void cleanUp();

        void play();

        void pauseResumeOnDemand();

        void next();

        void previous();

        void forward();

        void rewind();

        boolean isConnected();

        boolean isPlaying();

        boolean isPaused();
    }

    // id for notification
    protected static final int NOTIFICATION_ID = 12345678;

    // image resource id, large image and text lines for notification
    private int notificationSmallImageId = R.drawable.status;
    /**
     * Last large image shown in the notification; the URL overloads may set it to null when a
     * download fails.
     */
    private Bitmap notificationLargeImage;
    private String notificationLine1, notificationLine2;

    /**
     * Null until an initNotification method runs with a builder set; every method here that uses
     * it checks for null first, except where it has just been built.
     */
    private AimPlayerNotificationProtocol notify;
    /**
     * Must be set before any initNotification call, otherwise those calls return without creating
     * a notification.
     */
    private AimPlayerNotification.Builder notificationBuilder;

    // binder for binding service
    private IBinder mBinder = new ChromecastBinder();

    // define the audio manager
    protected AudioManager audioManager = null;

    /**
     * Live button set; it is read only when an initNotification method builds the notification.
     */
    private MediaButtonConfig mediaButtonConfig;
    /**
     * On-demand button set, used only by the initNotificationOnDemand methods.
     */
    private MediaButtonConfig mediaButtonOnDemandConfig;

    /**
     * Replaced by a new client on every refresh below Android O.
     */
    private RemoteControlClientCompat mRemoteControlClientCompat;
    /**
     * Target of the media-button broadcast intent below Android O; set by initRemoteControl.
     */
    private ComponentName mMediaButtonReceiverComponent;
    /**
     * Launcher icon decoded in initRemoteControl; the remote controls show this image, not
     * notificationLargeImage.
     */
    private Bitmap mDummyAlbumArt;
    /**
     * Cache keyed by image URL, checked by the URL overloads before downloading and filled by the
     * download task.
     */
    private BitmapCacheManager bitmapCacheManager;
    /**
     * Read on IDLE audio events to decide whether to cancel the notification.
     */
    private boolean cancelNotificationOnStop;
    private boolean applyImageToRemoteControl = true;

    public void setCancelNotificationOnStop(boolean cancelNotificationOnStop) {
        this.cancelNotificationOnStop = cancelNotificationOnStop;
    }

    // allow ignore of image in remote control (i.e. lock screen)
    public void setApplyImageToRemoteControl(boolean applyImageToRemoteControl) {
        this.applyImageToRemoteControl = applyImageToRemoteControl;
    }

    /**
     * Hands the running service to code in this package that binds to it.
     */
    public class ChromecastBinder extends Binder {
        AimChromecastService getService() {
            return AimChromecastService.this;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Registers for audio events on every bind, so IDLE states reach audioEventReceived.
        AimChromecast.getInstance().addAudioEventListener(this);
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The URL overloads use the cache without a null check, so it has to be set here before
        // any of them runs.
        bitmapCacheManager = BitmapCacheManager.getInstance();

        // setup up audio manager
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");

        if (intent != null) {
            // Intents are ignored entirely while no cast session is connected, so buttons pressed
            // after a disconnect do nothing.
            if (AimChromecast.getInstance().isConnected()) {
                final String action = intent.getAction();

                Log.d(TAG, "action: " + action);
                Log.d(TAG, "package: " + getClass().getPackage().getName());

                if (action != null) {
                    // Action strings are built from the runtime class's package plus a suffix, for
                    // this class "com.renvolia.framework.chromecast.action.PLAY"; an intent must
                    // use the same prefix to match.
                    if (action.equals(getClass().getPackage().getName() + ".action.PLAY")) {
                        Log.d(TAG, "ACTION_PLAY");
                        AimChromecast.getInstance().play();
                    } else if (action.equals(getClass().getPackage().getName() + ".action.STOP")) {
                        Log.d(TAG, "ACTION_STOP");
                        AimChromecast.getInstance().stop();
                        // Arms or disarms cancel-on-stop for the IDLE event that follows this
                        // stop.
                        cancelNotificationOnStop = !useNewNotificationBehaviour;
                    } else if (action.equals(getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND")) {
                        Log.d(TAG, "ACTION_PAUSE");
                        AimChromecast.getInstance().pauseResumeOnDemand();
                    } else if (action.equals(getClass().getPackage().getName() + ".action.PLAY_PAUSE")) {
                        Log.d(TAG, "ACTION_PLAY_PAUSE");

                        // A live stream toggles between stop and play, while on-demand content
                        // toggles pause and resume.
                        if (AimChromecast.getInstance().isLive()) {
                            if (AimChromecast.getInstance().isPlaying()) {
                                AimChromecast.getInstance().stop();
                            } else {
                                AimChromecast.getInstance().play();
                            }
                        } else {
                            AimChromecast.getInstance().pauseResumeOnDemand();
                        }

                    } else if (action.equals(getClass().getPackage().getName() + ".action.NEXT")) {
                        Log.d(TAG, "ACTION_NEXT");
                        AimChromecast.getInstance().next();
                    } else if (action.equals(getClass().getPackage().getName() + ".action.PREVIOUS")) {
                        Log.d(TAG, "ACTION_PREVIOUS");
                        AimChromecast.getInstance().previous();
                    } else if (action.equals(getClass().getPackage().getName() + ".action.FORWARD")) {
                        Log.d(TAG, "ACTION_FORWARD");
                        AimChromecast.getInstance().forward();
                    } else if (action.equals(getClass().getPackage().getName() + ".action.REWIND")) {
                        Log.d(TAG, "ACTION_REWIND");
                        AimChromecast.getInstance().rewind();
                    } else if (action.equals(getClass().getPackage().getName() + ".action.CLOSE")) {
                        Log.d(TAG, "ACTION_CLOSE");
                        AimChromecast.getInstance().close();
                    }
                }
            }
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Returns null until an initNotification method has built the notification.
     */
    public AimPlayerNotificationProtocol getNotification() {
        return notify;
    }

    public void setNotificationBuilder(AimPlayerNotification.Builder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    /**
     * Replaces only the first text line and keeps the stored image and second line; nothing is
     * updated before the cast controller is initialised.
     */
    public void updateNotification(String line1) {
        if (!AimChromecast.getInstance().isInitialised()) {
            return;
        }

        this.notificationLine1 = line1;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId,
                    notificationLargeImage, null, notificationLine1, notificationLine2,
                    AimChromecast.getInstance().isPlaying(),
                    AimChromecast.getInstance().isPaused());
        }

        refreshRemoteControls();
    }

    /**
     * Replaces the icon and the large image and keeps both text lines.
     */
    public void updateNotification(int imageIdSmall, Bitmap imageLarge) {
        if (!AimChromecast.getInstance().isInitialised()) {
            return;
        }

        this.notificationSmallImageId = imageIdSmall;
        this.notificationLargeImage = imageLarge;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId,
                    notificationLargeImage, null, notificationLine1, notificationLine2,
                    AimChromecast.getInstance().isPlaying(),
                    AimChromecast.getInstance().isPaused());
        }

        refreshRemoteControls();
    }

    /**
     * Replaces the icon, the image and both lines before redrawing.
     */
    public void updateNotification(int imageIdSmall, Bitmap imageLarge, String line1, String line2) {
        if (!AimChromecast.getInstance().isInitialised()) {
            return;
        }

        this.notificationSmallImageId = imageIdSmall;
        this.notificationLargeImage = imageLarge;
        this.notificationLine1 = line1;
        this.notificationLine2 = line2;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId,
                    notificationLargeImage, null, notificationLine1, notificationLine2,
                    AimChromecast.getInstance().isPlaying(),
                    AimChromecast.getInstance().isPaused());
        }

        refreshRemoteControls();
    }

    /**
     * Unlike the Bitmap overloads, this one has no isInitialised guard. A cached image redraws the
     * notification straight away; otherwise the redraw happens when the image is fetched, through
     * the task's onPostExecute.
     */
    public void updateNotification(int imageIdSmall, String imageUrlLarge, String line1,
                                   String line2) {
        this.notificationSmallImageId = imageIdSmall;
        this.notificationLine1 = line1;
        this.notificationLine2 = line2;

        Bitmap bitmap = bitmapCacheManager.getBitmapFromMemCache(imageUrlLarge);

        // A cache hit stores the bitmap and redraws the notification here. A miss
        // starts a download whose result, which may be null, becomes the large image.
        if (bitmap != null) {
            notificationLargeImage = bitmap;
            updateNotification();
        } else {
            SetNotificationLargeBitmapFromUrlTask task = new SetNotificationLargeBitmapFromUrlTask();
            // The download result reaches updateNotification(Bitmap) through onPostExecute, so
            // that redraw, unlike this method, is skipped if the controller is not initialised.
            task.execute(imageUrlLarge);
        }

        // Runs before any download ends, but the remote controls use the launcher art, so the
        // fetched image does not change them.
        refreshRemoteControls();
    }

    /**
     * The ticker text is passed through to this one redraw and is not stored; every later redraw
     * passes null.
     */
    public void updateNotification(int imageIdSmall, Bitmap imageLarge, String line1, String line2,
                                   String tickerText) {
        if (!AimChromecast.getInstance().isInitialised()) {
            return;
        }

        this.notificationSmallImageId = imageIdSmall;
        this.notificationLargeImage = imageLarge;
        this.notificationLine1 = line1;
        this.notificationLine2 = line2;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId,
                    notificationLargeImage, tickerText, notificationLine1, notificationLine2,
                    AimChromecast.getInstance().isPlaying(),
                    AimChromecast.getInstance().isPaused());
        }

        refreshRemoteControls();
    }

    /**
     * Unlike the four-argument URL overload, a cache hit only stores the bitmap and does not
     * redraw, so it appears at the next update; a cache miss redraws when the download ends.
     */
    public void updateNotification(int imageIdSmall, String imageUrlLarge) {
        this.notificationSmallImageId = imageIdSmall;

        Bitmap bitmap = bitmapCacheManager.getBitmapFromMemCache(imageUrlLarge);

        if (bitmap != null) {
            notificationLargeImage = bitmap;
        } else {
            SetNotificationLargeBitmapFromUrlTask task = new SetNotificationLargeBitmapFromUrlTask();
            task.execute(imageUrlLarge);
        }

        refreshRemoteControls();
    }

    /**
     * Also the download task's callback, so a failed download (null) clears the large image.
     */
    public void updateNotification(Bitmap imageLarge) {
        if (!AimChromecast.getInstance().isInitialised()) {
            return;
        }

        this.notificationLargeImage = imageLarge;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId,
                    notificationLargeImage, null, notificationLine1, notificationLine2,
                    AimChromecast.getInstance().isPlaying(),
                    AimChromecast.getInstance().isPaused());
        }

        refreshRemoteControls();
    }

    /**
     * Redraws the notification from the stored icon, image and lines, with the current playing and
     * paused flags.
     */
    public void updateNotification() {
        if (!AimChromecast.getInstance().isInitialised()) {
            return;
        }

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId,
                    notificationLargeImage, null, notificationLine1, notificationLine2,
                    AimChromecast.getInstance().isPlaying(),
                    AimChromecast.getInstance().isPaused());
        }

        refreshRemoteControls();
    }

    /**
     * Add media buttons to the notification - if not using this pass NULL
     *
     * @param mediaButtonConfig config holding the buttons, images and ops to perform for live notification
     */
    public void addMediaButtons(MediaButtonConfig mediaButtonConfig) {
        // Takes effect only at the next initNotification call, since the config is read when the
        // notification is built.
        this.mediaButtonConfig = mediaButtonConfig;
    }

    /*
     * Add media buttons to the on demand notification - if not using this pass NULL
     *
     * mediaButtonOnDemandConfig config holding the buttons, images and ops to perform
     */
    public void addOnDemandMediaButtons(MediaButtonConfig mediaButtonOnDemandConfig) {
        this.mediaButtonOnDemandConfig = mediaButtonOnDemandConfig;
    }

    /**
     * Initialise notification based on media buttons
     *
     * @param activityClass activity class passed to the notification builder
     */
    public void initNotification(Class activityClass, String artworkBasePath, Object options) {


        // Each successful call replaces notify with a newly built notification that uses the live
        // button set.
        if (notificationBuilder == null) {
            return;
        }

        notify = notificationBuilder
                .setService(this)
                .setMediaButtonConfig(mediaButtonConfig)
                .build(AimChromecastService.this, activityClass);
    }

    /**
     * Builds with the on-demand button set and then marks the result as on demand.
     */
    public void initNotificationOnDemand(Class activityClass, String artworkBasePath, Object options) {
        if (notificationBuilder == null) {
            return;
        }

        notify = notificationBuilder
                .setService(this)
                .setMediaButtonConfig(mediaButtonOnDemandConfig)
                .build(this, activityClass);

        notify.setOnDemand(true);
    }

    /**
     * Also passes both behaviour flags to the builder before building.
     */
    public void initNotification(Class activityClass, String artworkBasePath, Object options,
                                 boolean useNewNotificationBehaviour,
                                 boolean showNewNotificationInForeground) {


        if (notificationBuilder == null) {
            return;
        }

        notify = notificationBuilder
                .setService(this)
                .setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(useNewNotificationBehaviour)
                .setShowNewNotificationInForeground(showNewNotificationInForeground)
                .build(this, activityClass);
    }

    /**
     * On-demand build with both behaviour flags, then marked as on demand.
     */
    public void initNotificationOnDemand(Class activityClass, String artworkBasePath, Object options,
                                         boolean useNewNotificationBehaviour,
                                         boolean showNewNotificationInForeground) {
        if (notificationBuilder == null) {
            return;
        }

        notify = notificationBuilder
                .setService(this)
                .setMediaButtonConfig(mediaButtonOnDemandConfig)
                .setUseNewNotificationBehaviour(useNewNotificationBehaviour)
                .setShowNewNotificationInForeground(showNewNotificationInForeground)
                .build(this, activityClass);

        notify.setOnDemand(true);
    }

    /**
     * Live build that sets only the new-behaviour flag.
     */
    public void initNotification(Class activityClass, String artworkBasePath, Object options,
                                 boolean useNewNotificationBehaviour) {


        if (notificationBuilder == null) {
            return;
        }

        notify = notificationBuilder
                .setService(this)
                .setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(useNewNotificationBehaviour)
                .build(this, activityClass);
    }

    /**
     * On-demand build that sets only the new-behaviour flag, then marked as on demand.
     */
    public void initNotificationOnDemand(Class activityClass, String artworkBasePath, Object options,
                                         boolean useNewNotificationBehaviour) {
        if (notificationBuilder == null) {
            return;
        }

        notify = notificationBuilder
                .setService(this)
                .setMediaButtonConfig(mediaButtonOnDemandConfig)
                .setUseNewNotificationBehaviour(useNewNotificationBehaviour)
                .build(this, activityClass);

        notify.setOnDemand(true);
    }

    /**
     * Initialise the remote controls
     *
     * @param service class receiving the media button events
     */
    public void initRemoteControl(Class service) {
        mDummyAlbumArt = BitmapFactory.decodeResource(getResources(), R.drawable.launcher);
        // The given class receives the media-button broadcasts wired up in refreshRemoteControls.
        mMediaButtonReceiverComponent = new ComponentName(this, service);
    }

    /**
     * Refresh the remote control widget (i.e. lock screen)
     */
    public void refreshRemoteControls() {
        if (!AimChromecast.getInstance().isConnected()) {
            return;
        }

        if (!remoteControlRefreshEnabled) {
            return;
        }

        // Android O and later update the media session; older versions register a
        // RemoteControlClient with the audio manager again on each refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        } else {
            final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
            // The PendingIntent uses request code 0 and no flags, so each refresh targets the same
            // broadcast.
            mRemoteControlClientCompat = new RemoteControlClientCompat(
                    PendingIntent.getBroadcast(this,
                    0, mediaButtonIntent, 0));

            MediaButtonHelper
                    .registerMediaButtonEventReceiverCompat(audioManager,
                            mMediaButtonReceiverComponent);

            RemoteControlHelper.registerRemoteControlClient(audioManager,
                    mRemoteControlClientCompat);
            // Only play and stop are advertised below O, with no pause or skip.
            mRemoteControlClientCompat.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                            RemoteControlClient.FLAG_KEY_MEDIA_STOP);

            // A paused stream is reported as stopped here, because only two states are mapped.
            if (AimChromecast.getInstance().isPlaying()) {
                mRemoteControlClientCompat.setPlaybackState(
                        RemoteControlClient.PLAYSTATE_PLAYING);
            } else {
                mRemoteControlClientCompat.setPlaybackState(
                        RemoteControlClient.PLAYSTATE_STOPPED);
            }

            RemoteControlClientCompat.MetadataEditorCompat editor = mRemoteControlClientCompat
                    .editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, notificationLine1)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, notificationLine2);

            if (applyImageToRemoteControl) {
                // Only the launcher art is ever sent, never the downloaded notification image.
                editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                        mDummyAlbumArt);
            }

            editor.apply();
        }
    }

    private void updateMediaSessionMetadata(final String notificationLine1,
                                            final String notificationLine2,
                                            final Bitmap mDummyAlbumArt) {
        // The work is posted to the main looper, so callers on any thread update the session
        // there; the parameters hold the values at call time, while applyImageToRemoteControl is
        // read when the task runs.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        MediaSessionHandler mediaSessionHandler =
                                MediaSessionHandler.getInstance(MainApplication.getInstance());
                        mediaSessionHandler.setActive();

                        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
                        PlaybackStateCompat.Builder stateBuilder;

                        // Live content reports PLAYING or STOPPED and offers STOP but no seeking;
                        // on demand, PAUSED takes precedence over PLAYING, and fast-forward and
                        // rewind are offered instead of STOP.
                        if (AimChromecast.getInstance().isLive()) {
                            stateBuilder = new PlaybackStateCompat.Builder().setState(
                                    AimChromecast.getInstance().isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED,
                                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f,
                                    SystemClock.elapsedRealtime());

                            long actions = PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_PLAY |
                                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                    PlaybackStateCompat.ACTION_STOP |
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

                            stateBuilder.setActions(actions);
                        } else {
                            stateBuilder = new PlaybackStateCompat.Builder().setState(
                                    AimChromecast.getInstance().isPaused() ? PlaybackStateCompat.STATE_PAUSED :
                                            AimChromecast.getInstance().isPlaying() ? PlaybackStateCompat.STATE_PLAYING
                                                    : PlaybackStateCompat.STATE_STOPPED,
                                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f,
                                    SystemClock.elapsedRealtime());

                            long actions = PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_PLAY |
                                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                    PlaybackStateCompat.ACTION_FAST_FORWARD |
                                    PlaybackStateCompat.ACTION_REWIND;

                            stateBuilder.setActions(actions);
                        }
                        mediaSessionHandler.setPlaybackState(stateBuilder.build());

                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                                Utils.isEmpty(notificationLine1) ? "-" : notificationLine1);
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                                Utils.isEmpty(notificationLine2) ? "-" : notificationLine2);
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                                Utils.isEmpty(notificationLine1) ? "-" : notificationLine1);
                        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                                Utils.isEmpty(notificationLine2) ? "-" : notificationLine2);

                        if (applyImageToRemoteControl) {
                            // A missing or recycled bitmap is left out, and the metadata is sent
                            // without artwork.
                            if (mDummyAlbumArt != null && !mDummyAlbumArt.isRecycled()) {
                                metadataBuilder.putBitmap(
                                        MediaMetadataCompat.METADATA_KEY_ART,
                                        mDummyAlbumArt);
                            }
                        }
                        mediaSessionHandler.setMetadata(metadataBuilder.build());

                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Shows notification on demand
     *
     * @param notifText text to show in the ticker
     */
    public void showNotification(String notifText) {
        // Does nothing until a notification has been built; otherwise it sets the ticker text and
        // then shows the notification.
        if (notify == null) return;
        notify.setTickerText(notifText);
        notify.showNotification();
    }

    /**
     * Cancels the notification
     */
    public void cancelNotification() {
        if (notify != null)
            notify.cancel(NOTIFICATION_ID);
    }

    /**
     * Cancel the notification if the stream has stopped and cancelling on stop is enabled
     */
    @Override
    public void audioEventReceived(AudioEvent audioEvent) {
        // Only the IDLE state acts, and only when cancel-on-stop is armed by the setter or by a
        // STOP action.
        if (audioEvent.state == StreamingApplication.PlayerState.IDLE) {
            if (cancelNotificationOnStop) {
                cancelNotification();
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, the cast controller is cleaned up before the service
        // stops itself.
        AimChromecast.getInstance().cleanUp();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Async - get bitmap for notification from url
     */
    class SetNotificationLargeBitmapFromUrlTask extends AsyncTask<String, Void, Bitmap> {

        public SetNotificationLargeBitmapFromUrlTask() {
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                Bitmap bitmap;
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);

                if (bitmap != null) {
                    // Only successfully decoded images are cached, so a later request for the same
                    // URL hits the cache.
                    bitmapCacheManager.addBitmapToMemoryCache(params[0], bitmap);
                }

                return bitmap;
            } catch (IOException e) {
                return null;
            } catch (Error e) {
                System.gc();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            updateNotification(result);
        }

    }


}
