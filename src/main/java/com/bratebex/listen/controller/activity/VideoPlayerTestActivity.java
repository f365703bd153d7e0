/*
 * Plays one HLS video full screen, with Cast support. onCreate gets the shared CastContext, reads
 * the title, URL and live flag from the intent, and stops the app's audio streaming and on-demand
 * playback. onResume builds a fresh VideoPlayerManager and queues the single media item. onPause
 * releases that manager and drops it, so each pause and resume pair tears playback down and
 * rebuilds it. The system bars are shown or hidden by taps, by window focus and by the manager's
 * play and stop callbacks, and showingSystemUi records which state was applied last.
 */
package com.bratebex.listen.controller.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.video.EventsVideo;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoPlayerManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.dynamite.DynamiteModule;

public class VideoPlayerTestActivity extends ListenActivity implements VideoPlayerManager.Listener {

    private static final String TAG =  VideoPlayerTestActivity.class.getSimpleName();

    private ListenMainApplication listenApp = null;

    private SimpleExoPlayer exoPlayer = null;
    private CastPlayer castPlayer = null;

    private String videoTitle;
    private String videoUrl;
    private boolean videoLive = false;

    private PlayerView viePlayer;
    private PlayerControlView vieVideoControls;

    private CastContext castContext;
    private VideoPlayerManager videoPlayerManager;

    /**
     * Starts true and changes only in hideSystemUI and showSystemUI; the tap listener reads it to
     * decide which of the two to call next.
     */
    private boolean showingSystemUi = true;

    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // CastContext.getSharedInstance throws a RuntimeException when the Cast module cannot
        // load. castContext then stays null, which makes onPause and onResume return early.
        try {
            castContext = CastContext.getSharedInstance(this);
        } catch (RuntimeException e) {
            // Walks the whole cause chain, so a LoadingException wrapped two levels deep still
            // selects the error layout. Any other RuntimeException is rethrown unchanged.
            Throwable cause = e.getCause();
            while (cause != null) {
                if (cause instanceof DynamiteModule.LoadingException) {
                    setContentView(R.layout.cast_context_error);
                    return;
                }
                cause = cause.getCause();
            }
            throw e;
        }

        listenApp = ListenMainApplication.getInstance();

        // When the framework is not initialised, no layout is inflated and viePlayer stays null,
        // so onResume skips building the manager.
        if (listenApp != null && listenApp.frameworkInitialised) {
            setContentView(R.layout.activity_video);

            Bundle bundle = getIntent().getExtras();
            // The event item wins if both extras are present. If neither is present, videoUrl
            // stays null and initPlayer only logs an error. Highlight items are always treated as
            // not live.
            if (bundle.containsKey("videoEventItem")) {
                VideoEventItem videoEventItem = (VideoEventItem) bundle.getSerializable("videoEventItem");

                videoTitle = videoEventItem.getTitle();
                videoUrl = videoEventItem.getVideoUrl();
                videoLive = videoEventItem.isLive();

            } else if (bundle.containsKey("videoHighlightItem")) {
                EventsVideo eventsVideo = (EventsVideo) bundle.getSerializable("videoHighlightItem");

                videoTitle = eventsVideo.getTitle();
                videoUrl = eventsVideo.getVideoUrl();
                videoLive = false;
            }

            Log.d(TAG, "videoLive: " + videoLive);

            viePlayer = findViewById(R.id.viePlayer);
            viePlayer.requestFocus();

            vieVideoControls = findViewById(R.id.vieVideoControls);

            // Must run after setContentView, because updateControls looks up views in the inflated
            // layout.
            updateControls(vieVideoControls);

            viePlayer.setOnClickListener(onPlayerClickListener);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#000000"));
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
            getSupportActionBar().setTitle("");

            AnalyticsManager.getInstance().sendEvent("event", "play_video", videoTitle, 1);

            // Stops the app's other audio playback so it does not play over the video.
            listenApp.stopStreaming();
            listenApp.stopOnDemand();
        }

    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();

        // castContext is null after the Cast error path, and videoPlayerManager is null if
        // onResume returned early; in both cases there is nothing to release.
        if (castContext == null || videoPlayerManager == null) {
            return;
        }

        // Nulling the field after release means the next onResume builds a new manager instead of
        // reusing a released one.
        videoPlayerManager.release();
        videoPlayerManager = null;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        if (castContext == null || viePlayer == null) {
            return;
        }

        // Built after super.onResume, and only when castContext and viePlayer exist. The activity passes itself
        // as the listener for play and stop callbacks.
        videoPlayerManager = new VideoPlayerManager(this, viePlayer, vieVideoControls, this, castContext);

        initPlayer();

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();

        if (exoPlayer != null) {
            exoPlayer.release();
        }
        if (castPlayer != null) {
            castPlayer.release();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again each time the window regains focus, because the system can bring
        // them back while focus is elsewhere.
        if(hasFocus){
            hideSystemUI();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_menu, menu);

        // Binds the Cast button to the media_route_menu_item entry of the inflated menu.
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow finishes with RESULT_OK, the same as the back key. True is returned for
        // every item, so no selection reaches the superclass.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
        }
        return true;
    }
    
    private void hideSystemUI() {
        Log.d(TAG, "hideSystemUI()");

        // With SYSTEM_UI_FLAG_IMMERSIVE the bars stay hidden until the user swipes from a screen
        // edge. The LAYOUT flags keep the content drawn behind the bars.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_FULLSCREEN
                |View.SYSTEM_UI_FLAG_IMMERSIVE);

        showingSystemUi = false;
    }

    private void showSystemUI() {
        Log.d(TAG, "showSystemUI()");
        // Keeps the same layout flags as hideSystemUI and drops only the hide flags, so the video
        // does not resize when the bars come back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        showingSystemUi = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back finishes with RESULT_OK instead of using the default back handling. Every other
            // key goes to the superclass.
            case KeyEvent.KEYCODE_BACK:

                this.setResult(RESULT_OK);
                this.finish();
                return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    public void onQueuePositionChanged(int previousIndex, int newIndex) {
    }

    private void initPlayer() {
        Log.d(TAG, "initPlayer()");

        if (videoUrl != null) {
            Log.d(TAG, "videoUrl: " + videoUrl);

            // Setting the MIME type to the HLS playlist type makes the player treat the URL as HLS
            // whatever its file extension.
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(videoUrl)
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle(videoTitle)
                            .build())
                    .setMimeType("application/x-mpegURL")
                    .build();

            videoPlayerManager.addItem(mediaItem);
            // Each resume builds a new manager, so this item is the only one in its queue and sits
            // at index 0.
            videoPlayerManager.selectQueueItem(0);

        } else {
            Log.e(TAG, "videoUrl: null");
        }

    }

    @Override
    public void onVideoPlay() {
        // Called back by VideoPlayerManager, because the activity passed itself as its listener in
        // onResume.
        hideSystemUI();
    }

    @Override
    public void onVideoStop() {
        showSystemUI();
    }

    @Override
    public void onUnsupportedTrack(int trackType) {

    }

    /**
     * Each tap flips the bars. For example, while they are hidden (showingSystemUi false) a tap
     * calls showSystemUI, and the next tap hides them again.
     */
    public View.OnClickListener onPlayerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "onPlayerClickListener()");

            Log.d(TAG, "showingSystemUi: " + showingSystemUi);

            if (showingSystemUi) {
                hideSystemUI();
            } else {
                showSystemUI();
            }

        }
    };

    public void updateControls(PlayerControlView playerControlView) {
        // For live streams the layouts with the transport controls and time display are hidden.
        // They come from activity_video, so this needs that layout to be inflated.
        if (videoLive) {
            View exoControls = findViewById(R.id.lytExoControls);
            exoControls.setVisibility(View.GONE);

            View exoTime = findViewById(R.id.lytExoTime);
            exoTime.setVisibility(View.GONE);
        }
    }

    /**
     * Logs each player event by name. Only onIsPlayingChanged acts: it hides the bars while
     * playing and shows them otherwise.
     */
    private Player.EventListener listener = new Player.EventListener() {

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Log.d(TAG, "onTimelineChanged()");
        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            Log.d(TAG, "onMediaItemTransition()");
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
            Log.d(TAG, "onTracksChanged()");
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Log.d(TAG, "onIsLoadingChanged()");
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            Log.d(TAG, "onPlaybackStateChanged()");
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Log.d(TAG, "onPlayWhenReadyChanged()");
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            Log.d(TAG, "onPlaybackSuppressionReasonChanged()");
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Log.d(TAG, "onIsPlayingChanged()");

            if (isPlaying) {
                hideSystemUI();
            } else {
                showSystemUI();
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Log.d(TAG, "onRepeatModeChanged()");
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Log.d(TAG, "onShuffleModeEnabledChanged()");
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.d(TAG, "onPlayerError()");
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

            Log.d(TAG, "onPlaybackParametersChanged()");
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            Log.d(TAG, "onPlaybackParametersChanged()");
        }
    };

}
