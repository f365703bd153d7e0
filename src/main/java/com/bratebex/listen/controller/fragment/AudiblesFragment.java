/*
 * Shows the episodes of one show, which must be set with setShow before the view is created, in a
 * list fed by an AudiblesFeed that the fragment observes only while resumed. With animation
 * enabled, the enter transition is postponed until Glide delivers the show image or fails, and the
 * shared-element end callback then starts the feed on a background thread after a one-second
 * pause. Without animation, onCreateView starts the feed itself. Each feed notification calls
 * refresh, which on the UI thread either fills the list for the current season or shows a retry
 * card. Button listeners handle seasons, playback, previews, paging, sharing, sign-in and
 * subscriptions.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.SharedElementCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.adapter.AudiblesAdapter;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.AudiblesPageManager;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.utils.Log;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Displays a list of audibles.
 */
public class AudiblesFragment extends ListenFragment implements Observer {
    // The instance currently displayed, if any
    public static AudiblesFragment instance;

    // The manager for handling audibles season items for the adapter
    private AudiblesPageManager audiblesPageManager = new AudiblesPageManager();
    /**
     * -1 means no season chosen yet; refresh replaces it with the feed's default season once data
     * is loaded.
     */
    private int currentSeason = -1;

    // The feed object handling the load and processing of data
    private AudiblesFeed audiblesFeed = new AudiblesFeed();

    /**
     * Read in onCreate and onCreateView, so setAnimEnabled only has an effect when called before
     * the fragment is created.
     */
    private boolean enableAnim = true;
    /**
     * Last known subscription state for the show, compared against SubscriptionsManager in
     * onResume to decide whether the list must be redrawn.
     */
    private boolean subscribed = false;
    private ShowItem show;
    /**
     * Taken from the show title and given to the image view, so the shared element on both screens
     * must use that same name.
     */
    private String transitionName;

    private ImageView imgShow;
    private ImageView imgPremium;

    private SwipeRefreshLayout swpItems;
    private RecyclerView recItems;
    private AudiblesAdapter audiblesAdapter;

    /**
     * Returns the instance of the fragment if it is being displayed, otherwise null.
     *
     * @return audibles fragment instance, or null
     */
    @Nullable
    public static AudiblesFragment getInstance() {
        // Set at the end of onCreateView and cleared in onDestroyView, so it is non-null only
        // while this fragment's view exists.
        return instance;
    }

    /**
     * Returns an instance of the fragment.
     *
     * @return fragment instance
     */
    @NonNull
    public static AudiblesFragment newInstance() {
        // The arguments bundle stays empty; the show is not passed through it and must be supplied
        // with setShow on the returned fragment.
        AudiblesFragment fragment = new AudiblesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set the animation flag before the fragment is created.
     *
     * @param enabled <code>true</code> to use the transition animation
     */
    public void setAnimEnabled(boolean enabled) {

        enableAnim = enabled;
    }

    /**
     * Set the show for which to display the list of audibles.
     *
     * @param show the show data object
     */
    public void setShow(@NonNull ShowItem show) {

        this.show = show;
        transitionName = show.getTitle();
        // The subscription snapshot taken here is the baseline that
        // isSubscriptionStateChangedSincePause compares against.
        subscribed = SubscriptionsManager.getInstance().hasSubscription(show);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        Log.d("ANI onCreate()");
        super.onCreate(savedInstanceState);

        // Without animation nothing is postponed, and onCreateView starts the feed directly
        // instead of this callback.
        if (enableAnim) {
            // Delay the transition until the shared element image has been downloaded
            postponeEnterTransition();

            // Init and run the enter transition for the fragment
            setSharedElementEnterTransition(TransitionInflater
                    .from(getContext()).inflateTransition(android.R.transition.move));

            setEnterSharedElementCallback(new SharedElementCallback() {
                @Override
                public void onSharedElementEnd(List<String> sharedElementNames,
                                               List<View> sharedElements,
                                               List<View> sharedElementSnapshots) {
                    Log.d("ANI onSharedElementEnd()");
                    // The feed is started only after the shared-element animation has finished, so
                    // loading follows the transition rather than running alongside it.
                    startFeed();
                }
            });
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The fragment content view
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_audibles, container, false);

        // Views, listeners, adapter and image load are set up only when a show has been set;
        // otherwise just the bare layout is returned.
        if (show != null) {
            // The #SHOW# placeholder in the language string is replaced with the show title.
            app.sendAccessibilityEvent(
                    app.getLanguageString("access_show_page").replace("#SHOW#", show.title));

            // Init button listeners etc
            rootView.findViewById(R.id.btnClose).setOnClickListener(onCloseButtonListener);
            rootView.findViewById(R.id.btnClose).setContentDescription(
                    app.getLanguageString("access_misc_close_button", "access_suffix_button"));

            AnalyticsManager.getInstance().sendPageView(show.getAnalyticsType(), show.id);

            // Use the image in the row item as the place holder
            imgShow = rootView.findViewById(R.id.imgShow);
            imgShow.setTransitionName(transitionName);
            Log.d("ANI transitionName: " + imgShow.getTransitionName());

            imgPremium = rootView.findViewById(R.id.imgPremium);
            imgPremium.setVisibility(show.isPremiumOnly ? View.VISIBLE : View.GONE);

            swpItems = rootView.findViewById(R.id.swpItems);
            // Posting defers turning on the spinner until the view is attached; pull-to-refresh is
            // then disabled, so the spinner is driven only by code.
            swpItems.post(new Runnable() {
                @Override
                public void run() {
                    swpItems.setRefreshing(true);
                }
            });
            swpItems.setEnabled(false);
            recItems = rootView.findViewById(R.id.recItems);
            // The adapter starts from the feed's default season and whatever items the page
            // manager builds before any data has loaded.
            currentSeason = audiblesFeed.getDefaultSeason();
            audiblesPageManager.updateItems(show, audiblesFeed, currentSeason);
            audiblesAdapter = new AudiblesAdapter(audiblesPageManager.getItems());
            audiblesAdapter.setAudibleButtonListener(onOptionsButtonListener);
            audiblesAdapter.setPlayButtonListener(onPlayButtonListener);
            // The audible and options buttons share one listener, so both open the episode preview
            // dialog.
            audiblesAdapter.setOptionsButtonListener(onOptionsButtonListener);
            audiblesAdapter.setSeasonButtonListener(onSeasonButtonListener);
            audiblesAdapter.setSignInButtonListener(onSignInButtonListener);
            audiblesAdapter.setShareButtonListener(onShareButtonListener);
            audiblesAdapter.setShowEpisodeNumbers(show.isSerialPodcast());
            audiblesAdapter.setLoadMoreButtonListener(onLoadMoreButtonListener);
            audiblesAdapter.setSubscriptionButtonListener(onSubscriptionButtonListener);

            LinearLayoutManager lm = new LinearLayoutManager(app);
            lm.setOrientation(RecyclerView.VERTICAL);
            // Not marked fixed-size because the list's content changes with season switches and
            // loaded pages.
            recItems.setHasFixedSize(false);
            recItems.setLayoutManager(lm);
            recItems.setAdapter(audiblesAdapter);
            // The list stays hidden until refresh finds the feed loaded; until then the show image
            // and spinner are what the user sees.
            recItems.setVisibility(View.GONE);

            updateToolbarText(show.title);

            // Load the show image
            Log.d("ANI Load show image");
            // The postponed enter transition starts once this image arrives in target or fails.
            GlideApp.with(getContext())
                    .load(show.getImageUrl())
                    .into(target);

            // With animation off there is no shared-element callback to start the feed, so it
            // starts here.
            if (!enableAnim) {
                startFeed();
            }

            app.showsFeed.setShowViewed(show);
        }

        // Set even when no show was supplied, since this runs outside the show check.
        instance = this;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        instance = null;

        // Stopping the feed when the view goes away halts further loads for this fragment.
        audiblesFeed.stopFeed();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister for notifications
        audiblesFeed.deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so feed updates reach this fragment only while
        // it is resumed; registration happens before the visibility check.
        audiblesFeed.addObserver(this);
        if (!getUserVisibleHint()) {
            return;
        }
        Log.d("15M onResume()");
        // With ||, a true login-state check skips the subscription check, so the stored
        // subscription state is not refreshed on that pass.
        if (isLoggedInStateChangedSincePause() || isSubscriptionStateChangedSincePause()) {
            Log.d("15M Refresh list");
            refresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Do nothing
    }

    /**
     * Load the audibles feed for the show after a short delay.
     */
    private void startFeed() {

        Log.d("ANI startFeed()");
        // Runs off the UI thread because it sleeps for one second before configuring the feed; an
        // interrupt just ends the sleep early.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try { Thread.sleep(1000); } catch (Exception ignored) {}

                audiblesFeed.setShow(show);
                // The feed is stopped before its show, settings and URL are changed, then started
                // again with the first-page URL.
                audiblesFeed.stopFeed();
                audiblesFeed.setUpdateInterval(-1);
                audiblesFeed.setMaxLoadErrors(0);
                audiblesFeed.setUrl(APIManager.getAudiblesUrl(show));
                android.util.Log.d("AUD", "audiblesUrl: " + APIManager.getAudiblesUrl(show));
                audiblesFeed.startFeed();
            }
        }).start();
    }

    /**
     * Loads a given page on the caller's thread with no delay; it does not set the show, so it
     * relies on the show set by the first startFeed.
     */
    private void startFeed(int page) {

        Log.d("ANI startFeed()");
        audiblesFeed.stopFeed();
        audiblesFeed.setUpdateInterval(-1);
        audiblesFeed.setMaxLoadErrors(0);
        audiblesFeed.setUrl(APIManager.getAudiblesUrl(show, page));
        Log.d("audiblesUrl: " + APIManager.getAudiblesUrl(show, page));
        audiblesFeed.startFeed();
    }

    /**
     * Apply the feed data to the list.
     */
    public void refresh() {

        Log.d("STATE refresh()");
        Log.d("audiblesFeed.isLoaded() + " + audiblesFeed.isLoaded());

        // Does nothing until the feed reports it is loaded; the UI work is posted to the UI thread
        // because refresh is reached from feed notifications as well as from listeners.
        if (audiblesFeed.isLoaded()) {
            getLifecycleActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    swpItems.setRefreshing(false);
                    recItems.setVisibility(View.VISIBLE);
                    // Once the list is shown, the placeholder image and premium badge are hidden;
                    // prepareExitTransition shows them again for the return animation.
                    imgShow.setVisibility(View.INVISIBLE);
                    imgPremium.setVisibility(View.INVISIBLE);

                    CardView lytRefresh = rootView.findViewById(R.id.lytRefresh);
                    lytRefresh.setCardBackgroundColor(app.getAppBackgroundColor());
                    if (audiblesFeed.hasAudibles()) {
                        lytRefresh.setVisibility(View.GONE);
                        // A season chosen through the season button is kept; only the -1 "none
                        // chosen" value falls back to the feed default.
                        if (currentSeason == -1) {
                            currentSeason = audiblesFeed.getDefaultSeason();
                        }
                        audiblesPageManager.updateItems(show, audiblesFeed, currentSeason);
                        audiblesAdapter.setCurrentSeason(currentSeason);
                        audiblesAdapter.notifyDataSetChanged();
                    } else {
                        // A loaded feed with no audibles shows the retry card, whose button
                        // reloads through onRefreshButtonListener.
                        lytRefresh.setVisibility(View.VISIBLE);
                        TextView txt = lytRefresh.findViewById(R.id.txtRefresh);
                        txt.setText(app.getLanguageString("audibles_retry"));
                        Button btn = lytRefresh.findViewById(R.id.btnRefresh);
                        btn.setText(app.getLanguageString("audibles_retry_button"));
                        lytRefresh.findViewById(R.id.btnRefresh).setOnClickListener(onRefreshButtonListener);
                    }
                }
            });
        }
    }

    @Override
    public void update(Observable o, Object arg) {

        Log.d("update()");
        // Only this fragment's own feed triggers a refresh; the argument is just logged.
        if (o == audiblesFeed) {
            Log.d("observable == audiblesFeed");
            Log.d("data: " + (arg != null ? arg.getClass().getSimpleName() : "null"));
            refresh();
        }
    }

    // The animation image target
    private BaseTarget target = new BaseTarget<BitmapDrawable>() {
        @Override
        public void onResourceReady(@NonNull BitmapDrawable resource, Transition
                <? super BitmapDrawable> transition) {
            Log.d("ANI onResourceReady()");
            swpItems.setVisibility(View.VISIBLE);
            imgShow.setImageBitmap(resource.getBitmap());
            startPostponedEnterTransition();
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            Log.d("ANI onLoadFailed()");
            swpItems.setVisibility(View.VISIBLE);
            // Releases the postponed transition without the image so the feed still loads.
            startPostponedEnterTransition();
        }

        @Override
        public void getSize(@NonNull SizeReadyCallback cb) {
            // Answering at once with SIZE_ORIGINAL asks Glide for the image at its full size.
            cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
        }

        @Override
        public void removeCallback(@NonNull SizeReadyCallback cb) {
            // Do nothing
        }
    };

    /**
     * Configure for the return transition.
     */
    public void prepareExitTransition() {

        // The premium badge becomes INVISIBLE here, not GONE as in onCreateView, so it keeps its
        // layout space during the return animation.
        imgShow.setVisibility(View.VISIBLE);
        imgPremium.setVisibility(show.isPremiumOnly ? View.VISIBLE : View.INVISIBLE);
        recItems.setVisibility(View.GONE);
    }

    /**
     * Detects if the subscription has changed since the last onResume being called.
     *
     * @return true if subscription has changed
     */
    protected boolean isSubscriptionStateChangedSincePause() {
        // The stored state is overwritten with the current one, so a change is reported only once;
        // for example false then true returns true, and the next call returns false.
        boolean changed = subscribed != SubscriptionsManager.getInstance().hasSubscription(show);
        subscribed = SubscriptionsManager.getInstance().hasSubscription(show);
        return changed;
    }

    // Button listener for the season button
    public View.OnClickListener onSeasonButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must hold an Integer season number, since it is unboxed by this cast.
            currentSeason = (int) v.getTag();
            AnalyticsManager.getInstance().sendPageView(
                    show.getAnalyticsType(), show.id, String.valueOf(currentSeason));
            refresh();
        }
    };

    // Button listener for the episode options buttons
    public View.OnClickListener onOptionsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog's play action reuses the fragment's play listener, so playing from the
            // preview follows the same rules as the list's play button.
            EpisodePreviewDialogFragment f = EpisodePreviewDialogFragment.newInstance();
            f.setEpisode((AudibleOnDemandItem) v.getTag());
            f.setShow(show);
            f.setOnPlayClickListener(onPlayButtonListener);
            f.show(getChildFragmentManager(), "EpisodePreviewDialog");
        }
    };

    // Button listener for the Close button
    public View.OnClickListener onCloseButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The image and badge are restored and the list hidden before closing, so the shared
            // element is visible for the return transition.
            prepareExitTransition();
            closeFragment();
        }
    };

    // Button listener for the episode play buttons
    public View.OnClickListener onPlayButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            AudibleOnDemandItem onDemandItem = (AudibleOnDemandItem) v.getTag();
            Log.d("AUD onPlayButtonListener()");
            Log.d("AUD onDemandItem: " + onDemandItem.toString());

            // Playable when the user is premium or the item is not premium-only; an expired item
            // is ignored without any message.
            if (app.isUserPremium() || !onDemandItem.isPremiumOnly) {
                if (!onDemandItem.isExpired()) {
                    // The live stream is stopped before any on-demand playback starts or toggles.
                    if (app.isPlaying()) {
                        app.stopStreaming();
                    }

                    // Haptic feedback is given only when a different item is tapped, not when
                    // toggling the current one.
                    if (!app.isOnDemandSelected(onDemandItem)) {
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }

                    // If selected and playing, pause or resume
                    if (app.isOnDemandSelected(onDemandItem) && app.isOnDemandPlaying()) {
                        app.pauseResumeOnDemand();
                        if (app.isOnDemandPaused()) {
                            AnalyticsManager.getInstance().sendEvent("queue", "play",
                                    onDemandItem.getAnalyticsId(), 0);
                        }
                    }
                    // Not selected or not playing, initialise to play
                    else {
                        AnalyticsManager.getInstance().sendEvent("queue", "play",
                                onDemandItem.getAnalyticsId(), 0);
                        // The playlist is replaced by a single item at index 0 before on-demand
                        // playback is initialised with it.
                        app.stopOnDemand();
                        app.playlist.clear();
                        app.playlist.add(onDemandItem);
                        app.playlistIdx = 0;
                        updateNowPlaying();
                        app.initOnDemand(app.playlist, app.playlistIdx, false);
                        int startPos = 0;
                        // Resume 15 seconds before the saved position
                        OnDemandInfo info = app.getOnDemandInfo(onDemandItem.id);
                        // With no saved info, or a saved position at or below the rewind interval,
                        // playback starts at 0.
                        if (info != null && info.position > app.REWIND_INTERVAL_MSECS) {
                            startPos = info.position - app.REWIND_INTERVAL_MSECS;
                            // If the saved position lies within the last 15 seconds, playback
                            // restarts from the beginning. For duration 100000, position 80000
                            // resumes at 65000, while position 90000 restarts from 0.
                            if (info.position > info.duration - app.REWIND_INTERVAL_MSECS) {
                                startPos = 0;
                            }
                        }
                        app.startOnDemand(startPos);
                    }
                }
            }
            else {
                // The premium dialog receives the show looked up by the item's show name, not the
                // show field.
                showPremiumDialog(0,
                        app.showsFeed.getShowItemByName(onDemandItem.show));
            }
        }
    };

    // Button listener for the Refresh button on load error
    public View.OnClickListener onRefreshButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retrying turns the spinner on, hides the retry card and reloads the first page after
            // the usual one-second delay.
            swpItems.setRefreshing(true);
            rootView.findViewById(R.id.lytRefresh).setVisibility(View.GONE);
            startFeed();
        }
    };

    // Button listener for the sign in button
    public View.OnClickListener onSignInButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("AUD onSignInButtonListener()");
            Intent i = new Intent(getLifecycleActivity(), LoginActivity.class);
            i.putExtra("fromSettings", true);
            i.putExtra("audioPreviewIncentiveText", app.getAudioPreviewLoginMessage());
            // onActivityResult ignores the result; a login-state change is picked up by the check
            // in onResume instead.
            startActivityForResult(i, 1234);
        }
    };

    // Button listener for the share button
    public View.OnClickListener onShareButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("AUD onShareButtonListener()");
            String analytics = "drawer";
            String act = "share";
            AnalyticsManager.getInstance().sendEvent(analytics, act, null, 0);

            // The #APP# placeholder is filled with the app name, and #SHOW# and #SHUTTLE_LINK#
            // with the show's title and shuttle URL.
            String subject = app.getLanguageString("share_subject").replace("#APP#", getString(R.string.app_name));
            String body = app.getLanguageString("share_listen_again_show_no_handle")
                    .replace("#SHOW#",  show.title)
                    .replace("#SHUTTLE_LINK#", show.shuttleUrl);
            String url = show.shuttleUrl;
            app.share(getLifecycleActivity(), subject, body, url);
        }
    };

    // Button listener for the load more button
    public View.OnClickListener onLoadMoreButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("AUD onLoadMoreButtonListener()");
            // When the feed has no next page, the tap does nothing.
            if (audiblesFeed.hasNextPage()) {
                swpItems.post(new Runnable() {
                    @Override
                    public void run() {
                        swpItems.setRefreshing(true);
                    }
                });
                startFeed(audiblesFeed.getNextPage());
            }
        }
    };

    // Button listener for the subscription button
    public View.OnClickListener onSubscriptionButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("AUD onSubscriptionButtonListener()");
            // This local show, taken from the tag, shadows the field for the rest of the method.
            ShowItem show = (ShowItem) v.getTag();
            // Premium-only shows for non-premium users open the premium dialog; logged-in users
            // toggle the subscription; anyone else is sent to log in.
            if (show.isPremiumOnly && !app.isUserPremium()) {
                showPremiumDialog(0, show);
            } else if (app.isUserLoggedIn()) {
                if (SubscriptionsManager.getInstance().hasSubscription(show)) {
                    SubscriptionsManager.getInstance().removeSubscription(show);
                } else {
                    SubscriptionsManager.getInstance().addSubscription(show);
                }
                audiblesAdapter.notifyDataSetChanged();
            } else {
                Intent i = new Intent(getLifecycleActivity(), LoginActivity.class);
                i.putExtra("fromSettings", true);
                startActivityForResult(i, 1234);
            }

            // Recording the current state here keeps the next onResume check from treating this
            // tap as an outside change when the tagged show is the one displayed.
            subscribed = SubscriptionsManager.getInstance().hasSubscription(show);
        }
    };
}
