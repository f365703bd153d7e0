/*
 * Shows every station from a polled StationListFeed and lets the user switch to one. onCreateView
 * fills the list from whatever the feed already holds, shows a loading spinner and restarts the
 * feed. While the fragment is resumed and visible it observes the feed, and each update runs on
 * the UI thread. An update either repopulates the page manager and adapter or shows a retry card.
 * Tapping a station changes playback through the host activity and closes this screen, and live
 * audio state changes rebind the rows.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.MoreStationsAdapter;
import com.bratebex.listen.model.MoreStationsPageManager;
import com.bratebex.listen.model.StationListFeed;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.AudioEvent;

import java.util.Observable;
import java.util.Observer;

public class MoreStationsFragment extends ListenFragment implements Observer {

    /**
     * Serves only as a loading spinner; the pull gesture is disabled in onCreateView.
     */
    protected SwipeRefreshLayout swpItems;
    protected RecyclerView recItems;

    protected MoreStationsAdapter moreStationsAdapter;
    protected MoreStationsPageManager moreStationsPageManager = new MoreStationsPageManager();

    /**
     * The feed outlives the view. It is stopped in onDestroyView and restarted by startFeed each
     * time the view is created.
     */
    public StationListFeed allStationsFeed = new StationListFeed();

    public static MoreStationsFragment newInstance() {
        MoreStationsFragment fragment = new MoreStationsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MoreStationsFragment() {
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        com.renvolia.framework.utils.Log.d("STA onCreateView() MORE");
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_more_stations, container, false);
        // Announces the page to accessibility services whenever the view is built.
        app.sendAccessibilityEvent(app.getLanguageString("access_all_stations_page"));

        ((ImageButton) rootView.findViewById(R.id.btnClose)).setOnClickListener(onCloseButtonListener);
        ((ImageButton) rootView.findViewById(R.id.btnClose)).setContentDescription(app.getLanguageString("access_misc_close_button", "access_suffix_button"));


        swpItems = (SwipeRefreshLayout) rootView.findViewById(R.id.swpItems);
        // Pull-to-refresh is off, so only code turns the spinner on and off.
        swpItems.setEnabled(false);
        // Posting defers setRefreshing until the view has been laid out. The spinner stays until
        // the first feed update or the next retry.
        swpItems.post(new Runnable() {
            @Override
            public void run() {
                swpItems.setRefreshing(true);
            }
        });

        recItems = (RecyclerView) rootView.findViewById(R.id.recItems);

        // Seeds the page manager with whatever the feed currently holds, so a recreated view can
        // show earlier results before the next update arrives.
        moreStationsPageManager.updateItems(allStationsFeed);

        // The adapter is built over the page manager's item list. Later updates call updateItems
        // and then notifyDataSetChanged.
        moreStationsAdapter = new MoreStationsAdapter(moreStationsPageManager.getItems());

        moreStationsAdapter.setStationButtonListener(onStationButtonListener);

        final LinearLayoutManager moreStationsLayoutManager = new LinearLayoutManager(app);
        moreStationsLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(moreStationsLayoutManager);
        recItems.setAdapter(moreStationsAdapter);


        updateToolbarText(app.getLanguageString("more_stations_header"));

        // The feed starts here, not in onResume, so it runs from view creation until onDestroyView
        // even while paused; only observation stops on pause.
        startFeed();
        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        allStationsFeed.stopFeed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops observing and listening but leaves the feed running, so updates that arrive while
     * paused never reach this fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        allStationsFeed.deleteObserver(this);
        app.removeAudioEventListener(this);
        AimChromecast.getInstance().removeAudioEventListener(this);
    }

    /**
     * super.onResume registers the audio listeners whenever app exists. The feed observer and the
     * page view are added only when this page is the visible one. A hidden page adds them later,
     * when setUserVisibleHint calls onResume again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!getUserVisibleHint()) {
            return;
        }

        AnalyticsManager.getInstance().sendPageView("/home/stations/");

        allStationsFeed.addObserver(this);
        AimChromecast.getInstance().addAudioEventListener(this);
        app.addAudioEventListener(this);
    }


    /**
     * Stopping the feed first lets the retry button call this again while a run is active. The
     * aggregator flag chooses which all-stations URL is polled.
     */
    protected void startFeed() {
        com.renvolia.framework.utils.Log.d("startFeed()");
        allStationsFeed.stopFeed();
        allStationsFeed.setUpdateInterval(15);
        allStationsFeed.setMaxLoadErrors(0);
        if (app.isAggregator()) {
            allStationsFeed.setUrl(APIManager.getAggregatorAllStationsAndRelatedUrl());
            com.renvolia.framework.utils.Log.d("moreStationsUrl: " + APIManager.getAggregatorAllStationsAndRelatedUrl());
        } else {
            allStationsFeed.setUrl(APIManager.getAllStationsAndRelatedUrl());
            com.renvolia.framework.utils.Log.d("moreStationsUrl: " + APIManager.getAllStationsAndRelatedUrl());
        }
        allStationsFeed.startFeed();
    }


    /**
     * Updates may arrive off the UI thread, so the work is posted with runOnUiThread. The rootView
     * check skips updates after onDestroy, and any exception during the UI work is swallowed.
     */
    @Override
    public void update(Observable observable, Object data) {
        com.renvolia.framework.utils.Log.d("update()");
        if (observable == allStationsFeed) {
            com.renvolia.framework.utils.Log.d("observable == allStationsFeed");
            if (rootView != null) {
                getLifecycleActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            swpItems.setRefreshing(false);
                            CardView lytTxtRefresh = (CardView) rootView.findViewById(R.id.lytRefresh);
                            lytTxtRefresh.setCardBackgroundColor(app.getAppBackgroundColor());
                            // With stations, the page manager is rebuilt and the adapter redraws.
                            // With none, a localized retry card appears, and its button restarts
                            // the feed. The card is recolored on every update.
                            if (allStationsFeed.hasStations()) {
                                moreStationsPageManager.updateItems(allStationsFeed);
                                moreStationsAdapter.notifyDataSetChanged();
                            } else {
                                lytTxtRefresh.setVisibility(View.VISIBLE);
                                ((TextView) lytTxtRefresh.findViewById(R.id.txtRefresh)).setText(app.getLanguageString("audibles_retry"));
                                ((Button) lytTxtRefresh.findViewById(R.id.btnRefresh)).setText(app.getLanguageString("audibles_retry_button"));
                                lytTxtRefresh.findViewById(R.id.btnRefresh).setOnClickListener(onRefreshButtonListener);
                            }
                        } catch (Exception e) {
                            // eat
                        }
                    }
                });
            }
        }
    }

    /**
     * Rebinds all rows on the UI thread without changing the data; audio events call this.
     */
    public void refresh() {
        getLifecycleActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moreStationsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The tapped view's tag must hold its row's StationListItem. The station is looked up by name
     * among the root stations of app.initFeed and playback switches to it without showtime. The
     * current station info is updated and the home screen refreshed, then this screen closes.
     */
    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("IMD", "STA onStationButtonListener() MORE");

            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            StationListItem stationListItem = (StationListItem) v.getTag();
            com.renvolia.framework.utils.Log.d("STA station: " + stationListItem.toString());
            com.renvolia.framework.utils.Log.d("STA stationName: " + stationListItem.stationName);
            changeStation(app.initFeed.getRootStationByName(stationListItem.stationName), false);
            app.currentStationFeed.setStationListItem(stationListItem);
            app.setCurrentStationInfo(stationListItem);
            HomeFragment.getInstance().refresh();

            Log.d("IMD", "STA closeFragment() MORE");
            closeFragment();
        }
    };

    public View.OnClickListener onCloseButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeFragment();
        }
    };

    /**
     * Hides the retry card, shows the spinner again and restarts the feed; the next update turns
     * the spinner off.
     */
    public View.OnClickListener onRefreshButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            swpItems.setRefreshing(true);
            rootView.findViewById(R.id.lytRefresh).setVisibility(View.GONE);
            startFeed();
        }
    };

    /**
     * Only PLAYING and STOPPED states of LIVE or LIVE_SEEKABLE audio trigger a refresh; other
     * types and states are ignored.
     */
    @Override public void audioEventReceived(AudioEvent event) {
        super.audioEventReceived(event);
        if (event.type == AudioEvent.AudioType.LIVE || event.type == AudioEvent.AudioType.LIVE_SEEKABLE)
            switch (event.state) {
                case PLAYING:
                case STOPPED:
                    refresh();
                    break;
                default:
                    break;
            }
    }


}
