/*
 * Base screen for the app's activities. It connects each screen to the shared application object,
 * the Chromecast framework and the audio player, and keeps a bottom play bar in step with whatever
 * is streaming. The bar shows the station logo, now-playing art and text, and play/stop controls.
 * Lifecycle callbacks register the screen as an audio-event listener and as an observer of several
 * feeds, and both audio events and feed updates lead to updateNowPlaying and updatePlayStopButton,
 * which post their UI work onto the controls layout. Station changes go through changeStation,
 * which first passes a location-permission gate and may detour through region selection or login
 * before it stops any playback and starts the new stream. While visible the screen also polls
 * network state, and it can blur itself, open an in-stream screen for ad metadata, load a hidden
 * authorised web view and show premium dialogs after a delay.
 */
package com.bratebex.listen.controller.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.mediarouter.app.MediaRouteButton;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.PremiumGenericDialogFragment;
import com.bratebex.listen.controller.fragment.PremiumShowsDialogFragment;
import com.bratebex.listen.controller.fragment.PremiumStationsDialogFragment;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.ImageUtils;
import com.bratebex.listen.utils.MetaData;
import com.bratebex.listen.utils.ThemeableMediaRouteDialogFactory;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.activity.AimChromecastActivity;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class ListenActivity extends AimChromecastActivity implements AudioEventListener
{
    /**
     * Put as true on the intent that startTransitionActivity launches, so the target screen can
     * tell it was opened through that path.
     */
    public static final String EXTRA_BAD_TRANSITION = "bad_transition";

    /**
     * Request codes passed to startActivityForResult when this class and its subclasses open other
     * screens.
     */
    public static final int LOGIN_ACTIVITY_ID = 1234;
    public static final int SLEEP_ACTIVITY_ID = 1235;
    public static final int INSTREAM_ACTIVITY_ID = 1236;
    public static final int REGION_ACTIVITY_ID = 1237;
    public static final int NOW_PLAYING_ACTIVITY_ID = 1238;
    public static final int AGE_GATE_ACTIVITY_ID = 1239;
    public static final int STATION_MORE_ACTIVITY_ID = 1240;
    public static final int VIDEO_EVENT_ACTIVITY_ID = 1241;
    public static final int VIDEO_ACTIVITY_ID = 1242;

    /**
     * Request code for the location permission prompt, echoed back to onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 1241;

    public static final long SLIDE_TRANSITION_DURATION = 375;

    /**
     * Radius handed to ImageUtils.blurBitmap when blurToggle builds the blurred background.
     */
    protected static final int BLUR_RADIUS = 25;

    /**
     * Interval between network checks. networkMonitorTask re-posts itself at this period while the
     * screen is resumed.
     */
    protected static final int NETWORK_MONITOR_UPDATE_TIME_MS = 5000;

    /**
     * True while the root shows a blurred snapshot and lytBase is hidden. blurToggle flips it only
     * inside its posted runnable.
     */
    private boolean blurred = false;
    /**
     * Connectivity seen at the last check. The network message is shown only when this changes
     * from true to false.
     */
    private boolean networkConnected = true;
    /**
     * Guards onPageFinished so onHiddenWebViewLoaded fires once per activity, however many pages
     * or redirects finish.
     */
    private boolean hiddenWebViewLoaded = false;

    /**
     * Set in onCreate only when the framework is initialised and stays null otherwise, which is
     * why many methods test it before use.
     */
    public ListenMainApplication listenApp;

    public ActionBar actionBar;

    protected boolean activityVisible;
    protected RelativeLayout lytControls;
    /**
     * Screen snapshot and its blurred copy. Both are recycled and set to null when blur is
     * switched off.
     */
    private Bitmap backgroundBitmap, blurredBitmap;
    /**
     * The indefinite network-error bar, kept so the monitor, its OK action or onPause can dismiss
     * it. It is null when none is showing.
     */
    private Snackbar networkSnackBar;

    protected Pair<View, String>[] baseTransitionPairsArr;

    /**
     * instance points at the resumed screen and is cleared in onPause. analyticsScreenInstance is
     * set in onCreate and not cleared here, so it names the last screen created.
     */
    public static ListenActivity instance = null, analyticsScreenInstance = null;
    public static ListenActivity getInstance() { return instance; }
    public static ListenActivity getAnalyticsScreenInstance() { return analyticsScreenInstance; }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // All setup below needs the application feeds. When the framework is not yet initialised,
        // the activity keeps listenApp null and registers no receiver or listeners.
        if (app != null && app.frameworkInitialised)
        {
            listenApp = ListenMainApplication.getInstance();

            View btnNowPlaying = findViewById(R.id.btnNowPlaying);
            if (btnNowPlaying != null)
            {
                btnNowPlaying.setContentDescription(listenApp.getLanguageString("access_playbar_button", "access_suffix_button"));
            }

            // Register the receiver
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
            // When this broadcast arrives, every ListenActivity other than the main activity class
            // finishes. onDestroy unregisters the receiver.
            registerReceiver(clearActivityStackReceiver, filter);

            // Small drawable variants that updatePlayStopButton uses for the play-bar buttons.
            pauseButtonResourceId = R.drawable.pause_small_button;
            stopButtonResourceId = R.drawable.stop_small_button;
            playButtonResourceId = R.drawable.play_small_button;

            //
            // Chromecast
            //
            try
            {
                // Cast is on only when the global config has the key and its value is "true" in
                // any letter case. If evaluating this throws, the catch below leaves
                // chromecastEnabled unchanged.
                chromecastEnabled = listenApp.globalConfigFeed.hasValue(APIManager.getBaseAppId(), "chromecastEnabled") && listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "chromecastEnabled").equalsIgnoreCase("true");
                Log.d("CC chromecastEnabled: " + chromecastEnabled);

                // The cast singleton is observed only after it has been initialised.
                if (chromecastEnabled && AimChromecast.getInstance().isInitialised())
                {
                    AimChromecast.getInstance().addObserver(this);
                }
            }
            catch (Exception e)
            {
                // not important
            }

            //
            // Change the Status Bar Colour
            //
            Window window = getWindow();
            // draw the system bar backgrounds so their colour can be set
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(listenApp.getAppColor());

            analyticsScreenInstance = this;

            // Both the local player and the cast framework deliver events to audioEventReceived.
            // onDestroy removes both registrations.
            listenApp.addAudioEventListener(this);
            AimChromecast.getInstance().addAudioEventListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // instance is set here rather than in onCreate, so it tracks the screen currently in the
        // foreground.
        activityVisible = true;
        instance = this;

        // update top bar
        try
        {
            // tint finds the controls layout by id itself, so it can run before lytControls is
            // looked up on the next line.
            tint();

            lytControls = (RelativeLayout) findViewById(R.id.lytControls);

            // The observer is removed in onPause, so the bar only reacts to station feed updates
            // while the screen is visible.
            listenApp.currentStationFeed.addObserver(this);

            // updateNowPlaying does nothing unless lytControls was found above.
            updateNowPlaying();

            RelativeLayout lytPodcastControls = (RelativeLayout) findViewById(R.id.lytPodcastControls);
            RelativeLayout lytRadioControls = (RelativeLayout) findViewById(R.id.lytRadioControls);
            RelativeLayout lytRadioSeekableControls = (RelativeLayout) findViewById(R.id.lytRadioSeekableControls);
            // Picks which control set the bar shows. On-demand playback gets the podcast controls;
            // otherwise the live controls show, and HLS streams use the seekable set in place of
            // the plain radio set.
            if ((lytPodcastControls != null) && (lytRadioControls != null))
            {
                if (app.isOnDemandPlaying())
                {
                    lytPodcastControls.setVisibility(View.VISIBLE);
                    lytRadioControls.setVisibility(View.GONE);
                    lytRadioSeekableControls.setVisibility(View.GONE);
                }
                else
                {
                    lytPodcastControls.setVisibility(View.GONE);
                    lytRadioControls.setVisibility(View.VISIBLE);
                    lytRadioControls.setVisibility(StationManager.getInstance().isHls() ? View.GONE : View.VISIBLE);
                    lytRadioSeekableControls.setVisibility(StationManager.getInstance().isHls() ? View.VISIBLE : View.GONE);
                }
            }

            // feeds
            if (!listenApp.isPlaying())
            {
                if (listenApp.isCurrentStationAppStation())
                {
                    listenApp.appStationsFeed.addObserver(this);
                }
                else
                {
                    listenApp.nowPlayingStoppedFeed.addObserver(this);
                }
            }


            // Re-syncs the stored player state and the button with the real player on return,
            // since events may have been missed while paused. Live playback is checked before
            // on-demand.
            if (app.isPlaying() && (!app.isLivePaused()))
            {
                listenApp.setCurrentStreamingState(StreamingApplication.PlayerState.PLAYING);
                // Update Play/Stop button
                updatePlayStopButton(StreamingApplication.PlayerState.PLAYING);
            }
            else if (app.isOnDemandPlaying() && (!app.isOnDemandPaused()))
            {
                listenApp.setCurrentOnDemandState(StreamingApplication.PlayerState.PLAYING);
                updatePlayStopButton(StreamingApplication.PlayerState.PLAYING);
            }
        }
        catch (Exception e)
        {
        }

        // A fresh reading is taken before the timer starts, so a disconnection that happened while
        // paused does not show the message; only a later drop does. For example, if the device is
        // offline on resume this stores false, the first check also sees false, and no bar
        // appears.
        networkConnected = Utils.isNetworkConnected(this);
        setNetworkMonitorTimer();
    }

    @Override
    public void onPause()
    {
        // Cleared before super.onPause, so code that runs during the pause already sees the screen
        // as hidden.
        activityVisible = false;
        super.onPause();

        try
        {
            listenApp.currentStationFeed.deleteObserver(this);
            instance = null;
            listenApp.nowPlayingFeed.deleteObserver(this);
            listenApp.appStationsFeed.deleteObserver(this);
            listenApp.nowPlayingStoppedFeed.deleteObserver(this);

            // Stops polling and dismisses any network message. setNetworkMonitorTimer in onResume
            // starts polling again.
            cancelNetworkMonitorTimer();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Any failure here is swallowed, such as listenApp being null or the receiver never having
        // been registered when onCreate skipped setup.
        try
        {
            listenApp.removeAudioEventListener(this);
            AimChromecast.getInstance().removeAudioEventListener(this);
            unregisterReceiver(clearActivityStackReceiver);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Passes straight to the parent; this class acts on no result codes itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    // BroadcastReceiver
    //
    BroadcastReceiver clearActivityStackReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The test compares exact runtime classes, so a subclass of the main activity class
            // also finishes.
            if (thisActivity.getClass() != listenApp.getMainActivityClass())
            {
                finish();
            }
        }
    };

    //
    // Chromecast
    //
    public void initCastButton(Menu menu)
    {
        // Reads the config afresh each time the menu is built, with the same rule as onCreate.
        chromecastEnabled = listenApp.globalConfigFeed.hasValue(APIManager.getBaseAppId(), "chromecastEnabled") && listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "chromecastEnabled").equalsIgnoreCase("true");
        Log.d("CC chromecastEnabled: " + chromecastEnabled);

        // Without the route menu item there is nowhere to put the cast button, so nothing is
        // added.
        if (chromecastEnabled && (menu.findItem(R.id.media_route_menu_item) != null))
        {
            Log.d("CC chromecastEnabled && menu.findItem(com.renvolia.framework.R.id.media_route_menu_item) != null");
            AimChromecast.getInstance().addMediaRouterButton(menu, R.id.media_route_menu_item);
            MediaRouteButton mMediaRouteButton = (MediaRouteButton) menu.findItem(R.id.media_route_menu_item).getActionView();
            // Replaces the route button's default chooser dialogs with the app's themed ones.
            mMediaRouteButton.setDialogFactory(new ThemeableMediaRouteDialogFactory());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Clears any items the parent added before inflating, so every screen starts from
        // empty_menu.
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.empty_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up/home finishes the screen. Every item, handled or not, is reported as consumed because
        // true is returned.
        final int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back pops fragments only while more than one entry remains, so the last entry is
            // never popped and the screen finishes instead. The key is always consumed.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1)
            {
                getSupportFragmentManager().popBackStackImmediate();
            }
            else
            {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empty here; subclasses may override it.
     */
    public void onActionBarInit()
    {

    }

    public void onPodcastPlayStopButtonListener(View v)
    {
        Log.d("NOW onPodcastPlayStopButtonListener()");
        if (app != null)
        {
            Log.d("NOW isOnDemandPlaying(): " + app.isOnDemandPlaying());
            Log.d("NOW isOnDemandPaused(): " + app.isOnDemandPaused());
            Log.d("NOW playlistIdx: " + listenApp.playlistIdx);

            // With nothing playing or paused, the playlist restarts from item 0; otherwise the
            // button toggles pause and resume.
            if ((!app.isOnDemandPlaying()) && (!app.isOnDemandPaused()))
            {
                app.stopOnDemand();
                app.startOnDemand(0);
            }
            else
            {
                app.pauseResumeOnDemand();
            }

        }
    }

    public void onRadioPlayStopButtonListener(View v)
    {
        android.util.Log.d("HLS", "onRadioPlayStopButtonListener()");
        if ((listenApp != null))
        {
            // Playback is gated on hasLocationPermission. Without it, the current station is
            // parked in postLoginStation and replayed by playPostLoginStation once the prompt is
            // answered.
            if (hasLocationPermission())
            {
                // Test for HLS
                if (StationManager.getInstance().isHls())
                {
                    if (listenApp.isPlaying())
                    {
                        listenApp.pauseResumeLive();
                    }
                    else if (listenApp.isPlaying())
                    {
                        listenApp.stopStreaming();
                    }
                    else
                    {
                        listenApp.startStreaming();
                    }
                }
            }
            else
            {
                listenApp.postLoginStation = listenApp.currentStation;
                requestLocationPermission();
            }
        }
    }

    @Override
    public void onPlayStopButtonListener(View v)
    {
        android.util.Log.d("HLS", "onPlayStopButtonListener()");
        if ((listenApp != null))
        {
            if (hasLocationPermission())
            {
                // The parent's play/stop handling runs only after the location gate passes.
                super.onPlayStopButtonListener(v);
            }
            else
            {
                listenApp.postLoginStation = listenApp.currentStation;
                requestLocationPermission();
            }
        }
    }

    /**
     * Multiplies HSV brightness by 0.8, so a value of 0.5 becomes 0.4, with hue and saturation
     * kept. Color.HSVToColor returns an opaque colour, so any input alpha is lost.
     */
    protected int darkenColor(int color)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);

        return color;
    }

    /**
     * Adds 0.2 to HSV brightness, so 0.5 becomes 0.7. Color.HSVToColor pins values above 1, so 0.9
     * ends at full brightness. Alpha is lost in the same way as in darkenColor.
     */
    protected int lightenColor(int color)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] += 0.2f; // value component
        color = Color.HSVToColor(hsv);

        return color;
    }

    public void startTransitionActivity(Intent intent, int activityResultConstant)
    {
        ArrayList<Pair<View, String>> list = new ArrayList<Pair<View, String>>();

        // The shared-element list is empty, so this yields a scene transition with no shared
        // views.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, list.toArray(new Pair[list.size()]));

        intent.putExtra(ListenActivity.EXTRA_BAD_TRANSITION, true);
        ActivityCompat.startActivityForResult(this, intent, activityResultConstant, options.toBundle());
    }

    // Removes this activity's decor view from the TransitionManager's running transitions
    protected static void removeActivityFromTransitionManager(Activity activity)
    {
        try
        {
            // Reads the private static sRunningTransitions field of TransitionManager by
            // reflection; Field.get ignores its argument for a static field. Any failure, such as
            // the field not existing, is printed and ignored.
            Class transitionManagerClass = TransitionManager.class;
            Field runningTransitionsField = transitionManagerClass.getDeclaredField("sRunningTransitions");
            runningTransitionsField.setAccessible(true);
            ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> runningTransitions =
                    (ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>)
                            runningTransitionsField.get(transitionManagerClass);

            // There is nothing to remove when this thread has no map yet or the weak reference has
            // been cleared.
            if (runningTransitions.get() == null || runningTransitions.get().get() == null)
            {
                return;
            }

            ArrayMap<ViewGroup, ArrayList<Transition>> transitions = runningTransitions.get().get();
            // Running transitions are keyed by scene root, so the decor view is the key for this
            // activity's window.
            View root = activity.getWindow().getDecorView();

            if (transitions.containsKey(root))
            {
                // We have a valid reference
                transitions.remove(root);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void close()
    {
        // Finishes after running the exit transition rather than at once.
        finishAfterTransition();
    }

    public void updateNowPlaying()
    {
        Log.d("updateNowPlaying()");
        // Without lytControls, which onResume looks up, there is no bar to update.
        if (lytControls != null)
        {
            // Posting puts the work on the UI thread, so feed and audio callbacks on other threads
            // can call this.
            lytControls.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The activity may have skipped setup in onCreate, and then there is nothing
                    // to draw.
                    if (listenApp == null || app == null)
                        return;

                    final ImageView imgStation = (ImageView) lytControls.findViewById(R.id.imgStation);
                    final ImageView imgNowPlaying = (ImageView) lytControls.findViewById(R.id.imgNowPlaying);
                    final ImageView imgSpeaker = (ImageView) lytControls.findViewById(R.id.imgSpeaker);
                    TextView txtNowPlayingLine1 = (TextView) lytControls.findViewById(R.id.txtNowPlayingLine1);
                    TextView txtNowPlayingLine2 = (TextView) lytControls.findViewById(R.id.txtNowPlayingLine2);

                    // An empty playlist means radio mode and any playlist item means podcast mode.
                    // changeStation clears the playlist, so switching to a station returns to this
                    // branch.
                    if (listenApp.playlist.size() == 0)
                    {
                        // Radio
                        if (listenApp.currentStation != null)
                        {
                            // enable controls
                            lytControls.findViewById(R.id.lytNoStation).setVisibility(View.GONE);
                            lytControls.findViewById(R.id.lytRadioControls).setVisibility(StationManager.getInstance().isHls() ? View.GONE : View.VISIBLE);
                            lytControls.findViewById(R.id.lytRadioSeekableControls).setVisibility(StationManager.getInstance().isHls() ? View.VISIBLE : View.GONE);
                            lytControls.findViewById(R.id.lytPodcastControls).setVisibility(View.GONE);

                            // The pulse animation is started whether or not the icon is visible;
                            // the icon is shown only for live stations.
                            imgSpeaker.setVisibility(StationManager.getInstance().isLive() ? View.VISIBLE : View.GONE);
                            imgSpeaker.setImageResource(R.drawable.anim_live_pulse_white);
                            AnimationDrawable animation = (AnimationDrawable) imgSpeaker.getDrawable();
                            animation.setVisible(true, true);
                            animation.start();

                            imgStation.setVisibility(View.VISIBLE);

                            // App stations come from their own feed, so their list item is looked
                            // up again there.
                            StationListItem stationListItem = listenApp.currentStationFeed.getStationListItem(listenApp.currentStation.getId());

                            if (listenApp.isCurrentStationAppStation())
                            {
                                stationListItem = listenApp.appStationsFeed.getStationListItem(listenApp.currentStation.getId());
                            }

                            NowPlayingItem nowPlayingItem = listenApp.getNowPlayingItem();

                            if (imgStation != null)
                            {
                                Log.d("stationListenBarLogo: " + listenApp.currentStation.getLogoUrl());
                                GlideApp.with(ListenActivity.this).load(listenApp.currentStation.getLogoUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(imgStation);

                                // Image and second-line text are chosen in order. Live now-playing
                                // data comes first (event image or hero, track info or
                                // description), then the station list item (show image or hero,
                                // show info), and last the station's hero and description.
                                String imageUrl = "";
                                String txt = "";
                                if (nowPlayingItem != null)
                                {
                                    if (nowPlayingItem.eventImageUrlSmall != null)
                                    {
                                        imageUrl = nowPlayingItem.eventImageUrlSmall;
                                    }
                                    else
                                    {
                                        imageUrl = listenApp.currentStation.getHeroUrl();
                                    }
                                    txt = nowPlayingItem.getTrackInfo();
                                    if (txt == null)
                                    {
                                        txt = listenApp.currentStation.getDescription();
                                    }
                                }
                                else if (stationListItem != null)
                                {
                                    if (stationListItem.getShowImageUrl() != null)
                                    {
                                        imageUrl = stationListItem.getShowImageUrl();
                                    }
                                    else
                                    {
                                        imageUrl = listenApp.currentStation.getHeroUrl();
                                    }
                                    txt = stationListItem.getShowInfo();
                                }
                                else
                                {
                                    imageUrl = listenApp.currentStation.getHeroUrl();
                                    txt = listenApp.currentStation.getDescription();
                                }

                                // Redraws only when the text changed or is null, so repeated feed
                                // updates do not restart the cross-fade. For example, track info
                                // equal to the shown line skips the reload even if the image URL
                                // differs.
                                if ((txt == null) || (!txt.equals(txtNowPlayingLine2.getText().toString())))
                                {
                                    // load up the now playing items
                                    if (imageUrl != null)
                                    {
                                        GlideApp.with(ListenActivity.this).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(imgNowPlaying);
                                    }

                                    txtNowPlayingLine1.setText(listenApp.getCurrentStationName());
                                    txtNowPlayingLine1.setSelected(true);

                                    txtNowPlayingLine2.setText(txt);
                                    txtNowPlayingLine2.setSelected(true);
                                }
                            }

                            // Keeps the system notification in step with the bar.
                            listenApp.updateStreamingNotification();
                        }
                        else
                        {
                            imgSpeaker.setVisibility(View.GONE);

                            // no station
                            lytControls.findViewById(R.id.lytNoStation).setBackgroundColor(listenApp.getAppBackgroundColor());
                            lytControls.findViewById(R.id.lytNoStation).setVisibility(View.VISIBLE);

                            ((TextView)lytControls.findViewById(R.id.txtNoStationInfo)).setText(listenApp.getLanguageString("main_playbar_no_station"));
                        }
                    }
                    else
                    {
                        imgSpeaker.setVisibility(View.GONE);

                        // Podcast
                        lytControls.findViewById(R.id.lytNoStation).setVisibility(View.GONE);
                        lytControls.findViewById(R.id.lytRadioControls).setVisibility(View.GONE);
                        lytControls.findViewById(R.id.lytRadioSeekableControls).setVisibility(View.GONE);
                        lytControls.findViewById(R.id.lytPodcastControls).setVisibility(View.VISIBLE);

                        imgStation.setVisibility(View.GONE);

                        // Reads the item at playlistIdx, which must be within the playlist's
                        // bounds.
                        OnDemandItem item = listenApp.playlist.get(listenApp.playlistIdx);

                        if (item != null)
                        {
                            String imageUrl = item.imageUrl;

                            if (item.imageUrl != null)
                            {
                                GlideApp.with(ListenActivity.this).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(imgNowPlaying);
                            }
                            else
                            {
                                // An item without artwork falls back to the hero image of the
                                // station named by the deepLinkDefaultStation config key.
                                GlideApp.with(ListenActivity.this).load(listenApp.initFeed.getStation(listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation")).getHeroUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(imgNowPlaying);
                            }

                            txtNowPlayingLine1.setText(item.title);
                            txtNowPlayingLine2.setText(item.description);
                            txtNowPlayingLine2.setSelected(true);
                        }
                    }

                    // update the play button - buffering state
                    updatePlayStopButton(listenApp.getCurrentOnDemandState());

                    // Colours are applied last, after the station info may have changed.
                    tint();
                }
            });
        }
    }

    /**
     * Updates the play/stop button and spinner on the UI thread. Podcast mode uses the state
     * passed in; radio mode ignores it and reads the app's stored streaming state. For radio while
     * playing, HLS shows a pause icon and other streams a stop icon. Buffering shows a blank
     * button with the spinner visible.
     */
    protected void updatePlayStopButton(final StreamingApplication.PlayerState state)
    {
        if (lytControls != null)
        {
            lytControls.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Uses the same mode rule as updateNowPlaying: a non-empty playlist means
                    // podcast.
                    if (listenApp.playlist.size() > 0)
                    {
                        // Podcast
                        ImageButton btnPodcastPlayerPlayStop = lytControls.findViewById(R.id.btnPodcastPlayerPlayStop);
                        ProgressBar prgPodcastBuffering = lytControls.findViewById(R.id.prgPodcastBuffering);

                        Log.d("AUD state: " + state.name());

                        switch (state)
                        {
                            // PROGRESS is shown the same way as PLAYING.
                            case PROGRESS:
                            case PLAYING:
                                prgPodcastBuffering.setVisibility(View.GONE);
                                btnPodcastPlayerPlayStop.setImageResource(pauseButtonResourceId);
                                btnPodcastPlayerPlayStop.setContentDescription(getString(R.string.talkback_pause_button));
                                break;

                            case IDLE:
                            case STOPPED:
                            case PAUSED:
                                prgPodcastBuffering.setVisibility(View.GONE);
                                btnPodcastPlayerPlayStop.setImageResource(playButtonResourceId);
                                btnPodcastPlayerPlayStop.setContentDescription(getString(R.string.talkback_play_button));
                                break;

                            case BUFFERING:
                                prgPodcastBuffering.setVisibility(View.VISIBLE);
                                btnPodcastPlayerPlayStop.setImageResource(blankButtonResourceId);
                                btnPodcastPlayerPlayStop.setContentDescription(getString(R.string.talkback_buffering_button));
                                break;

                        }
                    }
                    else
                    {
                        // Radio
                        ImageButton btnPlayerPlayStop = lytControls.findViewById(R.id.btnPlayerPlayStop);
                        ProgressBar prgBuffering = lytControls.findViewById(R.id.prgBuffering);

                        // Test for HLS
                        if (StationManager.getInstance().isHls())
                        {
                            // The HLS seekable control set has its own button and spinner ids.
                            btnPlayerPlayStop = lytControls.findViewById(R.id.btnRadioPlayerPlayStop);
                            prgBuffering = lytControls.findViewById(R.id.prgRadioBuffering);
                        }

                        switch (listenApp.getCurrentStreamingState())
                        {
                            case PLAYING:
                                prgBuffering.setVisibility(View.GONE);

                                if (StationManager.getInstance().isHls())
                                {
                                    btnPlayerPlayStop.setImageResource(pauseButtonResourceId);
                                }
                                else
                                {
                                    btnPlayerPlayStop.setImageResource(stopButtonResourceId);
                                }
                                break;

                            case IDLE:
                            case STOPPED:
                            case PAUSED:
                                prgBuffering.setVisibility(View.GONE);
                                btnPlayerPlayStop.setImageResource(playButtonResourceId);
                                break;

                            case BUFFERING:
                                prgBuffering.setVisibility(View.VISIBLE);
                                btnPlayerPlayStop.setImageResource(blankButtonResourceId);
                                break;

                        }
                    }
                }
            });
        }
    }

    protected void tint()
    {
        Log.d("TIN tint()");
        if (listenApp != null)
        {
            // Controls Background
            RelativeLayout lyt = (RelativeLayout) findViewById(R.id.lytControls);
            if (lyt != null)
            {
                // Station info is refreshed first so the background colour below belongs to the
                // current station.
                listenApp.setCurrentStationInfo();
                lyt.setBackgroundColor(listenApp.getCurrentStationBackgroundColor());
            }

            // Progress Bar
            ProgressBar prg = (ProgressBar) findViewById(R.id.prgBuffering);
            if (prg != null)
            {
                if (prg.getIndeterminateDrawable() != null)
                {
                    // SRC_IN keeps the spinner's shape and paints it white.
                    prg.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                }
            }
            prg = (ProgressBar) findViewById(R.id.prgPodcastBuffering);
            if (prg != null)
            {
                if (prg.getIndeterminateDrawable() != null)
                {
                    prg.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    public void changeStation(StationItem newStation, boolean fromSettings)
    {
        // Changes station with no brand switch afterwards.
        changeStation(newStation, fromSettings, null);
    }

    public void changeStation(StationItem newStation, boolean fromSettings, String stationBrandCode)
    {
        Log.d("LOG changeStation()");
        try
        {
            Log.d("LOG newStation: " + newStation.toString());
            Log.d("LOG fromSettings: " + fromSettings);
            if (listenApp != null)
            {
                Log.d("LOG listenApp.isPlaying(): " + listenApp.isPlaying());

                if (hasLocationPermission())
                {
                    // Changing station, or the current station is not playing
                    if ((listenApp.currentStation == null) || fromSettings || (!newStation.getId().equals(listenApp.currentStation.getId())) || (!listenApp.isPlaying()))
                    {
                        // location not set or changing station from settings
                        if ((!newStation.isLocationSet()) || fromSettings)
                        {
                            Log.d("STA1 RegionActivity");
                            startRegionActivity(newStation, fromSettings);
                        }
                        else
                        {
                            // A login-only station waits for LoginActivity, and postLoginStation
                            // remembers which station to play afterwards.
                            if (!listenApp.isUserLoggedIn() && newStation.isLoginRequired())
                            {
                                Log.d("LOG Start LoginActivity...");
                                // The new station requires login, and the user is not logged in, start login activity
                                listenApp.postLoginStation = newStation;

                                Intent loginIntent = new Intent(this, LoginActivity.class);
                                loginIntent.putExtra("fromStation", true);
                                loginIntent.putExtra("incentiveText", newStation.getLoginMessage());
                                startActivityForResult(loginIntent, LOGIN_ACTIVITY_ID);
                            }
                            else
                            {
                                // The location is already set, and the user is logged in or no login is required
                                StationItem stationItem = listenApp.initFeed.getStation(newStation.getId());
                                // The station is fetched from initFeed by id, so the init-feed
                                // copy is used even when newStation came from another feed.
                                StationManager.getInstance().setCurrentStation(stationItem);

                                // Old now-playing data is cleared so the bar does not show the
                                // previous station's track.
                                listenApp.nowPlayingFeed.clearItem();

                                AnalyticsManager.getInstance().sendEvent("station list", "play", listenApp.currentStation.getId(), 0L);

                                listenApp.updateCurrentStationBrandStations();

                                // Record station
                                listenApp.settings.set("lastPlayedStationId", listenApp.currentStation.getId());
                                // The saved last-played entry now names this station, and any
                                // saved on-demand entry is removed.
                                listenApp.settings.delete("lastPlayedOd");
                                listenApp.settings.save();

                                // Stop any podcast playing
                                listenApp.stopOnDemand();
                                listenApp.hideOnDemandNotification();
                                // Emptying the playlist and resetting the index puts
                                // updateNowPlaying and updatePlayStopButton into radio mode.
                                listenApp.playlist.clear();
                                listenApp.playlistIdx = 0;

                                // stop any live stream playing
                                listenApp.hideStreamingNotification();
                                stopStreaming();

                                listenApp.setUserAgent(APIManager.getAppId());
                                // The quality flag from StationManager is passed to initStream
                                // together with both the HQ and LQ URLs.
                                boolean HQ = StationManager.getInstance().isHq();
                                Log.d("HQ/LQ: HQ: " + HQ);
                                listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), HQ, true);

                                startStreaming();

                                // update Ui
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // change background colour
                                        ListenActivity.this.tint();

                                        // Update now playing
                                        ListenActivity.this.updateNowPlaying();

                                        // switch brand
                                        if (stationBrandCode!=null) {
                                            // add delay to allow screen content to load before doing brand switch.
                                            lytControls.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The brand switch runs 1000 ms later on the main
                                                    // activity and is dropped if no main activity
                                                    // instance exists by then.
                                                    MainActivity mainActivityInsance = MainActivity.getMainActivityInstance();
                                                    if (mainActivityInsance!=null) {
                                                        mainActivityInsance.switchToBrand(stationBrandCode);
                                                    }
                                                }
                                            }, 1000);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // The same station is already selected, so the stream is started only if
                        // it is not playing at this moment.
                        if (!listenApp.isPlaying())
                        {
                            // just play the station
                            listenApp.startStreaming();
                        }
                    }
                }
                else
                {
                    // Without location permission, the station is parked and re-entered through
                    // playPostLoginStation after the prompt.
                    listenApp.postLoginStation = newStation;
                    requestLocationPermission();
                }
            }
        }
        catch (Exception e)
        {
            // Any exception in the flow, such as a null newStation, is printed and the change is
            // abandoned.
            e.printStackTrace();
        }
    }

    public void displayMessage(final String message)
    {
        // Can be called from any thread; the snackbar is shown on the root view on the UI thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Snackbar
                        .make(findViewById(R.id.root), message, Snackbar.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Empty here; subclasses may override it.
     */
    public void displayStreamError()
    {
    }

    public void blurToggle()
    {
        // lytBase is the main content, which is hidden while the root shows the blur.
        final View lytBase = findViewById(R.id.lytBase);

        // Turning blur off restores the root background and content at once. The bitmaps are freed
        // later in the posted runnable.
        if (blurred == true)
        {
            findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());
            lytBase.setVisibility(View.VISIBLE);
        }

        if (lytBase != null)
        {
            // Posting runs the work after pending layout, so the root has its size. A zero width
            // or height would make createBitmap throw.
            lytBase.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (blurred == true)
                    {
                        // revert to unblurred
                        try
                        {
                            if ((blurredBitmap != null) && (!blurredBitmap.isRecycled()))
                            {
                                blurredBitmap.recycle();
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("Exception: " + e.getMessage());
                            e.printStackTrace();
                        }
                        try
                        {
                            if ((backgroundBitmap != null) && (!backgroundBitmap.isRecycled()))
                            {
                                backgroundBitmap.recycle();
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("Exception: " + e.getMessage());
                            e.printStackTrace();
                        }

                        blurredBitmap = null;
                        backgroundBitmap = null;

                        // blurred changes only here and at the end of the branch below, after the
                        // view work has run.
                        blurred = false;
                    }
                    else
                    {
                        // find the view to apply the blur
                        View v = findViewById(R.id.root);

                        // A full-screen ARGB_8888 snapshot takes four bytes per pixel, for example
                        // about 8.3 MB at 1080 by 1920.
                        backgroundBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(backgroundBitmap);
                        v.draw(canvas);

                        blurredBitmap = ImageUtils.blurBitmap(backgroundBitmap, BLUR_RADIUS, thisActivity);

                        // The blurred copy becomes the root's background. The snapshot was drawn
                        // before lytBase was hidden, so it includes the content.
                        v.setBackground(new BitmapDrawable(getResources(), blurredBitmap));

                        // main area invisible
                        lytBase.setVisibility(View.INVISIBLE);

                        blurred = true;
                    }
                }
            });
        }
    }

    @Override
    public void audioEventReceived(AudioEvent audioEvent)
    {
        // Events that arrive before both initialisation flags are set are dropped.
        if (listenApp.appInitialised && listenApp.frameworkInitialised)
        {
            // Update Play/Stop button
            updatePlayStopButton(audioEvent.state);
            // The button is refreshed for every event type above; only live events need more
            // handling.
            if (audioEvent.type == AudioEvent.AudioType.ON_DEMAND)
            {
                // on-demand events need no further handling
            }
            else if ((audioEvent.type == AudioEvent.AudioType.LIVE) || (audioEvent.type == AudioEvent.AudioType.LIVE_SEEKABLE))
            {
                switch (audioEvent.state)
                {
                    // When live playback stops, the bar needs a now-playing source that works
                    // while stopped. That source is chosen by station type, and the bar is redrawn
                    // at once.
                    case STOPPED:
                        if (listenApp.isCurrentStationAppStation())
                        {
                            // No now playing info available, add observer to feed
                            listenApp.appStationsFeed.addObserver(ListenActivity.this);
                            listenApp.nowPlayingStoppedFeed.deleteObserver(ListenActivity.this);
                        }
                        else
                        {
                            // No now playing info available, add observer to feed
                            listenApp.appStationsFeed.deleteObserver(ListenActivity.this);
                            listenApp.nowPlayingStoppedFeed.addObserver(ListenActivity.this);
                        }

                        updateNowPlaying();
                        break;

                    // While playing, the stopped-state feed is kept and the app-stations feed is
                    // dropped.
                    case PLAYING:
                        // No now playing info, add observer to feed
                        listenApp.appStationsFeed.deleteObserver(ListenActivity.this);
                        listenApp.nowPlayingStoppedFeed.addObserver(ListenActivity.this);

                        break;

                    // Stream metadata may announce an ad break; it is parsed into a map and handed
                    // to handleMetadata.
                    case METADATA:
                        Log.d("metadata: " + audioEvent.data.getString("metadata"));

                        handleMetadata(MetaData.parseMetaData(audioEvent.data.getString("metadata")));
                        break;
                }
            }
        }
    }

    /**
     * Opens InStreamActivity for an ad break announced in stream metadata. All three keys must be
     * present and the app must be in the foreground, otherwise the metadata is ignored.
     * durationMilliseconds must be numeric because it is parsed with Integer.parseInt.
     */
    private void handleMetadata(HashMap<String, String> metadata)
    {
        android.util.Log.d("ADSW", "handleMetadata())");
        final String finalDurationMilliseconds = metadata.get("durationMilliseconds");
        final String finalInsertionType = metadata.get("insertionType");
        final String finalOblenoContext = metadata.get("oblenoContext");

        // Local copy that the runnable reads currentLocation from.
        MainApplication app = this.app;
        boolean isBackground = MainApplication.isBackground();

        // ignore while in background or when the ad metadata is incomplete
        if (isBackground || (finalDurationMilliseconds == null) || (finalInsertionType == null) || (finalOblenoContext == null))
        {
            return;
        }

        android.util.Log.d("ADSW", "durationMilliseconds: " + finalDurationMilliseconds);
        android.util.Log.d("ADSW", "insertionType: " + finalInsertionType);
        android.util.Log.d("ADSW", "oblenoContext: " + finalOblenoContext);

        // Start InStreamActivity for the ad break
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final Intent instreamIntent = new Intent(thisActivity, InStreamActivity.class);
                instreamIntent.putExtra("durationMilliseconds", Integer.parseInt(finalDurationMilliseconds));

                // The ad URL is built from the current station id, the three metadata values, the
                // backend user id, a fixed "HQ" quality and the current location.
                final String oblenoUrl = APIManager.getInstreamUrl(listenApp.currentStation.getId(), finalDurationMilliseconds, finalInsertionType, finalOblenoContext, listenApp.getBackendUserId(), "HQ", app.currentLocation);
                android.util.Log.d("ADSW", "oblenoUrl: " + oblenoUrl);

                instreamIntent.putExtra("url", oblenoUrl);
                // 1236 is the same value as INSTREAM_ACTIVITY_ID.
                startActivityForResult(instreamIntent, 1236);
            }
        });
    }

    /**
     * Opens region selection and passes the station id and whether the change came from settings.
     */
    public void startRegionActivity(StationItem newStation, boolean fromSettings)
    {
        Intent regionIntent = new Intent(thisActivity, RegionActivity.class);
        regionIntent.putExtra("stationId", newStation.getId());
        regionIntent.putExtra("fromSettings", fromSettings);
        startActivityForResult(regionIntent, REGION_ACTIVITY_ID);
    }

    /**
     * Same as the overload above, but also passes stationBrandCode.
     */
    public void startRegionActivity(StationItem newStation, boolean fromSettings, String stationBrandCode)
    {
        Intent regionIntent = new Intent(thisActivity, RegionActivity.class);
        regionIntent.putExtra("stationId", newStation.getId());
        regionIntent.putExtra("fromSettings", fromSettings);
        regionIntent.putExtra("stationBrandCode", stationBrandCode);
        startActivityForResult(regionIntent, REGION_ACTIVITY_ID);
    }

    /**
     * Opens the sleep timer screen under SLEEP_ACTIVITY_ID.
     */
    public void startSleepTimerActivity()
    {
        Intent sleepIntent = new Intent(thisActivity, SleepActivity.class);
        startActivityForResult(sleepIntent, ListenActivity.SLEEP_ACTIVITY_ID);
    }

    /**
     * Opens the station detail screen for the given id under STATION_MORE_ACTIVITY_ID.
     */
    public void startStationMoreActivity(String stationId)
    {
        Intent intent = new Intent(thisActivity, StationMoreActivity.class);
        intent.putExtra("stationId", stationId);
        startActivityForResult(intent, STATION_MORE_ACTIVITY_ID);
    }

    /**
     * Reuses STATION_MORE_ACTIVITY_ID as its request code.
     */
    public void startOnDemandMoreActivity()
    {
        Intent intent = new Intent(thisActivity, OnDemandMoreActivity.class);
        startActivityForResult(intent, STATION_MORE_ACTIVITY_ID);
    }

    @Override
    public void update(final Observable observable, Object data)
    {
        // The parent's handling runs first. Each of the three feeds this class observes leads to a
        // bar redraw.
        super.update(observable, data);

        //
        // Update Now Playing
        //
        if (observable == listenApp.nowPlayingStoppedFeed)
        {
            Log.d("observable == listenApp.nowPlayingStoppedFeed");
            updateNowPlaying();
        }
        else if (observable == listenApp.appStationsFeed)
        {
            Log.d("observable == listenApp.appStationsFeed");
            updateNowPlaying();
        }
        else if (observable == listenApp.currentStationFeed)
        {
            Log.d("observable == listenApp.currentStationFeed");
            updateNowPlaying();
        }


    }

    /**
     * Polls connectivity and re-arms itself through setNetworkMonitorTimer, so it runs every
     * NETWORK_MONITOR_UPDATE_TIME_MS until cancelNetworkMonitorTimer removes it.
     */
    private Runnable networkMonitorTask = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d("NET networkMonitorTask()");
            // If listenApp is null the task does not re-arm, so polling stops.
            if (listenApp != null)
            {
                final boolean networkCurrentConnected = Utils.isNetworkConnected(ListenActivity.this);

                // The message appears only on a drop from connected to disconnected, not on every
                // failed check, and reconnecting dismisses it. For example, readings of true,
                // false, false, true show it at the second check and remove it at the fourth.
                if ((networkCurrentConnected == false) && (networkConnected == true))
                {
                    // put up error message
                    displayErrorMessage(listenApp.getLanguageString("network_error"));
                }
                else if ((networkCurrentConnected == true) && (networkSnackBar != null))
                {
                    // remove error message
                    networkSnackBar.dismiss();
                    networkSnackBar = null;
                }

                networkConnected = networkCurrentConnected;

                setNetworkMonitorTimer();
            }
        }
    };

    private void setNetworkMonitorTimer()
    {
        Log.d("NET setNetworkMonitorTimer()");
        // Removing first keeps at most one check pending. A null handler means no polling at all.
        if (handler != null)
        {
            handler.removeCallbacks(networkMonitorTask);
            handler.postDelayed(networkMonitorTask, NETWORK_MONITOR_UPDATE_TIME_MS);
        }
    }

    private void cancelNetworkMonitorTimer()
    {
        Log.d("NET cancelNetworkMonitorTimer()");
        // Pending checks are dropped, so no callback runs while the screen is paused.
        handler.removeCallbacks(networkMonitorTask);

        if (networkSnackBar != null)
        {
            networkSnackBar.dismiss();
            networkSnackBar = null;
        }
    }

    /**
     * Shows an indefinite snackbar with an OK action and stores it in networkSnackBar, so the
     * monitor and onPause can dismiss it. A second call overwrites the stored reference.
     */
    public void displayErrorMessage(String message)
    {
        Log.d("NET displayErrorMessage()");
        networkSnackBar = Snackbar
                .make(findViewById(R.id.root), message, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(Color.WHITE);
        networkSnackBar.setAction(listenApp.getLanguageString("ok"), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clearing the field lets the monitor show the message again on the next drop.
                networkSnackBar.dismiss();
                networkSnackBar = null;
            }
        });

        networkSnackBar.show();
    }

    protected void loadHiddenWebView()
    {
        Log.d("AUTH loadHiddenWebView()");
        // Runs on the UI thread, because a WebView must be used there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final String authKey = listenApp.getAuthorizationToken();
                // Without a token or the webHidden view nothing loads, and onHiddenWebViewLoaded
                // never fires.
                if (authKey != null)
                {
                    final WebView mHiddenWebView = findViewById(R.id.webHidden);
                    if (mHiddenWebView != null)
                    {
                        final WebSettings webSettings = mHiddenWebView.getSettings();
                        // JavaScript and DOM storage are enabled for the login page.
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setDomStorageEnabled(true);

                        mHiddenWebView.setWebViewClient(new HiddenWebViewClient());

                        Map<String, String> headersMap = new HashMap<>();
                        headersMap.put("APP_VIEW", "true");

                        Log.d("AUTH Adding Authorization header");
                        headersMap.put("Authorization", authKey);

                        // The login URL is read from the global config under the "all" key, and
                        // this first load always sends the token.
                        final String hiddenWebViewLoginUrl = listenApp.globalConfigFeed.getValue("all", "hiddenWebViewLoginUrl");
                        Log.d("AUTH hiddenWebViewLoginUrl: " + hiddenWebViewLoginUrl);
                        mHiddenWebView.loadUrl(hiddenWebViewLoginUrl, headersMap);
                    }
                }
            }
        });
    }

    /**
     * Keeps every navigation inside the hidden web view and reloads it with the app headers. The
     * Authorization token is sent only to pages whose host and scheme match the configured login
     * URL. The first page that finishes loading triggers onHiddenWebViewLoaded once.
     */
    protected class HiddenWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Log.d("AUTH shouldOverrideUrlLoading(view, " + url + ")");

            // URLs containing "http" are reloaded here with headers. Any other URL is dropped,
            // because true is returned in both cases.
            if (url.contains("http"))
            {
                Map<String, String> headersMap = new HashMap<>();
                headersMap.put("APP_VIEW", "true");
                final String authKey = listenApp.getAuthorizationToken();
                // For example, a link on the login host with the same scheme in other letter case
                // gets the token. The same host under a different scheme, or any other host, gets
                // only APP_VIEW.
                if (authKey != null && isLoginOrigin(url))
                {
                    Log.d("AUTH Adding Authorization header");
                    headersMap.put("Authorization", authKey);
                }
                // Reloading here instead of returning false lets the custom headers travel with
                // each navigation.
                view.loadUrl(url, headersMap);
            }

            return true;
        }

        /**
         * Compares only host and scheme, ignoring case, and does not check ports or paths. A null
         * URL, a null config value, or a URL without a host or scheme gives false.
         */
        private boolean isLoginOrigin(String url)
        {
            final String loginUrl = listenApp.globalConfigFeed.getValue("all", "hiddenWebViewLoginUrl");
            if (loginUrl == null || url == null)
            {
                return false;
            }
            final Uri target = Uri.parse(url);
            final Uri login = Uri.parse(loginUrl);
            return target.getHost() != null && target.getHost().equalsIgnoreCase(login.getHost())
                    && target.getScheme() != null && target.getScheme().equalsIgnoreCase(login.getScheme());
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            // Load errors are only logged; the loaded flag stays unset until some page finishes.
            Log.e("AUTH Error: " + error.toString());
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            Log.d("AUTH onPageFinished(view, " + url + ")");
            // Redirects and later pages also finish, so the flag limits the callback to the first
            // one.
            if (!hiddenWebViewLoaded)
            {
                hiddenWebViewLoaded = true;

                onHiddenWebViewLoaded();
            }
        }
    }

    /**
     * Empty here; subclasses may override it to act once the hidden page has loaded.
     */
    public void onHiddenWebViewLoaded()
    {

    }

    //
    // LOCATION
    //

    public boolean hasLocationPermission()
    {
        android.util.Log.d("LOC", "hasLocationPermission()");

        // Returns true when the permission is granted or the RequestedLocationPermission setting
        // exists, so once the prompt has been shown the gate stays open even if the user refused.
        // It returns false when listenApp is null.
        boolean result = false;

        if (listenApp != null)
        {
            boolean granted = ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean requestedLocationPermission = listenApp.settings.contains("RequestedLocationPermission");

            android.util.Log.d("LOC", "granted: " + granted);
            android.util.Log.d("LOC", "requestedLocationPermission: " + requestedLocationPermission);

            if (granted || requestedLocationPermission)
            {
                result = true;
            }
        }

        return result;
    }

    public void requestLocationPermission()
    {
        android.util.Log.d("LOC", "requestLocationPermission()");

        boolean requestedLocationPermission = listenApp.settings.contains("RequestedLocationPermission");

        // If permission is granted or was already asked for, play straight away
        if (hasLocationPermission())
        {
            // Play any station that is set up for post login play
            playPostLoginStation();
        }
        else
        {
            // The rationale dialog comes before the system prompt, and both of its answers end in
            // playPostLoginStation.
            showRationaleDialog(MY_PERMISSIONS_REQUEST_ACCESS_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Playback continues whether or not permission was granted; the result only changes
            // what is logged.
            case MY_PERMISSIONS_REQUEST_ACCESS_LOCATION:
            {
                android.util.Log.d("LOC", "MY_PERMISSIONS_REQUEST_ACCESS_LOCATION");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    android.util.Log.d("LOC", "PERMISSION_GRANTED == true");
                }
                else
                {
                    android.util.Log.d("LOC", "PERMISSION_GRANTED == false");
                }
                // Play any station that is set up for post login play
                playPostLoginStation();
                return;
            }
        }
    }

    private void showRationaleDialog(final int requestCode)
    {
        android.util.Log.d("LOC", "showRationaleDialog()");

        // The flag is saved before the dialog appears, so the next hasLocationPermission check
        // passes and the replayed changeStation does not come back here.
        listenApp.settings.set("RequestedLocationPermission", true);
        listenApp.settings.save();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ListenDialogTheme);
        builder
                .setTitle(listenApp.getLanguageString("location_permission_dialog_title"))
                .setMessage(listenApp.getLanguageString("NSLocationWhenInUseUsageDescription"))
                .setPositiveButton(listenApp.getLanguageString("location_permission_dialog_ok"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The system prompt reports back through onRequestPermissionsResult with
                        // this request code.
                        ListenActivity.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                    }
                })
                .setNegativeButton(listenApp.getLanguageString("location_permission_dialog_cancel"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        // Play any station that is set up for post login play
                        ListenActivity.this.playPostLoginStation();

                    }
                });

        builder.create().show();
    }


    /**
     * Replays the station parked in postLoginStation through changeStation and then clears it. It
     * does nothing when no station is parked.
     */
    private void playPostLoginStation()
    {
        android.util.Log.d("LOC", "playPostLoginStation()");

        android.util.Log.d("LOC", "listenApp.postLoginStation: " + listenApp.postLoginStation);

        if (listenApp.postLoginStation != null)
        {
            changeStation(listenApp.postLoginStation, false);
            listenApp.postLoginStation = null;
        }
    }


    //
    // PREMIUM
    //
    public void showPremiumDialog(int delay)
    {
        // The delay is in milliseconds on the main looper. Any exception while showing the dialog
        // is discarded, so a dialog that cannot be shown is skipped.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    PremiumGenericDialogFragment.newInstance().show(getSupportFragmentManager(), "PremiumDialog");
                } catch (Exception e) {
                }
            }
        }, delay);
    }

    public void showPremiumDialog(int delay, final StationListItem station)
    {
        // The analytics event is sent at once, before the delay.
        AnalyticsManager.getInstance().sendEvent("premium_source", "station", station.getAnalyticsId(), 1L);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    PremiumStationsDialogFragment.newInstance(station).show(getSupportFragmentManager(), "PremiumDialog");
                } catch (Exception e) {
                }
            }
        }, delay);
    }

    public void showPremiumDialog(int delay, final StationListItem station, final boolean isSkip)
    {
        // A null station falls back to the generic dialog, and no analytics event is sent.
        if (station != null)
        {
            AnalyticsManager.getInstance().sendEvent("premium_source", "skip", station.getAnalyticsId(), 1L);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        PremiumStationsDialogFragment.newInstance(station, isSkip).show(getSupportFragmentManager(), "PremiumDialog");
                    } catch (Exception e) {
                    }
                }
            }, delay);
        }
        else
        {
            showPremiumDialog(delay);
        }
    }

    public void showPremiumDialog(int delay, final ShowItem show)
    {
        // Sends the show's analytics event at once, then shows the shows dialog after the same
        // delay handling.
        AnalyticsManager.getInstance().sendEvent("premium_source", "show", show.getAnalyticsId(), 1L);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    PremiumShowsDialogFragment.newInstance(show).show(getSupportFragmentManager(), "PremiumDialog");
                } catch (Exception e) {
                }
            }
        }, delay);
    }

    public void showPremiumSkipDialog(int delay)
    {
        // Sends a skip event with no id, then shows the generic dialog after the delay.
        AnalyticsManager.getInstance().sendEvent("premium_source", "skip", null, 1L);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    PremiumGenericDialogFragment.newInstance().show(getSupportFragmentManager(), "PremiumDialog");
                } catch (Exception e) {
                }
            }
        }, delay);
    }
}
