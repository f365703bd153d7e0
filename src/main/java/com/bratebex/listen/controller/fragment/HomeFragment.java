/*
 * Builds and runs the home screen: HomePageManager merges featured stations, highlighted blocks
 * and blocks into one item list, HomeAdapter shows it in a vertical RecyclerView, and click
 * listeners handle station switching, browser pages, deep links, premium dialogs and on-demand
 * playback. While resumed and visible, the fragment observes the station, blocks, current-station,
 * video and listening feeds plus audio events, and each change re-runs refresh or
 * refreshContinueListening on the UI thread. onPause removes those registrations and cancels a
 * self-repeating timer that tells the adapter to advance its promo list. The static instance is
 * published only after the view is fully set up and is cleared in onDestroy.
 */
package com.bratebex.listen.controller.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.VideoEventActivity;
import com.bratebex.listen.controller.adapter.HomeAdapter;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BlockItem;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.HomePageManager;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.view.SpeedLinearLayoutManager;
import com.google.android.gms.ads.AdSize;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.utils.Log;

import java.net.URI;
import java.util.Observable;
import java.util.Observer;

public class HomeFragment extends ListenFragment implements Observer {

    /**
     * Holds the most recently built home fragment; it stays null before the first view, after
     * onDestroy, or when view setup threw before reaching the assignment.
     */
    protected static HomeFragment instance;

    /**
     * The arguments Bundle is empty; nothing in this class reads from it.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Can return null, so callers must check before using it.
     */
    public static HomeFragment getInstance() {
        return instance;
    }

    protected RecyclerView recItems;

    /**
     * The items list is rebuilt by updateItems; every rebuild here is followed by an adapter
     * notification so the RecyclerView does not show stale rows.
     */
    protected HomePageManager homePageManager;
    protected HomeAdapter homeAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);

        // If any setup step throws, the remaining steps are skipped, the inflated rootView is
        // still returned and instance is left unset.
        try {
            app.setCurrentStationInfo();

            recItems = rootView.findViewById(R.id.recItems);

            homePageManager = new HomePageManager();
            // First fill of the item list; every later rebuild repeats this same three-source
            // call.
            homePageManager.updateItems(app.getFeaturedStations(), app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());

            homeAdapter = new HomeAdapter(homePageManager.getItems());
            // The adapter forwards row button clicks to the listener fields below; each clicked
            // view carries its row item in a tag that the listener casts back.
            homeAdapter.setMoreStationsButtonListener(onMoreStationsButtonListener);
            homeAdapter.setStationButtonListener(onStationButtonListener);
            homeAdapter.setStationMoreListener(onStationMoreButtonListener);
            homeAdapter.setMessageStationButtonListener(onMessageStationButtonListener);
            homeAdapter.setPlaylistButtonListener(onPlaylistButtonListener);
            homeAdapter.setPromoGenericButtonListener(onPromoGenericButtonListener);
            homeAdapter.setPromoAudioButtonListener(onPromoAudioButtonListener);
            homeAdapter.setPromoTopCloseButtonListener(onPromoTopCloseButtonListener);
            homeAdapter.setPromoPremiumButtonListener(onPremiumButtonListener);
            homeAdapter.setPromoListListener(promoListListener);
            homeAdapter.setAudibleButtonListener(onOptionsButtonListener);
            homeAdapter.setPlayButtonListener(onPlayButtonListener);
            homeAdapter.setViewAllButtonListener(onViewAllButtonListener);
            homeAdapter.setVideoEventButtonListener(onVideoEventButtonListener);

            // The banner size is computed once here from the current screen width.
            homeAdapter.setAdSize(getAdSize());
            // This must come before setAdapter, since RecyclerView rejects a stable-id change once
            // the adapter has observers.
            homeAdapter.setHasStableIds(true);

            SpeedLinearLayoutManager llm = new SpeedLinearLayoutManager(app);
            llm.setOrientation(LinearLayoutManager.VERTICAL);

            // Not fixed size because rows can be added or removed when blocks or events arrive
            // later.
            recItems.setHasFixedSize(false);
            recItems.setLayoutManager(llm);
            // A zero change duration makes the frequent change notifications, from the promo timer
            // and audio events, redraw rows without a cross-fade.
            recItems.getItemAnimator().setChangeDuration(0);

            // The flag lives on the app object and is set immediately, so the jump to row 1 and
            // the smooth scroll back to row 0 after 500 ms happen only while the flag is still
            // false; the pending scroll position is applied at the first layout after setAdapter.
            if (!app.isPromoDisplayed()) {
                app.setPromoDisplayed(true);
                recItems.scrollToPosition(1);
                recItems.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recItems.smoothScrollToPosition(0);
                    }
                }, 500);
            }

            recItems.setAdapter(homeAdapter);

            // Assigned last so getInstance never returns a fragment whose adapter and list are not
            // yet set.
            instance = this;
        }
        catch (Exception e) {

        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cleared before the superclass teardown so other code stops reaching this fragment.
        instance = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Undoes every registration made in onResume; java.util.Observable ignores
            // deleteObserver for an observer it does not hold, so this also works after onResume
            // returned early.
            ListeningManager.getInstance().deleteObserver(this);

            app.removeAudioEventListener(this);
            AimChromecast.getInstance().removeAudioEventListener(this);

            cancelPromoListUpdateTimer();

            app.appStationsFeed.deleteObserver(this);
            app.blocksFeed.deleteObserver(this);
            app.currentStationFeed.deleteObserver(this);
            VideoManager.getInstance().deleteObserver(this);
        } catch (Exception e) {}
    }

    @Override
    public void onResume() {
        super.onResume();

        // The promo timer starts before the visibility check, so it runs even when the observers
        // below are not registered.
        setPromoListUpdateTimer();

        // When the fragment is not visible to the user, it skips the refresh and registers no
        // observers or audio listeners.
        if (!getUserVisibleHint())
            return;

        try {
            // Refreshing first picks up any feed changes missed while paused, before observers
            // start delivering new ones.
            refresh();

            app.appStationsFeed.addObserver(this);
            app.blocksFeed.addObserver(this);
            app.currentStationFeed.addObserver(this);

            ListeningManager.getInstance().addObserver(this);

            app.addAudioEventListener(this);
            AimChromecast.getInstance().addAudioEventListener(this);

            VideoManager.getInstance().addObserver(this);

            // Runs last so the continue-listening row reflects the listening state at the moment
            // of resuming.
            refreshContinueListening();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        Log.d("UPD update()");

        if (observable == app.appStationsFeed) {
            Log.d("observable == appStationsFeed");
            refresh();
        }
        else if (observable == app.blocksFeed) {
            Log.d("UPD observable == app.blocksFeed");
            refresh();
        }
        else if (observable == app.currentStationFeed) {
            Log.d("observable == app.currentStationFeed");
            refresh();
        }
        else if (observable == VideoManager.getInstance()) {
            Log.d("observable == VideoManager.getInstance()");
            refresh();
        }
        else if (observable == ListeningManager.getInstance()) {
            Log.d("observable == ListeningManager.getInstance()");
            android.util.Log.d("IMD", "observable == ListeningManager.getInstance()");

            refreshContinueListening();
        }
    }

    protected void notifyStationsChanged() {
    }

    /**
     * Kept for outside callers; it does the same full rebuild as a feed change.
     */
    public void updateNowPlayingStation() {
        refresh();
    }

    /**
     * The rebuild is posted with runOnUiThread, which runs it at once when already on the UI
     * thread. Example: 8 rows before and 8 after passes true; 8 before and 10 after passes false.
     */
    public void refresh() {
        getLifecycleActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (app != null && app.appStationsFeed != null) {
                        // The count is read before updateItems because the rebuild can change the
                        // list size.
                        int rows = homePageManager.getItems().size();
                        homePageManager.updateItems(app.getFeaturedStations(), app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
                        // rows that came or went (blocks or events loaded later) need the whole list redrawn
                        homeAdapter.notifyDataSetChanged(homePageManager.getItems().size() == rows);
                    }
                }
                catch (Exception e) {

                }
            }
        });
    }

    /**
     * With more than one audible only the continue-listening part is notified, e.g. a count of 2
     * calls notifyContinueListeningChanged, while a count of 0 or 1 triggers a full refresh.
     */
    public void refreshContinueListening() {
        android.util.Log.d("IMD", "refreshContinueListening()");

        getLifecycleActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ListeningManager.getInstance().countAudibles() > 1)
                        homeAdapter.notifyContinueListeningChanged();
                    else
                        refresh();
                }
                catch (Exception e) {
                    android.util.Log.e("IMD", "Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the full stations list on top of the home screen with a fade.
     */
    public View.OnClickListener onMoreStationsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addFragmentOnTopWithFade(MoreStationsFragment.newInstance(), false);
        }
    };

    /**
     * Premium stations switch only for premium users, otherwise a premium dialog for that station
     * opens; the station is looked up by name in initFeed. This runs on the UI thread, so the list
     * is rebuilt and redrawn directly.
     */
    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            StationListItem stationListItem = (StationListItem) v.getTag();

            if (stationListItem.isPremium()) {
                if (app.isUserPremium()) {
                    changeStation(app.initFeed.getRootStationByName(stationListItem.stationName), false);
                    homePageManager.updateItems(app.getFeaturedStations(), app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
                    homeAdapter.notifyDataSetChanged(false);
                }
                else {
                    showPremiumDialog(0, stationListItem);
                }
            }
            else {
                changeStation(app.initFeed.getRootStationByName(stationListItem.stationName), false);
                homePageManager.updateItems(app.getFeaturedStations(), app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
                homeAdapter.notifyDataSetChanged(false);
            }
        }
    };

    /**
     * Opens the generic premium dialog without a specific station or show.
     */
    public View.OnClickListener onPremiumButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPremiumDialog(0);
        }
    };

    /**
     * The cast requires the hosting activity to be a ListenActivity, otherwise it throws
     * ClassCastException.
     */
    public View.OnClickListener onStationMoreButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StationListItem stationListItem = (StationListItem) v.getTag();

            ((ListenActivity) getLifecycleActivity()).startStationMoreActivity(stationListItem.stationCode);
        }
    };

    /**
     * Logs the event, then builds an ACTION_SEND intent with the message/rfc822 type so the
     * chooser offers mail apps, addressed to the current station's studio email or a fixed
     * fallback when the station has none.
     */
    public View.OnClickListener onMessageStationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsManager.getInstance().sendEvent("station list", "message studio", app.currentStation.getId(), 0L);

            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_SUBJECT, "");
            i.putExtra(Intent.EXTRA_TEXT, "");
            i.setType("message/rfc822");

            String emailAddress = app.getCurrentStationStudioEmail();
            if (emailAddress == null)
                emailAddress = "studio@station.example";

            i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});

            try {
                // With no app able to handle the intent, a localized toast is shown instead.
                startActivity(Intent.createChooser(i, "Send Mail"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getLifecycleActivity(), app.getLanguageString("no_email_app_text"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shows the current station's playlist page in an in-app browser, titled with the station name
     * plus the localized playlist label and tinted with the station colour.
     */
    public View.OnClickListener onPlaylistButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsManager.getInstance().sendEvent("station list", "playlist", null, 0L);

            BrowserFragment fragment = BrowserFragment.newInstance();
            fragment.setUrl(app.getCurrentStationPlaylistUrl());
            fragment.setTitle(app.getCurrentStationName() + " " + app.getLanguageString("settings_playlist_title"));
            fragment.setHeaderColor(app.getCurrentStationBackgroundColor());
            addFragmentOnTopWithFade(fragment, true);
        }
    };

    /**
     * Opens an episode preview dialog for the tagged episode, with its show looked up by show
     * name. The dialog's play button reuses onPlayButtonListener, which reads the episode from the
     * clicked view's tag.
     */
    public View.OnClickListener onOptionsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EpisodePreviewDialogFragment fragment = EpisodePreviewDialogFragment.newInstance();
            AudibleOnDemandItem episode = (AudibleOnDemandItem) v.getTag();
            fragment.setEpisode(episode);

            ShowItem showItem = app.showsFeed.getShowItemByName(episode.getShow());
            fragment.setShow(showItem);

            fragment.setOnPlayClickListener(onPlayButtonListener);

            fragment.show(getChildFragmentManager(), "EpisodePreviewDialog");
        }
    };

    /**
     * Premium-only blocks act only for premium users, and other users get the generic premium
     * dialog. A URL starting with http, which includes https, opens in the in-app browser; a URL
     * with the app's own scheme becomes a deep link marked as coming from the blocks feed; a null
     * URL or any other URL does nothing.
     */
    public View.OnClickListener onPromoGenericButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BlockItem promoItem = (BlockItem) v.getTag();

            if (promoItem.isPremiumOnly) {
                if (app.isUserPremium()) {
                    String url = promoItem.url;
                    if (url != null && url.startsWith("http")) {
                        // Analytics receives the URL without its query string, via
                        // stripParameters.
                        AnalyticsManager.getInstance().sendEvent("feed", "open", stripParameters(url), 0L);

                        BrowserFragment fragment = BrowserFragment.newInstance();
                        fragment.setUrl(url);
                        fragment.setTitle(promoItem.title);
                        addFragmentOnTopWithFade(fragment, true);
                    }
                    else if (url != null && url.startsWith(getString(R.string.url_scheme))) {
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                        DeepLinkManager.getInstance().setLink(Uri.parse(url));
                        DeepLink deepLink = DeepLinkManager.getInstance().getDeepLink();
                        deepLink.setFromBlocksFeed(true);
                        handleDeepLink(deepLink);
                    }
                }
                else {
                    showPremiumDialog(0);
                }
            }
            else {
                String url = promoItem.url;
                if (url != null && url.startsWith("http")) {
                    AnalyticsManager.getInstance().sendEvent("feed", "open", stripParameters(url), 0L);

                    BrowserFragment fragment = BrowserFragment.newInstance();
                    fragment.setUrl(url);
                    fragment.setTitle(promoItem.title);
                    addFragmentOnTopWithFade(fragment, true);
                }
                else if (url != null && url.startsWith(getString(R.string.url_scheme))) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    DeepLinkManager.getInstance().setLink(Uri.parse(url));
                    DeepLink deepLink = DeepLinkManager.getInstance().getDeepLink();
                    deepLink.setFromBlocksFeed(true);
                    handleDeepLink(deepLink);
                }
            }
        }
    };

    /**
     * The block and the pressed button's index are stored under two separate tag keys, and the URL
     * is chosen per button. A null URL or an unparsable deep link does nothing.
     */
    public View.OnClickListener onPromoAudioButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("HAP onPromoAudioButtonListener()");

            BlockItem promoItem = (BlockItem) v.getTag(R.string.block_button_1);

            Integer buttonIndex = (Integer) v.getTag(R.string.block_button_2);

            String url = promoItem.getButtonUrl(buttonIndex);

            Log.d("HAP url: " + url);

            if (url != null) {
                DeepLinkManager.getInstance().setLink(Uri.parse(url));

                DeepLink deepLink = DeepLinkManager.getInstance().getDeepLink();
                if (deepLink != null) {
                    deepLink.setFromBlocksFeed(true);

                    // For a non-premium user on a premium-only block, the first deep-link segment
                    // is tried as a show, then as a box-set station whose show is found by station
                    // id, then as a show app URL; a found show gets its own premium dialog,
                    // otherwise the generic one opens.
                    if (promoItem.isPremiumOnly && !app.isUserPremium()) {
                        ShowItem showItem = app.showsFeed.getShowItem(deepLink.segment1);
                        if (showItem == null) {
                            StationListItem stationListItem = app.boxSetStationsFeed.getStationListItem(deepLink.segment1);

                            Log.d("DEEP station: " + stationListItem);

                            if (stationListItem != null) {
                                showItem = app.showsFeed.getShowItemByStationId(stationListItem.stationId);
                            }

                            if (showItem == null) {
                                showItem = app.showsFeed.getShowItemByAppUrl(deepLink.segment1);
                            }
                        }
                        if (showItem != null) {
                            showPremiumDialog(0, showItem);
                        }
                        else {
                            showPremiumDialog(0);
                        }
                    }
                    else {
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                        handleDeepLink(deepLink);
                    }
                }
            }
        }
    };

    /**
     * The block is flagged closed before updateItems so the rebuild sees the flag, then the whole
     * list is redrawn.
     */
    public View.OnClickListener onPromoTopCloseButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("onPromoTopCloseButtonListener()");

            BlockItem promoItem = (BlockItem) v.getTag();
            promoItem.closed = true;

            homePageManager.updateItems(app.getFeaturedStations(), app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
            homeAdapter.notifyDataSetChanged();
        }
    };

    /**
     * A premium-only episode for a non-premium user opens a premium dialog for its show, which may
     * be null if no show matches the name. An expired episode does nothing.
     */
    public View.OnClickListener onPlayButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AudibleOnDemandItem onDemandItem = (AudibleOnDemandItem) v.getTag();

            Log.d("AUD onPlayButtonListener()");
            Log.d("AUD onDemandItem: " + onDemandItem.toString());

            if (!app.isUserPremium() && onDemandItem.isPremiumOnly) {
                ShowItem showItem = app.showsFeed.getShowItemByName(onDemandItem.getShow());
                showPremiumDialog(0, showItem);
            }
            else {
                if (!onDemandItem.isExpired()) {
                    // The live stream is stopped first so it never plays alongside the episode.
                    if (app.isPlaying())
                        app.stopStreaming();

                    // Haptic feedback is given only when starting a different episode, not when
                    // toggling the current one.
                    if (!app.isOnDemandSelected(onDemandItem)) {
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }

                    int flags = 0;

                    // Pressing play on the episode that is already selected and playing only
                    // toggles pause or resume; it does not restart it.
                    if (app.isOnDemandSelected(onDemandItem) && app.isOnDemandPlaying()) {
                        app.pauseResumeOnDemand();

                        if (app.isOnDemandPaused()) {
                            AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(), flags);
                        }
                    }
                    else {
                        AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(), flags);

                        // Any current on-demand playback stops before the playlist is replaced
                        // with this single episode at index 0.
                        app.stopOnDemand();

                        app.playlist.clear();
                        app.playlist.add(onDemandItem);
                        app.playlistIdx = 0;

                        updateNowPlaying();

                        app.initOnDemand(app.playlist, 0, false);

                        // Without saved progress for this episode, playback starts from 0.
                        int seekTime = 0;

                        // Resume 15 seconds before the saved position, unless near the start or end
                        OnDemandInfo info = app.getOnDemandInfo(onDemandItem.id);
                        if (info != null) {
                            // Worked example: 600000 ms duration and 120000 ms saved position
                            // resume at 105000 ms. A position of 15000 ms or less starts from 0,
                            // as does one within the last 15000 ms.
                            int effectiveDuration = info.duration - app.REWIND_INTERVAL_MSECS;
                            int effectivePosition = info.position - app.REWIND_INTERVAL_MSECS;

                            // The position check keeps seekTime non-negative. The second check
                            // holds only when the saved position is at least 15000 ms before the
                            // end.
                            if (info.position > app.REWIND_INTERVAL_MSECS && info.position <= effectiveDuration)
                                seekTime = effectivePosition;
                        }

                        app.startOnDemand(seekTime);
                    }
                }
            }
        }
    };

    /**
     * Delegates to MainActivity's later list; it does nothing when no MainActivity instance
     * exists.
     */
    public View.OnClickListener onViewAllButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("onViewAllButtonListener()");

            MainActivity mainActivity = MainActivity.getMainActivityInstance();
            if (mainActivity != null)
                mainActivity.onLaterButtonListener(null);
        }
    };

    /**
     * Logs the event title, then opens the video event screen with the item passed as an extra;
     * putExtra accepts it only because it is Parcelable or Serializable.
     */
    public View.OnClickListener onVideoEventButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("onVideoEventButtonListener()");

            VideoEventItem videoEventItem = (VideoEventItem) v.getTag();

            AnalyticsManager.getInstance().sendEvent("event", "click_event_signposting_homescreen", videoEventItem.title, 1);

            Intent intent = new Intent(getLifecycleActivity(), VideoEventActivity.class);
            intent.putExtra("videoEventItem", videoEventItem);
            startActivity(intent);
        }
    };

    /**
     * Rebuilds the URI from scheme, authority, path and fragment with a null query, so a URL with
     * a query string and a fragment keeps the fragment but loses the part between '?' and '#'. A
     * URL that cannot be parsed is returned unchanged.
     */
    protected String stripParameters(String originalUrl) {
        Log.d("FA stripParameters(" + originalUrl + ")");

        String cleanUrl = originalUrl;

        try {
            URI oldUri = new URI(originalUrl);
            URI newUri = new URI(oldUri.getScheme(), oldUri.getAuthority(), oldUri.getPath(), null, oldUri.getFragment());
            cleanUrl = newUri.toString();
        }
        catch (Exception e) {
            // Keep the original url if it can't be parsed
        }

        return cleanUrl;
    }

    @Override
    public void audioEventReceived (AudioEvent audioEvent) {
        super.audioEventReceived(audioEvent);

        // Only play, pause and stop on live or live-seekable audio trigger a full refresh; other
        // types and states are passed to the superclass only.
        if (audioEvent.type == AudioEvent.AudioType.LIVE || audioEvent.type == AudioEvent.AudioType.LIVE_SEEKABLE) {
            switch (audioEvent.state) {
                case PLAYING:
                case PAUSED:
                case STOPPED:
                    refresh();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Delay between automatic promo list advances.
     */
    private static final int PROMO_UPDATE_INTERVAL_MS = 3000;

    /**
     * Runs on the handler and then posts to the RecyclerView, so the adapter is touched on its
     * view's queue. It re-arms itself only after a successful notification, so a null recItems or
     * homeAdapter ends the chain until setPromoListUpdateTimer is called again.
     */
    private Runnable promoUpdateTask = new Runnable() {

        @Override
        public void run() {
            try {
                if (recItems != null) {
                    recItems.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (homeAdapter != null) {
                                    homeAdapter.notifyPromoListChanged();

                                    setPromoListUpdateTimer();
                                }
                            }
                            catch (Exception e) {

                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The adapter reports promo list changes here, and restarting the timer means the next
     * automatic change comes a full interval after them.
     */
    protected HomeAdapter.PromoListListener promoListListener = new HomeAdapter.PromoListListener() {
        @Override
        public void onChange() {
            setPromoListUpdateTimer();
        }
    };

    /**
     * Removing first keeps at most one pending task, so repeated calls restart the countdown
     * instead of stacking extra advances.
     */
    private void setPromoListUpdateTimer() {
        handler.removeCallbacks(promoUpdateTask);
        handler.postDelayed(promoUpdateTask, PROMO_UPDATE_INTERVAL_MS);
    }

    public void cancelPromoListUpdateTimer() {
        handler.removeCallbacks(promoUpdateTask);
    }

    /**
     * Delegates to the inherited helper for the home list.
     */
    public void scrollToTop() {
        Log.d("SCR scrollToTop()");

        scrollToTop(recItems);
    }

    /**
     * The adaptive banner API takes a width in dp, so the pixel width is divided by density and
     * truncated, e.g. 1080 px at density 2.625 gives 411.
     */
    protected AdSize getAdSize() {
        Display display = getLifecycleActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getLifecycleActivity(), adWidth);
    }
}
