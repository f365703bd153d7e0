/*
 * Drives a full-screen now-playing page that shows either the live station, when the playlist is
 * empty, or the on-demand item at playlistIdx, with matching controls, artwork, station colours
 * and a horizontal strip of related audibles. onCreate builds the views and listeners. onResume
 * subscribes to the related-audibles feed, the current-station feed and the tracklist feed, whose
 * notifications reach update(), and onPause unsubscribes; between those two calls a one-second
 * handler task polls the cast connection. Player events arrive through audioEventReceived and
 * drive the seek bar, time labels and live and skip controls. For on-demand items of type
 * listenagain a bottom-sheet tracklist is fed from tracklistFeed, and clearTracklist removes it
 * when initRelatedAudibles finds another kind of item or the screen is destroyed. Many view
 * updates are moved onto the UI thread with runOnUiThread or View.post, which lets feed and player
 * callbacks call them.
 */
package com.bratebex.listen.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.Slide;
import android.transition.Transition;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.NowPlayingAudiblesAdapter;
import com.bratebex.listen.controller.adapter.TracklistAdapter;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.NowPlayingPageManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.StationSkipManager;
import com.bratebex.listen.model.StreamProgressManager;
import com.bratebex.listen.model.TracklistFeed;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.OnSwipeTouchListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

/**
 * Extends ListenActivity, from which it takes app, listenApp, handler, lytControls and
 * thisActivity, plus the update and audio-event hooks it overrides and calls through to with
 * super.
 */
public class NowPlayingActivity extends ListenActivity {

    /**
     * Delay in milliseconds between cast-connection polls; castMonitorTask reposts itself with
     * this delay, so polling repeats about once a second while the screen is resumed.
     */
    private static final int CAST_MONITOR_UPDATE_TIME_MS = 1000;

    /**
     * Seek steps in milliseconds for the rewind and forward handlers: 30,000 ms is 30 seconds and
     * 300,000 ms is five minutes.
     */
    private static final int SKIP_BACK_MS = 30000;
    private static final int SKIP_FORWARD_30_SECS_MS = 30000;
    private static final int SKIP_FORWARD_5_MINS_MS = 300000;

    private Toolbar tlbMain;

    private SeekBar skProgress;

    private RecyclerView recItems;
    /**
     * Holds the related-audible items that audiblesAdapter shows; the adapter receives getItems()
     * once at construction, and the code changes the list only through clearItems or updateItems
     * on the manager followed by notifyDataSetChanged.
     */
    private NowPlayingPageManager nowPlayingPageManager;
    private NowPlayingAudiblesAdapter audiblesAdapter;

    /**
     * Live badges for the standard and the seekable radio layouts; assigned by updateControls, and
     * updateLive does nothing while they are still null.
     */
    private LinearLayout lytLive;
    private LinearLayout lytLiveSeekable;

    /**
     * Last cast connection state seen; seeded in onCreate and updated by castMonitorTask, which
     * compares against it to spot a new connection.
     */
    private boolean chromecastConnected = false;

    /**
     * Created per activity instance, so each screen has its own tracklist feed; configured and
     * started by initTrackList and stopped by clearTracklist.
     */
    private TracklistFeed tracklistFeed = new TracklistFeed();
    private TracklistAdapter tracklistAdapter;
    /**
     * Bottom-sheet controller for the tracklist panel; null until initTrackList runs and set back
     * to null by clearTracklist.
     */
    private BottomSheetBehavior trackListBehaviour;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_now_playing);

        // If the app or framework is not ready the method stops here with only the layout
        // inflated, so none of the listeners, adapters or controls below are set up.
        if (app == null || listenApp == null || !listenApp.frameworkInitialised) {
            return;
        }

        setTitle(listenApp.getLanguageString("access_now_playing_page"));

        // This page view and the drawer open event further down pair with the close event sent
        // from onDestroy.
        AnalyticsManager.getInstance().sendPageView("/drawer/");

        // LAYOUT

        Transition fade = new Slide();
        // One Slide transition of 375 ms serves both the enter and the exit animation.
        fade.setDuration(375L);

        // Exclude the status bar from the transition.
        fade.excludeTarget(android.R.id.statusBarBackground, true);

        // Slide in transition
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setEnterTransition(fade);

        // Slide out transition
        window.setExitTransition(fade);

        // The card can only be sized once the container has a real height, so the work waits for
        // the first global layout.
        FrameLayout lytNowPlaying = findViewById(R.id.lytNowPlaying);
        lytNowPlaying.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The card would ideally be a square of the screen width less both margins, plus
                // the info strip. Example: width 1080, margins 100 and info 200 give 1180; in a
                // 1400 px container the card spans the full width at 1180 tall, but in a 1000 px
                // container it becomes 800 wide by 1000 tall.
                float fullWidth = app.getResources().getDisplayMetrics().widthPixels;
                float contentMargin = getResources().getDimension(R.dimen.very_large_size) * 2;
                float contentWidth = fullWidth - contentMargin;

                float infoHeight = getResources().getDimension(R.dimen.now_playing_podcast_info_height);
                float height = contentWidth + infoHeight;

                if (height < lytNowPlaying.getHeight()) {
                    int w = Toolbar.LayoutParams.MATCH_PARENT;
                    int h = (int) height;
                    ((CardView) findViewById(R.id.carNowPlaying)).setLayoutParams(new FrameLayout.LayoutParams(w, h));
                } else {
                    int w = (int) (lytNowPlaying.getHeight() - infoHeight);
                    int h = lytNowPlaying.getHeight();
                    ((CardView) findViewById(R.id.carNowPlaying)).setLayoutParams(new FrameLayout.LayoutParams(w, h));
                }

                // The listener removes itself after the first pass, so later layouts never resize
                // the card again.
                lytNowPlaying.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        tlbMain = (Toolbar) findViewById(R.id.tlbMain);
        // Every toolbar layout change reapplies the station colours and logo through
        // updateStationBranding.
        tlbMain.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateStationBranding();
            }
        });
        // A downward swipe on the toolbar, or on the root view below, closes the screen, the same
        // as the up arrow and the back key.
        tlbMain.setOnTouchListener(new OnSwipeTouchListener(NowPlayingActivity.this) {
            @Override
            public void onPressDown(MotionEvent e) {
                Log.d("SWI onPressDown()");
            }

            @Override
            public void onSwipeDown() {
                Log.d("SWI onSwipeDown()");
                close();
            }
        });
        // Initial colour only; updateStationBranding later replaces it with the station or item
        // colour.
        tlbMain.setBackgroundColor(listenApp.getAppColor());

        skProgress = (SeekBar) findViewById(R.id.skProgress);
        // Drags on the seek bar only preview the time; the actual seek happens when the touch
        // ends, in seekBarChangeListener.
        skProgress.setOnSeekBarChangeListener(seekBarChangeListener);

        setSupportActionBar(tlbMain);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("");
            ab.setSubtitle("");
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayUseLogoEnabled(false);

            // The minimise icon is tinted white and becomes the up indicator, which
            // onOptionsItemSelected turns into close().
            Drawable upArrow = getResources().getDrawable(R.drawable.minimise);

            upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

            ab.setHomeAsUpIndicator(upArrow);
            ab.setHomeActionContentDescription(listenApp.getLanguageString("access_now_playing_dismiss_button"));
        }

        // Chooses this screen's drawables for the inherited play, pause and stop button fields.
        pauseButtonResourceId = R.drawable.pause_button;
        stopButtonResourceId = R.drawable.stop_button;
        playButtonResourceId = R.drawable.play_button;

        // The related-audibles strip scrolls horizontally; item clicks go to the three listeners
        // declared further down.
        recItems = findViewById(R.id.recItems);
        nowPlayingPageManager = new NowPlayingPageManager();
        audiblesAdapter = new NowPlayingAudiblesAdapter(nowPlayingPageManager.getItems());
        audiblesAdapter.setAudibleButtonListener(onAudibleButtonListener);
        audiblesAdapter.setViewAllButtonListener(onViewAllButtonListener);
        audiblesAdapter.setSignInButtonListener(onSignInButtonListener);
        LinearLayoutManager btManager = new LinearLayoutManager(app);
        btManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recItems.setHasFixedSize(true);
        recItems.setLayoutManager(btManager);
        recItems.setAdapter(audiblesAdapter);
        recItems.setVisibility(View.VISIBLE);

        // Content descriptions are set once here, from the playing state at the moment of
        // creation.
        initControlsAccessibility();

        // Must run before anything that reads lytControls, lytLive or lytLiveSeekable, such as
        // updateLive and updateCanSkip, since this is where those fields are assigned.
        updateControls();

        findViewById(R.id.root).setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeDown() {
                close();
            }
        });

        AnalyticsManager.getInstance().sendEvent("menu", "drawer", "open", 0);

        // Decides whether the related strip or the tracklist is shown for the current item, then
        // reloads the related items.
        initRelatedAudibles();
        // The related-audibles feed is started here only when neither the live nor the on-demand
        // player reports PLAYING; onDestroy stops it in either case.
        if (listenApp.getCurrentStreamingState() != StreamingApplication.PlayerState.PLAYING &&
                listenApp.getCurrentOnDemandState() != StreamingApplication.PlayerState.PLAYING) {
            listenApp.startRelatedAudiblesFeed();
        }
        // Seeding with the current state means a cast session already running when the screen
        // opens is not reported as a new connection.
        chromecastConnected = AimChromecast.getInstance().isConnected();
    }

    @Override
    public void onPause() {
        // Mirrors the registrations in onResume, so feed notifications stop reaching update()
        // while the screen is in the background.
        if (listenApp != null) {
            listenApp.relatedAudiblesFeed.deleteObserver(this);
            listenApp.currentStationFeed.deleteObserver(this);
            tracklistFeed.deleteObserver(this);
        }

        // Stops the one-second cast poll; onResume starts it again.
        cancelCastMonitorTimer();

        super.onPause();
    }

    @Override
    public void onResume() {
        // java.util.Observable ignores a second addObserver of the same observer, so registering
        // here after initTrackList has registered does not cause duplicate notifications.
        if (listenApp != null) {
            listenApp.relatedAudiblesFeed.addObserver(this);
            listenApp.currentStationFeed.addObserver(this);
            tracklistFeed.addObserver(this);
        }

        setCastMonitorTimer();

        // Re-reads the live state and reloads related items each time the screen comes back to the
        // foreground.
        updateLive(StationManager.getInstance().isLive());

        Log.d("15M Refresh list");
        refresh();

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AnalyticsManager.getInstance().sendEvent("menu", "drawer", "close", 0);

        if (listenApp != null) {
            // Stops the related-audibles feed, then stops the tracklist feed and hides its bottom
            // sheet through clearTracklist.
            listenApp.relatedAudiblesFeed.stopFeed();
            clearTracklist();
        }

        removeActivityFromTransitionManager(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("CC onCreateOptionsMenu()");

        // Clearing before inflating keeps repeated calls from duplicating items; the cast button
        // is then added to the fresh menu.
        menu.clear();
        getMenuInflater().inflate(R.menu.now_playing_menu, menu);

        initCastButton(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The up arrow closes through close() rather than the default up navigation.
        if (itemId == android.R.id.home) {
            close();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is routed through close() as well, and reported as handled.
            case KeyEvent.KEYCODE_BACK:
                close();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Station stepping is blocked for non-premium users of a premium app. Otherwise the station
     * changes, the now-playing view is rebuilt, the old station's related items are cleared at
     * once, colours are reapplied and the home page, if present, is refreshed.
     */
    public void onPreviousButtonListener(View view) {
        if (listenApp.isAppPremium() && !listenApp.isUserPremium()) {
            showPremiumDialog(0);
        } else {
            StationManager.getInstance().previous();

            updateNowPlaying();
            nowPlayingPageManager.clearItems();
            audiblesAdapter.notifyDataSetChanged();
            tint();

            if (HomeFragment.getInstance() != null) {
                HomeFragment.getInstance().refresh();
            }
        }
    }

    /**
     * Same flow as onPreviousButtonListener, stepping to the following station.
     */
    public void onNextButtonListener(View view) {
        if (listenApp.isAppPremium() && !listenApp.isUserPremium()) {
            showPremiumDialog(0);
        } else {
            StationManager.getInstance().next();

            updateNowPlaying();
            nowPlayingPageManager.clearItems();
            audiblesAdapter.notifyDataSetChanged();
            tint();

            if (HomeFragment.getInstance() != null) {
                HomeFragment.getInstance().refresh();
            }
        }
    }

    public void onRadioStartButtonListener(View view) {
        android.util.Log.d("HLS", "onRadioStartButtonListener()");
    }

    /**
     * Asks StationManager to bring the station stream back to live.
     */
    public void onRadioLiveButtonListener(View view) {
        android.util.Log.d("HLS", "onRadioLiveButtonListener()");
        StationManager.getInstance().returnToLive();
    }

    /**
     * Skipping is for premium users only; others get the premium dialog for the current station's
     * entry in allStationsFeed. While casting, a message is shown instead. If the stream is
     * playing the track is skipped, with a message when skipTrack returns false; if not, pressing
     * skip starts streaming instead.
     */
    public void onSkipButtonListener(View view) {
        android.util.Log.d("HLS", "onSkipButtonListener()");

        if (listenApp.isUserPremium()) {
            if (AimChromecast.getInstance().isConnected()) {
                Toast.makeText(this, listenApp.getLanguageString("now_playing_skip_unavailable_chromecast"), Toast.LENGTH_LONG).show();
            } else {
                if (listenApp.isPlaying()) {
                    if (!StationManager.getInstance().skipTrack()) {
                        Toast.makeText(this, listenApp.getLanguageString("now_playing_skip_unavailable"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    listenApp.startStreaming();
                }
            }
        } else {
            showPremiumDialog(0, listenApp.allStationsFeed.getStationListItem(listenApp.currentStation.getId()), true);
        }
    }

    /**
     * While on demand is playing or paused it seeks to 100 ms and resumes if paused; otherwise the
     * player is stopped and startOnDemand(0) is called. In both cases the bar and times are reset
     * to zero straight away rather than waiting for a PROGRESS event.
     */
    public void onRestartButtonListener(View view) {
        if (app.isOnDemandPlaying() || app.isOnDemandPaused()) {
            listenApp.seekOnDemand(100);
            if (listenApp.isOnDemandPaused()) {
                listenApp.pauseResumeOnDemand();
            }
        } else {
            app.stopOnDemand();
            app.startOnDemand(0);
        }

        setTimeOnDemandSeekBar(0, listenApp.getOnDemandDuration());
        setTimeOnDemandTimeInfo(0, listenApp.getOnDemandDuration());
    }

    /**
     * Seeks back 30 s without going below zero: 45,000 ms goes to 15,000, while 20,000 ms gives
     * -10,000 and so seeks to 0. Bar and times are updated at once.
     */
    public void onRewindButtonListener(View view) {
        long position = listenApp.getOnDemandPosition() - SKIP_BACK_MS;
        if (position > 0) {
            listenApp.seekOnDemand((int) position);
            setTimeOnDemandSeekBar((int) position, listenApp.getOnDemandDuration());
            setTimeOnDemandTimeInfo((int) position, listenApp.getOnDemandDuration());
        } else {
            listenApp.seekOnDemand(0);
            setTimeOnDemandSeekBar(0, listenApp.getOnDemandDuration());
            setTimeOnDemandTimeInfo(0, listenApp.getOnDemandDuration());
        }
    }

    /**
     * Seeks ahead 30 s without passing the end: on a 600,000 ms item, 500,000 goes to 530,000,
     * while 590,000 would reach 620,000 and so seeks to exactly 600,000.
     */
    public void onForward30SecsButtonListener(View view) {
        long position = listenApp.getOnDemandPosition() + SKIP_FORWARD_30_SECS_MS;
        if (position < listenApp.getOnDemandDuration()) {
            listenApp.seekOnDemand((int) position);
            setTimeOnDemandSeekBar((int) position, listenApp.getOnDemandDuration());
            setTimeOnDemandTimeInfo((int) position, listenApp.getOnDemandDuration());
        } else {
            listenApp.seekOnDemand(listenApp.getOnDemandDuration());
            setTimeOnDemandSeekBar(listenApp.getOnDemandDuration(), listenApp.getOnDemandDuration());
            setTimeOnDemandTimeInfo(listenApp.getOnDemandDuration(), listenApp.getOnDemandDuration());
        }
    }

    /**
     * Shows or hides the expanded podcast details panel that updateNowPlaying fills in.
     */
    public void onShowMoreButtonListener(View view) {
        findViewById(R.id.lytPodcastShowMoreInfo).setVisibility(View.VISIBLE);
    }

    public void onShowLessButtonListener(View view) {
        findViewById(R.id.lytPodcastShowMoreInfo).setVisibility(View.GONE);
    }

    /**
     * Opens the more page for the live station's id; onPodcastMoreButtonListener opens the
     * on-demand equivalent.
     */
    public void onMoreButtonListener(View view) {
        startStationMoreActivity(listenApp.currentStation.getId());
    }

    public void onPodcastMoreButtonListener(View view) {
        startOnDemandMoreActivity();
    }

    // NOW PLAYING

    @Override
    public void updateNowPlaying() {
        Log.d("NOWP updateNowPlaying()");

        // All view work runs on the UI thread; any exception is printed and ignored, leaving the
        // views as they were at the point it was thrown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Controls are updated first, so they are current even when the skip-buffering
                    // check below returns early and leaves artwork and text untouched.
                    updateControls();

                    if (listenApp.isSkipBuffering()) {
                        return;
                    }

                    // show station images, title and sub-title

                    ImageView imgNowPlaying = (ImageView) findViewById(R.id.imgNowPlaying);
                    TextView txtNowPlayingLine1 = (TextView) findViewById(R.id.txtNowPlayingLine1);
                    TextView txtNowPlayingLine2 = (TextView) findViewById(R.id.txtNowPlayingLine2);

                    // An empty playlist means live radio: the station info panel is shown and the
                    // podcast panel hidden.
                    if (listenApp.playlist.size() == 0) {
                        findViewById(R.id.lytInfo).setVisibility(View.VISIBLE);
                        findViewById(R.id.lytPodcastInfo).setVisibility(View.GONE);
                        Log.d("NOWP listenApp.isPlaying(): " + listenApp.isPlaying());

                        // For app stations the show info comes from appStationsFeed instead of
                        // currentStationFeed; it is used only when there is no now-playing item.
                        StationListItem slItem = listenApp.currentStationFeed.getStationListItem(listenApp.currentStation.getId());
                        if (listenApp.isCurrentStationAppStation()) {
                            slItem = listenApp.appStationsFeed.getStationListItem(listenApp.currentStation.getId());
                        }

                        // Priority: now-playing event data first, then the station list item's
                        // show data, then the station's hero image and description.
                        NowPlayingItem item = listenApp.getNowPlayingItem();
                        if (item != null) {
                            if (item.eventImageUrl != null) {
                                GlideApp.with(NowPlayingActivity.this)
                                        .load(item.eventImageUrl)
                                        .transition(withCrossFade())
                                        .into(imgNowPlaying);
                            } else {
                                GlideApp.with(NowPlayingActivity.this)
                                        .load(listenApp.currentStation.getHeroUrl())
                                        .transition(withCrossFade())
                                        .into(imgNowPlaying);
                            }

                            // Song title and artist are shown only when both are non-null and
                            // non-empty; otherwise the station name and description take their
                            // place.
                            if (item.eventSongTitle != null &&
                                    !item.eventSongTitle.isEmpty() &&
                                    item.eventSongArtist != null &&
                                    !item.eventSongArtist.isEmpty()) {
                                txtNowPlayingLine1.setText(item.eventSongTitle);
                                txtNowPlayingLine2.setText(item.eventSongArtist);
                            } else {
                                txtNowPlayingLine1.setText(listenApp.getCurrentStationName());
                                txtNowPlayingLine2.setText(listenApp.currentStation.getDescription());
                            }
                        } else if (slItem != null) {
                            if (slItem.getShowImageUrl() != null) {
                                GlideApp.with(NowPlayingActivity.this)
                                        .load(slItem.getShowImageUrl())
                                        .transition(withCrossFade())
                                        .into(imgNowPlaying);
                                // Only the second line depends on whether show data exists; the
                                // first line is the station name in this branch either way.
                                txtNowPlayingLine2.setText(slItem.getShowInfo());
                            } else {
                                GlideApp.with(NowPlayingActivity.this)
                                        .load(listenApp.currentStation.getHeroUrl())
                                        .transition(withCrossFade())
                                        .into(imgNowPlaying);
                                txtNowPlayingLine2.setText(listenApp.currentStation.getDescription());
                            }

                            txtNowPlayingLine1.setText(listenApp.getCurrentStationName());
                        } else {
                            GlideApp.with(NowPlayingActivity.this)
                                    .load(listenApp.currentStation.getHeroUrl())
                                    .transition(withCrossFade())
                                    .into(imgNowPlaying);

                            txtNowPlayingLine1.setText(listenApp.getCurrentStationName());
                            txtNowPlayingLine2.setText(listenApp.currentStation.getDescription());
                        }
                    } else {
                        // The playlist entry at playlistIdx is cast to AudibleOnDemandItem, so
                        // every playlist entry must be of that type.
                        AudibleOnDemandItem currentOnDemand = (AudibleOnDemandItem) listenApp.playlist.get(listenApp.playlistIdx);
                        if (currentOnDemand != null) {
                            Log.d("currentOnDemand.type: " + currentOnDemand.type);

                            String logoUrl = currentOnDemand.imageUrl;
                            if (currentOnDemand.imageUrl != null) {
                                GlideApp.with(NowPlayingActivity.this)
                                        .load(logoUrl)
                                        .transition(withCrossFade())
                                        .into(imgNowPlaying);
                            } else {
                                // With no item image, the hero image of the station named by the
                                // deepLinkDefaultStation config value is shown instead.
                                StationItem stationItem;

                                String deepLinkDefaultStation = listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation");
                                stationItem = listenApp.initFeed.getStation(deepLinkDefaultStation);

                                GlideApp.with(NowPlayingActivity.this)
                                        .load(stationItem.getHeroUrl())
                                        .transition(withCrossFade())
                                        .into(imgNowPlaying);
                            }

                            // Podcast episodes use the dedicated podcast panel, filling both its
                            // compact lines and the show-more details; other on-demand types reuse
                            // the station panel with title and description.
                            if (currentOnDemand.type.equals("podcast_episode")) {
                                findViewById(R.id.lytInfo).setVisibility(View.GONE);
                                findViewById(R.id.lytPodcastInfo).setVisibility(View.VISIBLE);

                                logoUrl = currentOnDemand.imageUrl;

                                ImageView imgPodcast = (ImageView) findViewById(R.id.imgPodcast);
                                if (logoUrl != null) {
                                    imgPodcast.setVisibility(View.VISIBLE);
                                    GlideApp.with(NowPlayingActivity.this)
                                            .load(logoUrl)
                                            .transition(withCrossFade())
                                            .into(imgPodcast);
                                } else {
                                    imgPodcast.setVisibility(View.GONE);
                                }

                                TextView txtNowPlayingPodcastLine1 = (TextView) findViewById(R.id.txtNowPlayingPodcastLine1);
                                TextView txtNowPlayingPodcastLine2 = (TextView) findViewById(R.id.txtNowPlayingPodcastLine2);
                                TextView txtNowPlayingPodcastLine3 = (TextView) findViewById(R.id.txtNowPlayingPodcastLine3);

                                txtNowPlayingPodcastLine1.setText(currentOnDemand.show);
                                txtNowPlayingPodcastLine2.setText(currentOnDemand.title);
                                txtNowPlayingPodcastLine3.setText(listenApp.getLanguageString("now_playing_podcast_show_more"));
                                txtNowPlayingPodcastLine3.setTextColor(listenApp.getAppColor());

                                ImageView imgShowMore = (ImageView) findViewById(R.id.imgShowMore);
                                if (logoUrl != null) {
                                    imgShowMore.setVisibility(View.VISIBLE);
                                    GlideApp.with(NowPlayingActivity.this)
                                            .load(logoUrl)
                                            .transition(withCrossFade())
                                            .into(imgShowMore);
                                } else {
                                    imgShowMore.setVisibility(View.GONE);
                                }

                                TextView txtShowMoreLine1 = (TextView) findViewById(R.id.txtShowMoreLine1);
                                TextView txtShowMoreLine2 = (TextView) findViewById(R.id.txtShowMoreLine2);
                                TextView txtShowMoreLine3 = (TextView) findViewById(R.id.txtShowMoreLine3);
                                TextView txtShowMoreSeasonEpisode = (TextView) findViewById(R.id.txtShowMoreSeasonEpisode);
                                TextView txtShowMoreShowNotesTitle = (TextView) findViewById(R.id.txtShowMoreShowNotesTitle);
                                TextView txtShowMoreShowNotes = (TextView) findViewById(R.id.txtShowMoreShowNotes);

                                txtShowMoreLine1.setText(currentOnDemand.show);
                                txtShowMoreLine2.setText(currentOnDemand.title);
                                txtShowMoreLine3.setText(listenApp.getLanguageString("now_playing_podcast_show_less"));
                                txtShowMoreLine3.setTextColor(listenApp.getAppColor());
                                String season = listenApp.getLanguageString("now_playing_podcast_season");
                                String episode = listenApp.getLanguageString("now_playing_podcast_episode");

                                // The show is looked up by name so getSeasonEpisodeInfo can build
                                // the season and episode line from the localised words.
                                ShowItem item = listenApp.showsFeed.getShowItemByName(currentOnDemand.show);
                                String seasonEpisode = currentOnDemand.getSeasonEpisodeInfo(season, episode, item);
                                txtShowMoreSeasonEpisode.setText(seasonEpisode);
                                txtShowMoreSeasonEpisode.setTextColor(listenApp.getAppColor());
                                txtShowMoreShowNotesTitle.setText(listenApp.getLanguageString("episode_preview_show_notes"));
                                txtShowMoreShowNotesTitle.setTextColor(listenApp.getAppColor());
                                txtShowMoreShowNotes.setText(currentOnDemand.description);
                            } else {
                                findViewById(R.id.lytInfo).setVisibility(View.VISIBLE);
                                findViewById(R.id.lytPodcastInfo).setVisibility(View.GONE);

                                txtNowPlayingLine1.setText(currentOnDemand.title);
                                txtNowPlayingLine2.setText(currentOnDemand.description);
                            }

                            // Restores bar and times from the saved progress for this item id,
                            // when there is any; PROGRESS events move them on from there.
                            OnDemandInfo info = app.getOnDemandInfo(String.valueOf(currentOnDemand.id));
                            if (info != null) {
                                setTimeOnDemandSeekBar(info.position, info.duration);
                                setTimeOnDemandTimeInfo(info.position, info.duration);
                            }
                        }
                    }

                    // updatePlayStopButton is passed the on-demand player state in both the live
                    // and the on-demand branch.
                    updatePlayStopButton(listenApp.getCurrentOnDemandState());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the given header logo into the toolbar's station image with a cross-fade.
     */
    private void updateToolbarLogo(String url) {
        ImageView imgLogo = (ImageView) findViewById(R.id.imgStation);

        GlideApp.with(thisActivity)
                .load(url)
                .transition(withCrossFade())
                .into(imgLogo);
    }

    /**
     * Runs on toolbar layout changes and from tint(), applying one background colour and header
     * logo across the screen.
     */
    private void updateStationBranding() {
        if (listenApp != null) {
            // setCurrentStationInfo runs first so the colour and logo getters below describe the
            // current station.
            listenApp.setCurrentStationInfo();

            int backgroundColour = listenApp.getCurrentStationBackgroundColor();
            String headerLogoUrl = listenApp.getHeaderLogoUrl();

            // Live: the current station's header logo with its background colour. On demand:
            // colour and logo of the station named by stationCode when initFeed knows it,
            // otherwise the app background colour with the logo left as getHeaderLogoUrl().
            if (listenApp.playlist.size() == 0) {
                headerLogoUrl = listenApp.currentStation.getHeaderLogoUrl();
            } else {
                AudibleOnDemandItem currentOnDemand = (AudibleOnDemandItem) listenApp.playlist.get(listenApp.playlistIdx);
                if (currentOnDemand.stationCode != null) {
                    if (listenApp.initFeed.containsStation(currentOnDemand.stationCode)) {
                        StationItem stationItem = listenApp.initFeed.getStation(currentOnDemand.stationCode);
                        backgroundColour = listenApp.getStationColor(stationItem.getId());
                        headerLogoUrl = listenApp.getStationHeaderLogoUrl(stationItem.getId());
                    } else {
                        backgroundColour = listenApp.getAppBackgroundColor();
                    }
                } else {
                    backgroundColour = listenApp.getAppBackgroundColor();
                }
            }

            // The same colour goes to the related-item cards, the toolbar, the root view and the
            // controls.
            audiblesAdapter.setStationColor(backgroundColour);

            updateToolbarLogo(headerLogoUrl);

            tlbMain.setBackgroundColor(backgroundColour);

            // Exceptions from these two calls are ignored so the toolbar changes above still
            // stand; lytControls is only assigned once updateControls has run.
            try {
                findViewById(R.id.root).setBackground(new ColorDrawable(backgroundColour));

                lytControls.setBackgroundColor(backgroundColour);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Writes the visible times and their spoken forms for accessibility; nothing is written when
     * txtProgress is not found in the layout.
     */
    protected void setTimeOnDemandTimeInfo(int progress, int duration) {
        TextView txtProgress = (TextView) findViewById(R.id.txtProgress);
        TextView txtDuration = (TextView) findViewById(R.id.txtDuration);

        if (txtProgress != null) {
            txtProgress.setText(getTimeFromMs(progress));
            txtProgress.setContentDescription("Progress " + getAccesibleTimeFromMs(progress));
            txtDuration.setText(getTimeFromMs(duration));
            txtDuration.setContentDescription("Duration " + getAccesibleTimeFromMs(duration));
        }
    }

    /**
     * Converts milliseconds to a 0 to 100 percentage with integer division: progress 90,000 of
     * 360,000 gives 25. Zero or negative progress or duration gives 0, which also keeps duration
     * out of the divisor. Primary and secondary progress are set to the same value.
     */
    protected void setTimeOnDemandSeekBar(int progress, int duration) {
        int pct = 0;
        if (progress > 0 && duration > 0) {
            pct = (int) (progress * 100 / duration);
        }

        skProgress.setProgress((int) pct);
        skProgress.setSecondaryProgress((int) pct);
    }

    // UPDATE AUDIBLES

    public void refresh() {
        Log.d("refresh()");

        // Refreshes the feed's audibles and rebuilds the strip on the UI thread; stationId is
        // passed only in live mode and is null while an on-demand item plays. Any exception is
        // dropped without a trace.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    listenApp.relatedAudiblesFeed.updateAllAudibles();

                    String stationId = null;
                    if (listenApp.playlist.size() == 0) {
                        stationId = listenApp.currentStation.getId();
                    }

                    nowPlayingPageManager.updateItems(listenApp.relatedAudiblesFeed, stationId);
                    audiblesAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        Log.d("update()");

        // The base class handles the notification first; this method then reacts according to
        // which observable sent it, compared by identity.
        super.update(observable, data);

        if (observable == listenApp.relatedAudiblesFeed) {
            Log.d("observable == relatedAudiblesFeed");
            refresh();
        } else if (observable == listenApp.currentStationFeed) {
            Log.d("SHA observable == listenApp.currentStationFeed");

            // Station feed changes matter only in live mode; during on-demand playback the view is
            // left alone.
            if (listenApp.playlist.size() == 0) {
                updateNowPlaying();
            }
        } else if (observable == tracklistFeed) {
            android.util.Log.d("IMD", "observable == listenApp.tracklistFeed");

            // Shows the tracklist when the feed has at least one item and the empty message
            // otherwise; a null list counts as empty.
            runOnUiThread(new Runnable() {
                public void run() {
                    TextView txtTracklistEmpty = (TextView) findViewById(R.id.txtTracklistEmpty);
                    RecyclerView recTracklistItems = (RecyclerView) findViewById(R.id.recTracklistItems);

                    List<PageItem> items = tracklistFeed.getItems();
                    if (items != null && items.size() > 0) {
                        tracklistAdapter.submitList(items);

                        recTracklistItems.setVisibility(View.VISIBLE);
                        txtTracklistEmpty.setVisibility(View.GONE);
                    } else {
                        recTracklistItems.setVisibility(View.GONE);
                        txtTracklistEmpty.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and adds the hour field only when it is
     * non-zero: 3,725,000 ms gives 1:02:05 and 95,000 ms gives 01:35. Zero or negative input stays
     * 00:00. Locale.US keeps the digits ASCII.
     */
    private String getTimeFromMs(int ms) {
        String posStr = "00:00";

        if (ms > 0) {
            int secLong = (int) (ms / 1000) % 60;
            int minuLong = (int) (ms / (1000 * 60)) % 60;
            int hourLong = (int) (ms / (1000 * 60 * 60)) % 24;

            if (hourLong > 0) {
                posStr = String.format(Locale.US, "%d:%02d:%02d", hourLong, minuLong, secLong);
            } else {
                posStr = String.format(Locale.US, "%02d:%02d", minuLong, secLong);
            }
        }

        return posStr;
    }

    /**
     * Same split as getTimeFromMs but in words and without the zero check: 95,000 ms gives 01
     * minutes 35 seconds, and 3,725,000 ms gives 1 hours 02 minutes 05 seconds.
     */
    private String getAccesibleTimeFromMs(int ms) {
        String posStr;

        int secLong = (int) (ms / 1000) % 60;
        int minuLong = (int) (ms / (1000 * 60)) % 60;
        int hourLong = (int) (ms / (1000 * 60 * 60)) % 24;

        if (hourLong > 0) {
            posStr = String.format(Locale.US, "%d hours %02d minutes %02d seconds", hourLong, minuLong, secLong);
        } else {
            posStr = String.format(Locale.US, "%02d minutes %02d seconds", minuLong, secLong);
        }

        return posStr;
    }

    /**
     * Last stream type and state recorded by audioEventReceived; the type changes only on a
     * PLAYING event.
     */
    private AudioEvent.AudioType currentType = AudioEvent.AudioType.LIVE;
    private StreamingApplication.PlayerState currentState = StreamingApplication.PlayerState.STOPPED;

    @Override
    public void audioEventReceived(AudioEvent evt) {
        // Base handling runs first. On-demand events drive the seek bar and times, moving to the
        // UI thread where views are touched; live and seekable-live events refresh the live and
        // skip controls on every event and then record the state.
        super.audioEventReceived(evt);

        if (evt.type == AudioEvent.AudioType.ON_DEMAND) {
            switch (evt.state) {
                // STOPPED resets the bar and times to zero against the current duration.
                case STOPPED:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTimeOnDemandSeekBar(0, app.getOnDemandDuration());
                            setTimeOnDemandTimeInfo(0, app.getOnDemandDuration());
                        }
                    });
                    break;
                case PLAYING:
                    currentType = evt.type;
                    break;
                // A playlist step rebuilds the related strip or tracklist, the now-playing view
                // and the colours for the new item.
                case PREVIOUS:
                case NEXT:
                    android.util.Log.d("IMD", "NEXT/PREVIOUS");
                    initRelatedAudibles();
                    updateNowPlaying();
                    tint();
                    break;
                case PROGRESS:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // PROGRESS events carry progressMs and durationMs in their data
                            // bundle.
                            int progress = (int) evt.data.getInt("progressMs");
                            int duration = (int) evt.data.getInt("durationMs");

                            setTimeOnDemandSeekBar(progress, duration);
                            setTimeOnDemandTimeInfo(progress, duration);
                        }
                    });
                    break;
                default:
                    break;
            }
        } else if (evt.type == AudioEvent.AudioType.LIVE ||
                evt.type == AudioEvent.AudioType.LIVE_SEEKABLE) {
            updateLive(StationManager.getInstance().isLive());
            updateCanSkip(StationManager.getInstance().canSkip());

            // case labels are player state ordinals
            switch (evt.state.ordinal()) {
                // Ordinals 0, 1, 4 and 6 become STOPPED, 2 becomes PAUSED, 3 BUFFERING and 5
                // PLAYING, which also records the type; any other ordinal leaves currentState
                // unchanged. Reordering the PlayerState enum would change this mapping.
                case 0:
                case 1:
                case 4:
                    android.util.Log.d("HLS", "STOPPED");
                    currentState = StreamingApplication.PlayerState.STOPPED;
                    break;
                case 2:
                    android.util.Log.d("HLS", "PAUSED");
                    currentState = StreamingApplication.PlayerState.PAUSED;
                    break;
                case 3:
                    android.util.Log.d("HLS", "BUFFERING");
                    currentState = StreamingApplication.PlayerState.BUFFERING;
                    break;
                case 5:
                    android.util.Log.d("HLS", "PLAYING");
                    currentType = evt.type;
                    currentState = StreamingApplication.PlayerState.PLAYING;
                    break;
                case 6:
                    android.util.Log.d("HLS", "ERROR");
                    currentState = StreamingApplication.PlayerState.STOPPED;
                    break;
                default:
                    break;
            }
        }
    }

    // UI

    @Override
    protected void tint() {
        Log.d("tint()");

        // Extends the base tint with the station branding, so every tint call also refreshes the
        // toolbar, root and control colours.
        super.tint();

        updateStationBranding();
    }

    // CAST MONITOR

    private Runnable castMonitorTask = new Runnable() {
        // Each run reads the cast state, sends an analytics event only on a change from
        // disconnected to connected, and schedules the next run, so polling continues until
        // cancelCastMonitorTimer. An exception is printed and skips the rescheduling, which ends
        // the polling.
        public void run() {
            Log.d("CON castMonitorTask()");
            try {
                boolean connected = AimChromecast.getInstance().isConnected();
                if (!chromecastConnected && connected) {
                    AnalyticsManager.getInstance().sendEvent("drawer", "cast", null, 0);
                }
                chromecastConnected = connected;

                setCastMonitorTimer();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Removing before posting keeps at most one run pending, even when onResume and the task
     * itself both schedule.
     */
    private void setCastMonitorTimer() {
        Log.d("setCastMonitorTimer()");

        // cancel any scheduled timers
        handler.removeCallbacks(castMonitorTask);

        // schedule timer
        handler.postDelayed(castMonitorTask, CAST_MONITOR_UPDATE_TIME_MS);
    }

    public void cancelCastMonitorTimer() {
        Log.d("CON cancelCastMonitorTimer()");

        handler.removeCallbacks(castMonitorTask);
    }

    // AUDIBLES

    public View.OnClickListener onAudibleButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked view's tag must hold the AudibleItem. Premium-only items open the
            // premium dialog for non-premium users. Otherwise haptic feedback is given only when
            // the item is not already selected, the item is played, the view and colours are
            // updated, and the related strip is emptied and rebuilt by initRelatedAudibles, which
            // ends in refresh.
            AudibleItem item = (AudibleItem) view.getTag();

            Log.d("AUD onPlayButtonListener()");

            if (item.isPremiumOnly && !listenApp.isUserPremium()) {
                showPremiumDialog(0);
            } else {
                if (!listenApp.isOnDemandSelected(item.toAudibleOnDemandItem())) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }

                listenApp.playAudible(item);
                updateNowPlaying();
                tint();

                nowPlayingPageManager.clearItems();
                audiblesAdapter.notifyDataSetChanged();
                initRelatedAudibles();

                if (AudiblesFragment.getInstance() != null) {
                    AudiblesFragment.getInstance().refresh();
                }
            }
        }
    };

    /**
     * Hands the caller a result asking for page 2, with the current on-demand show name when
     * something is on demand; setResult comes before close() so the caller receives this result.
     */
    public View.OnClickListener onViewAllButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("AUD onViewAllButtonListener()");

            Intent returnIntent = new Intent();

            returnIntent.putExtra("page", 2);
            if (listenApp.playlist.size() != 0) {
                AudibleOnDemandItem item = (AudibleOnDemandItem) listenApp.playlist.get(listenApp.playlistIdx);
                returnIntent.putExtra("show", item.show);
            }

            // set the result and close
            setResult(Activity.RESULT_OK, returnIntent);
            close();
        }
    };

    /**
     * Opens LoginActivity with request code 1234; its result reaches onActivityResult, which only
     * passes it on to the base class.
     */
    public View.OnClickListener onSignInButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("AUD onSignInButtonListener()");

            Intent intent = new Intent(thisActivity, LoginActivity.class);
            intent.putExtra("fromSettings", true);
            intent.putExtra("audioPreviewIncentiveText", listenApp.getAudioPreviewLoginMessage());

            startActivityForResult(intent, 1234);
        }
    };

    // SEEKER BAR

    public SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // Turns the bar's percentage into a millisecond position on release: 25 on a 600,000 ms
        // item seeks to 150,000. The local named pct holds that millisecond value.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int duration = listenApp.getOnDemandDuration();
            int pct = duration * skProgress.getProgress() / 100;

            listenApp.seekOnDemand(pct);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // User drags only preview the position in the bar and labels; no seek happens until
            // onStopTrackingTouch. Changes made by setTimeOnDemandSeekBar are not from the user,
            // so the check keeps them from feeding back in here.
            if (fromUser) {
                int duration = listenApp.getOnDemandDuration();
                int pct = duration * progress / 100;

                setTimeOnDemandSeekBar(pct, listenApp.getOnDemandDuration());
                setTimeOnDemandTimeInfo(pct, listenApp.getOnDemandDuration());
            }
        }
    };

    // TRACKLIST

    public BottomSheetBehavior.BottomSheetCallback trackListCallback = new BottomSheetBehavior.BottomSheetCallback() {
        // Only expanded and collapsed change anything: the toggle shows a close icon when expanded
        // and a maximise icon when collapsed.
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            ImageButton btnOpenClose = findViewById(R.id.btnOpenClose);

            switch (newState) {
                case BottomSheetBehavior.STATE_HIDDEN:
                    break;
                case BottomSheetBehavior.STATE_EXPANDED: {
                    btnOpenClose.setImageResource(R.drawable.close);
                    break;
                }
                case BottomSheetBehavior.STATE_COLLAPSED: {
                    btnOpenClose.setImageResource(R.drawable.maximise);
                    break;
                }
                case BottomSheetBehavior.STATE_DRAGGING:
                    break;
                case BottomSheetBehavior.STATE_SETTLING:
                    break;
                case BottomSheetBehavior.STATE_HALF_EXPANDED:
                    break;
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    public View.OnClickListener onTracklistOpenClose = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Any state other than collapsed, including dragging or settling, counts as open and
            // collapses the sheet. This listener is attached only in initTrackList, which also
            // sets trackListBehaviour.
            Log.d("onTracklistOpenCLose()");

            if (trackListBehaviour.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                trackListBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                trackListBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    };

    /**
     * Chooses between the related strip and the tracklist for what is playing now; called on
     * create, on playlist steps and after an audible is picked.
     */
    private void initRelatedAudibles() {
        android.util.Log.d("IMD", "initRelatedAudibles()");

        // Live: the related strip shows only for app stations, and any tracklist is removed.
        if (listenApp.playlist.size() == 0) {
            if (listenApp.isCurrentStationAppStation()) {
                recItems.setVisibility(View.VISIBLE);
            } else {
                recItems.setVisibility(View.GONE);
            }

            clearTracklist();
        } else {
            AudibleOnDemandItem item = (AudibleOnDemandItem) listenApp.playlist.get(listenApp.playlistIdx);

            // listenagain items swap the related strip for the tracklist; other types show the
            // strip and drop any tracklist.
            if (item.type.equals("listenagain")) {
                recItems.setVisibility(View.GONE);

                initOnDemandTrackList(item);
            } else {
                recItems.setVisibility(View.VISIBLE);

                clearTracklist();
            }
        }

        // refresh runs on every path, reloading related items for the new state.
        refresh();
    }

    /**
     * Sets up a recent-tracks list for a station: recent mode on, a start date six days before
     * today formatted as yyyy-MM-dd in the default time zone, a title with #STATION# replaced by
     * the station name, and a darkened current-station colour.
     */
    private void initStationTrackList(StationItem stationItem) {
        android.util.Log.d("IMD", "initStationTrackList(" + stationItem.toString() + ")");

        tracklistFeed.setRecentMode(true);

        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_YEAR, -6);

        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        String date = dateFormatter.format(cal.getTime());

        String title = listenApp.getLanguageString("now_playing_recent_title").replace("#STATION#", stationItem.getName());
        String url = APIManager.getTracklistUrl(stationItem.getId(), date);
        int backgroundColor = darkenColor(listenApp.getCurrentStationColor());
        long pubDate = System.currentTimeMillis();
        String stationId = stationItem.getId();

        initTrackList(title, url, backgroundColor, pubDate, stationId);
    }

    /**
     * Sets up the tracklist of one on-demand item: recent mode off, a URL from the item id, the
     * item's publish time in milliseconds as pubDate, and its stationCode, whose stream delay
     * becomes the tracklist offset.
     */
    private void initOnDemandTrackList(AudibleOnDemandItem item) {
        android.util.Log.d("IMD", "initOnDemandTrackList(" + item.toString() + ")");

        tracklistFeed.setRecentMode(false);

        String title = listenApp.getLanguageString("now_playing_tracklist_title");
        String url = APIManager.getTracklistUrl(item.id);
        int backgroundColor = getTracklistBackgroundColor(item);
        long pubDate = item.getPubDateMs();
        String stationCode = item.stationCode;

        initTrackList(title, url, backgroundColor, pubDate, stationCode);
    }

    /**
     * Shows the bottom sheet, attaches its callback, styles the frame, wires the title and toggle,
     * configures and starts the feed, then installs a fresh adapter. clearTracklist undoes the
     * callback, the feed and the visibility.
     */
    private void initTrackList(String title, String url, int backgroundColor, long pubDate, String stationCode) {
        android.util.Log.d("IMD", "initTrackList()");
        android.util.Log.d("IMD", "url: " + url);

        LinearLayout lytTracklist = (LinearLayout) findViewById(R.id.lytTrackList);
        lytTracklist.setVisibility(View.VISIBLE);
        trackListBehaviour = BottomSheetBehavior.from(lytTracklist);

        trackListBehaviour.addBottomSheetCallback(trackListCallback);

        LinearLayout lytTracklistFrame = (LinearLayout) lytTracklist.findViewById(R.id.lytTrackListFrame);

        final float curveRadius = getResources().getDimension(R.dimen.card_corner_radius);
        // round the corners, pushing the bottom edge down so only the top corners show
        lytTracklistFrame.setOutlineProvider(new ViewOutlineProvider() {

            @Override
            public void getOutline(View view, Outline outline) {
                int left = 0;

                int positionTop = 0;
                // Example: a 600 px tall view with a 24 px radius gets an outline down to 624,
                // whose lower rounded corners lie outside the view.
                int positionBottom = (int) (view.getHeight() + curveRadius);
                int positionRight = view.getWidth();

                outline.setRoundRect(left, positionTop, positionRight, positionBottom, curveRadius);
            }
        });
        lytTracklistFrame.setClipToOutline(true);

        lytTracklistFrame.setBackgroundColor(backgroundColor);

        lytTracklist.findViewById(R.id.btnOpenClose).setOnClickListener(onTracklistOpenClose);
        lytTracklist.findViewById(R.id.btnOpenClose).setContentDescription(
                listenApp.getLanguageString("access_tracklist_open_button"));

        TextView txtTracklistTitle = (TextView) lytTracklist.findViewById(R.id.txtTracklistTitle);
        txtTracklistTitle.setText(title);
        txtTracklistTitle.setOnClickListener(onTracklistOpenClose);

        tracklistFeed.setUrl(url);
        tracklistFeed.setPubDate(pubDate);
        // The offset, the load-error limit and the observer are all set before startFeed, so the
        // first result arrives with them in place and reaches update().
        tracklistFeed.setTracklistOffsetSecs(listenApp.allStationsFeed.getStationStreamDelaySecs(stationCode));
        android.util.Log.d("IMD", "url: " + tracklistFeed.getUrl());
        tracklistFeed.setMaxLoadErrors(1);
        tracklistFeed.addObserver(this);
        tracklistFeed.startFeed();

        TextView txtTracklistEmpty = (TextView) findViewById(R.id.txtTracklistEmpty);
        txtTracklistEmpty.setText(listenApp.getLanguageString("now_playing_tracklist_empty"));

        RecyclerView recTracklistItems = findViewById(R.id.recTracklistItems);
        // A new adapter replaces any earlier one each time a tracklist is set up.
        tracklistAdapter = new TracklistAdapter();

        LinearLayoutManager tracklistLayoutManager = new LinearLayoutManager(app);
        tracklistLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recTracklistItems.setHasFixedSize(true);
        recTracklistItems.setLayoutManager(tracklistLayoutManager);
        recTracklistItems.setAdapter(tracklistAdapter);
    }

    private void clearTracklist() {
        // Removing the callback before dropping the reference keeps repeated set-up and tear-down
        // from stacking callbacks on the same sheet. With no tracklist ever set up, this check is
        // skipped and the feed stop and hiding still run.
        if (trackListBehaviour != null) {
            trackListBehaviour.removeBottomSheetCallback(trackListCallback);
            trackListBehaviour = null;
        }

        tracklistFeed.stopFeed();
        // Detaches this activity from the feed as well as stopping it. initTrackList and onResume
        // add it back, so a tracklist started later has an active observer registration.
        tracklistFeed.deleteObserver(this);

        View lytTracklist = findViewById(R.id.lytTrackList);
        lytTracklist.setVisibility(View.GONE);
    }

    /**
     * Picks the colour of the item's station when initFeed knows its stationCode, else the app
     * background colour, and darkens it for the tracklist frame; getSeekbarBackgroundColor makes
     * the same choice but lightens it.
     */
    private int getTracklistBackgroundColor(AudibleOnDemandItem item) {
        int backgroundColour;

        if (item.stationCode != null) {
            if (listenApp.initFeed.containsStation(item.stationCode)) {
                StationItem stationItem = listenApp.initFeed.getStation(item.stationCode);
                backgroundColour = listenApp.getStationColor(stationItem.getId());
            } else {
                backgroundColour = listenApp.getAppBackgroundColor();
            }
        } else {
            backgroundColour = listenApp.getAppBackgroundColor();
        }

        return darkenColor(backgroundColour);
    }

    private int getSeekbarBackgroundColor(AudibleOnDemandItem item) {
        int backgroundColour;

        if (item.stationCode != null) {
            if (listenApp.initFeed.containsStation(item.stationCode)) {
                StationItem stationItem = listenApp.initFeed.getStation(item.stationCode);
                backgroundColour = listenApp.getStationColor(stationItem.getId());
            } else {
                backgroundColour = listenApp.getAppBackgroundColor();
            }
        } else {
            backgroundColour = listenApp.getAppBackgroundColor();
        }

        return lightenColor(backgroundColour);
    }

    /**
     * Rebuilds control visibility for live or on-demand mode and stores the control containers in
     * fields; also called from updateNowPlaying on every now-playing change.
     */
    private void updateControls() {
        android.util.Log.d("SKI", "updateControls()");

        // Assigns lytControls, lytLive and lytLiveSeekable, which updateLive, updateCanSkip and
        // updateStationBranding read.
        lytControls = (RelativeLayout) findViewById(R.id.lytControls);

        lytLive = lytControls.findViewById(R.id.lytLive);
        lytLiveSeekable = lytControls.findViewById(R.id.lytLiveSeekable);

        if (listenApp.playlist.size() == 0) {
            lytControls.findViewById(R.id.lytPodcastControls).setVisibility(View.GONE);

            // station

            if (listenApp.isAppPremium() && StationManager.getInstance().isHls()) {
                // Premium apps on an HLS stream get the seekable layout: start buttons hidden, the
                // first live button only when behind live, and skip with the remaining-skip count
                // only when DVR skip is enabled and a skip is available.
                lytControls.findViewById(R.id.lytRadioControls).setVisibility(View.GONE);
                lytControls.findViewById(R.id.lytRadioSeekableControls).setVisibility(View.VISIBLE);
                lytControls.findViewById(R.id.btnRadioStart1).setVisibility(View.INVISIBLE);
                lytControls.findViewById(R.id.btnRadioLive1).setVisibility(StationManager.getInstance().isLive() ? View.GONE : View.VISIBLE);
                lytControls.findViewById(R.id.btnRadioStart2).setVisibility(View.GONE);

                android.util.Log.d("SKI", "canSkip: " + StationManager.getInstance().canSkip());
                if (StationManager.getInstance().isHlsDvrSkipEnabled() &&
                        StationManager.getInstance().canSkip()) {
                    lytControls.findViewById(R.id.btnRadioSkip).setVisibility(View.VISIBLE);
                    lytControls.findViewById(R.id.lytRadioPremium).setVisibility(View.VISIBLE);
                    ((TextView) lytControls.findViewById(R.id.txtRadioPremiumSkips)).setText(String.valueOf(StationSkipManager.getInstance().getSkipsAvailable()));
                } else {
                    lytControls.findViewById(R.id.btnRadioSkip).setVisibility(View.GONE);
                    lytControls.findViewById(R.id.lytRadioPremium).setVisibility(View.GONE);
                }

                lytControls.findViewById(R.id.btnRadioLive2).setVisibility(View.GONE);
            } else {
                lytControls.findViewById(R.id.lytRadioControls).setVisibility(View.VISIBLE);
                lytControls.findViewById(R.id.lytRadioSeekableControls).setVisibility(View.GONE);

                // Standard layout: btnLive follows isSkipTrack, and the other buttons depend on
                // whether premium skipping applies.
                lytControls.findViewById(R.id.btnLive).setVisibility(StationManager.getInstance().isSkipTrack() ? View.VISIBLE : View.GONE);

                // Premium apps with skipping enabled trade previous and next for skip: previous
                // becomes INVISIBLE and keeps its space, next becomes GONE. Premium users see the
                // remaining-skip count, others a premium badge. Without skip support, previous and
                // next follow whether the station supports them.
                if (listenApp.isAppPremium() && StationManager.getInstance().isSkipEnabled()) {
                    lytControls.findViewById(R.id.btnPrevious).setVisibility(View.INVISIBLE);
                    lytControls.findViewById(R.id.btnNext).setVisibility(View.GONE);

                    if (StationManager.getInstance().canSkip()) {
                        lytControls.findViewById(R.id.btnSkip).setVisibility(View.VISIBLE);

                        lytControls.findViewById(R.id.lytPremium).setVisibility(View.VISIBLE);

                        if (listenApp.isUserPremium()) {
                            lytControls.findViewById(R.id.imgPremium).setVisibility(View.GONE);
                            lytControls.findViewById(R.id.txtPremiumSkips).setVisibility(View.VISIBLE);
                            ((TextView) lytControls.findViewById(R.id.txtPremiumSkips)).setText(String.valueOf(StationSkipManager.getInstance().getSkipsAvailable()));
                        } else {
                            lytControls.findViewById(R.id.imgPremium).setVisibility(View.VISIBLE);
                            lytControls.findViewById(R.id.txtPremiumSkips).setVisibility(View.GONE);
                        }
                    } else {
                        lytControls.findViewById(R.id.btnSkip).setVisibility(View.GONE);

                        lytControls.findViewById(R.id.lytPremium).setVisibility(View.GONE);
                        lytControls.findViewById(R.id.imgPremium).setVisibility(View.GONE);
                    }
                } else {
                    lytControls.findViewById(R.id.btnPrevious).setVisibility(listenApp.isCurrentStationNextPreviousSupported() ? View.VISIBLE : View.GONE);
                    lytControls.findViewById(R.id.btnNext).setVisibility(listenApp.isCurrentStationNextPreviousSupported() ? View.VISIBLE : View.GONE);

                    lytControls.findViewById(R.id.btnSkip).setVisibility(View.GONE);

                    lytControls.findViewById(R.id.lytPremium).setVisibility(View.GONE);
                    lytControls.findViewById(R.id.imgPremium).setVisibility(View.GONE);
                }
            }

            // Both live badges get their label and restart their pulse animation on each call, so
            // the pulse keeps running after every controls refresh.
            TextView txtLive = (TextView) findViewById(R.id.txtLive);
            txtLive.setText(listenApp.getLanguageString("now_playing_live"));

            ImageView imgLive = (ImageView) findViewById(R.id.imgLive);
            imgLive.setImageResource(R.drawable.anim_live_pulse_white);

            AnimationDrawable frameAnimation = (AnimationDrawable) imgLive.getDrawable();
            frameAnimation.setVisible(true, true);
            frameAnimation.start();

            TextView txtLiveSeekable = (TextView) findViewById(R.id.txtLiveSeekable);
            txtLiveSeekable.setText(listenApp.getLanguageString("now_playing_live"));

            ImageView imgLiveSeekable = (ImageView) findViewById(R.id.imgLiveSeekable);
            imgLiveSeekable.setImageResource(R.drawable.anim_live_pulse_white);

            AnimationDrawable frameAnimationSeekable = (AnimationDrawable) imgLiveSeekable.getDrawable();
            frameAnimationSeekable.setVisible(true, true);
            frameAnimationSeekable.start();
        } else {
            // On demand: only the podcast controls show, and the seek bar is enabled, given a
            // thumb and tinted with the lightened station colour by multiplying.
            lytControls.findViewById(R.id.lytRadioControls).setVisibility(View.GONE);
            lytControls.findViewById(R.id.lytRadioSeekableControls).setVisibility(View.GONE);
            lytControls.findViewById(R.id.lytPodcastControls).setVisibility(View.VISIBLE);

            findViewById(R.id.btnRestart).setVisibility(View.VISIBLE);
            findViewById(R.id.btnRewind).setVisibility(View.VISIBLE);
            findViewById(R.id.btnForward30Secs).setVisibility(View.VISIBLE);

            skProgress.setThumb(getResources().getDrawable(R.drawable.seek_thumb));

            AudibleOnDemandItem currentOnDemand = (AudibleOnDemandItem) listenApp.playlist.get(listenApp.playlistIdx);
            skProgress.getProgressDrawable().setColorFilter(getSeekbarBackgroundColor(currentOnDemand), android.graphics.PorterDuff.Mode.MULTIPLY);
            skProgress.setEnabled(true);
        }
    }

    /**
     * Descriptions reflect the player state at the time of the call: the play/stop buttons follow
     * app.isPlaying(), and the podcast button reads as pause while on demand is playing or paused.
     */
    private void initControlsAccessibility() {
        if (app.isPlaying()) {
            findViewById(R.id.btnPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_stop_button"));
            findViewById(R.id.btnRadioPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_stop_button"));
        } else {
            findViewById(R.id.btnPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_play_button"));
            findViewById(R.id.btnRadioPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_play_button"));
        }

        if (app.isOnDemandPlaying() || app.isOnDemandPaused()) {
            findViewById(R.id.btnPodcastPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_pause_button"));
        } else {
            findViewById(R.id.btnPodcastPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_play_button"));
        }
        findViewById(R.id.btnPrevious).setContentDescription(listenApp.getLanguageString("access_now_playing_previous_station_button"));
        findViewById(R.id.btnNext).setContentDescription(listenApp.getLanguageString("access_now_playing_next_station_button"));
        findViewById(R.id.btnRewind).setContentDescription(listenApp.getLanguageString("access_now_playing_rewind_button"));
        findViewById(R.id.btnRestart).setContentDescription(listenApp.getLanguageString("access_now_playing_restart_button"));
        findViewById(R.id.btnForward30Secs).setContentDescription(listenApp.getLanguageString("access_now_playing_forward_30s_button"));
        findViewById(R.id.txtShowMoreLine3).setContentDescription(listenApp.getLanguageString("access_now_playing_show_more_button"));
        findViewById(R.id.txtNowPlayingPodcastLine3).setContentDescription(listenApp.getLanguageString("access_now_playing_show_less_button"));
        findViewById(R.id.btnSkip).setContentDescription(listenApp.getLanguageString("access_now_playing_skip_button"));
        findViewById(R.id.btnRadioSkip).setContentDescription(listenApp.getLanguageString("access_now_playing_skip_button"));
        findViewById(R.id.btnMore).setContentDescription(listenApp.getLanguageString("access_now_playing_more_button"));
        findViewById(R.id.btnRadioMore).setContentDescription(listenApp.getLanguageString("access_now_playing_more_button"));
        findViewById(R.id.btnLive).setContentDescription(listenApp.getLanguageString("access_now_playing_live_button"));
        findViewById(R.id.btnRadioLive1).setContentDescription(listenApp.getLanguageString("access_now_playing_live_button"));
        findViewById(R.id.btnRadioLive2).setContentDescription(listenApp.getLanguageString("access_now_playing_live_button"));
        findViewById(R.id.btnPodcastMore).setContentDescription(listenApp.getLanguageString("access_now_playing_more_button"));
    }

    public void refreshLiveProgress(StreamProgressManager.Progress progress) {
        runOnUiThread(() -> {
        });
    }

    /**
     * Posted to lytLive so the work runs on the UI thread; does nothing until updateControls has
     * found lytLive. Both live badges follow the argument, while btnRadioLive1 is re-read from
     * StationManager when the task runs.
     */
    public void updateLive(boolean live) {
        if (lytLive != null) {
            lytLive.post(new Runnable() {
                @Override
                public void run() {
                    lytControls.findViewById(R.id.btnRadioLive1).setVisibility(StationManager.getInstance().isLive() ? View.GONE : View.VISIBLE);
                    lytLive.setVisibility(live ? View.VISIBLE : View.GONE);
                    lytLiveSeekable.setVisibility(live ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Posted to the controls view so the work runs on the UI thread, and does nothing before
     * updateControls has run. The DVR skip controls need isHlsDvrSkipEnabled and canSkip; the
     * standard skip button and its premium panel need isRcsSkipEnabled and canSkip.
     */
    public void updateCanSkip(boolean canSkip) {
        if (lytControls != null) {
            lytControls.post(new Runnable() {
                @Override
                public void run() {
                    lytControls.findViewById(R.id.btnRadioSkip).setVisibility(StationManager.getInstance().isHlsDvrSkipEnabled() && canSkip ? View.VISIBLE : View.GONE);
                    lytControls.findViewById(R.id.lytRadioPremium).setVisibility(StationManager.getInstance().isHlsDvrSkipEnabled() && canSkip ? View.VISIBLE : View.GONE);
                    lytControls.findViewById(R.id.btnSkip).setVisibility(StationManager.getInstance().isRcsSkipEnabled() && canSkip ? View.VISIBLE : View.GONE);
                    lytControls.findViewById(R.id.lytPremium).setVisibility(StationManager.getInstance().isRcsSkipEnabled() && canSkip ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
}
