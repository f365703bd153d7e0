/*
 * Shows a list of all stations and keeps it current from a polled StationListFeed, whose URL
 * depends on whether the app runs in aggregator mode. onCreateView fills the list from the
 * app-level feed so rows appear at once, wires the adapter's click listeners, then starts this
 * fragment's own feed. Each feed notification arrives through update(), which moves to the UI
 * thread to reload the page manager and redraw the adapter. The feed observer and audio listeners
 * are registered in onResume, only when the fragment is user-visible, and removed in onPause, and
 * the feed is stopped in onDestroyView.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.adapter.StationsAdapter;
import com.bratebex.listen.model.StationListFeed;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationsPageManager;
import com.bratebex.listen.utils.APIManager;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEvent.AudioType;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

public class StationsFragment extends ListenFragment implements Observer
{
	/**
	 * The adapter is handed getItems() only once, at creation, so later refreshes go through
	 * updateItems followed by notifyDataSetChanged on the adapter.
	 */
	protected StationsPageManager stationsPageManager = new StationsPageManager();

	protected SwipeRefreshLayout swpItems;
	protected RecyclerView recItems;
	protected StationsAdapter stationsAdapter;

	/**
	 * This is the fragment's own feed, separate from app.allStationsFeed, and it is the Observable
	 * that update() checks for.
	 */
	public StationListFeed allStationsFeed = new StationListFeed();

	
	public StationsFragment()
	{
	}
	
	public static StationsFragment newInstance()
	{
		StationsFragment fragment = new StationsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
	    return fragment;
	}
	
	/**
	 * Set at the end of onCreateView and cleared in onDestroyView, so getInstance returns null
	 * whenever no view exists and callers must check for that.
	 */
	private static StationsFragment instance = null;
	
	public static StationsFragment getInstance()
	{
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	Log.d("STA onCreateView() MORE");

    	rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stations, container, false);

    	app.sendAccessibilityEvent(app.getLanguageString("access_all_stations_page"));
    	
    	swpItems = (SwipeRefreshLayout) rootView.findViewById(R.id.swpItems);
    	// The pull gesture is turned off, so the layout is used only for its spinner, which the
    	// refresh button turns on and update() turns off.
    	swpItems.setEnabled(false);

    	recItems = (RecyclerView) rootView.findViewById(R.id.recItems);

    	// stations adapter
		stationsPageManager.updateItems(app.allStationsFeed);
    	// Seeded from the app-level feed, so the list shows data before this fragment's feed first
    	// reports.
    	stationsAdapter = new StationsAdapter(stationsPageManager.getItems());
    	stationsAdapter.setStationButtonListener(onStationButtonListener);
		stationsAdapter.setStationMoreButtonListener(onStationMoreButtonListener);
    	
        final LinearLayoutManager layoutManager = new LinearLayoutManager(app);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(layoutManager);
        recItems.setAdapter(stationsAdapter);

		// Started only after the adapter exists, because update() calls stationsAdapter.
		startFeed();

    	instance = this;
        
        return rootView;
    }
    
    @Override
    public void onDestroyView()
    {
		super.onDestroyView();
		// Polling stops with the view; the observer was already removed in onPause, which runs
		// earlier.
		allStationsFeed.stopFeed();
    	instance = null;
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
		allStationsFeed.deleteObserver(this);
		app.removeAudioEventListener(this);
		AimChromecast.getInstance().removeAudioEventListener(this);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();

		// A fragment that is not user-visible registers nothing, so it gets no feed or audio
		// callbacks until it is resumed while visible.
		if (!getUserVisibleHint())
			return;

		allStationsFeed.addObserver(this);
		AimChromecast.getInstance().addAudioEventListener(this);
		app.addAudioEventListener(this);
    }
    
    protected void startFeed()
    {
    	Log.d("startFeed()");
    	// Stopping first lets this method be called again, as the refresh button does, to restart
    	// the feed with the settings below.
    	allStationsFeed.stopFeed();
    	allStationsFeed.setUpdateInterval(15);
    	allStationsFeed.setMaxLoadErrors(0);
		if (app.isAggregator()) {
			allStationsFeed.setUrl(APIManager.getAggregatorAllStationsAndRelatedUrl());
			Log.d("stationsUrl: " + APIManager.getAggregatorAllStationsAndRelatedUrl());
		} else {
			allStationsFeed.setUrl(APIManager.getAllStationsAndRelatedUrl());
			Log.d("stationsUrl: " + APIManager.getAllStationsAndRelatedUrl());
		}
		allStationsFeed.startFeed();
    }

    @Override
    public void update(Observable observable, Object arg) {
    	
    	Log.d("update()");
    	
		if (observable == allStationsFeed) {
			
			Log.d("observable == allStationsFeed");

			if (rootView != null) {
				// The feed may notify from a background thread, so all view work is posted to the
				// UI thread.
				getLifecycleActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							swpItems.setRefreshing(false);
							CardView lytRefresh = (CardView) rootView.findViewById(R.id.lytRefresh);
							lytRefresh.setCardBackgroundColor(app.getAppBackgroundColor());

							// An empty result keeps the previous list on screen and does not clear
							// it.
							if (allStationsFeed.hasStations()) {
								stationsPageManager.updateItems(allStationsFeed);
								stationsAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							// view redrawn
						}
					}
				});
			}
		}
    }
    
    public OnClickListener onStationButtonListener = new OnClickListener() {
    	
        @Override
        public void onClick(View v) {

        	v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        	
        	// The tapped view's tag must hold a StationListItem; any other tag fails the cast.
        	StationListItem stationListItem = (StationListItem) v.getTag();
        	
        	// Premium stations open the upgrade dialog for non-premium users instead of playing.
        	if (stationListItem.isPremium() && !app.isUserPremium()) {
				showPremiumDialog(0, stationListItem);
			} else {
				if (app.isAggregator()) {
					// aggregator mode - change station to parent hub, switch to brand
					changeStation(app.initFeed.getRootStationByName(stationListItem.stationName), false, null);
					switchToBrand(stationListItem.getBrandCode());
				} else {
					// playback
					changeStation(app.initFeed.getRootStationByName(stationListItem.stationName), false);
					app.currentStationFeed.setStationListItem(stationListItem);
					app.setCurrentStationInfo(stationListItem);
				}
			}
        }
    };
    
    public OnClickListener onStationMoreButtonListener = new OnClickListener() {
    	
        @Override
        public void onClick(View v) {
        	StationListItem stationListItem = (StationListItem) v.getTag();
        	((ListenActivity)getLifecycleActivity()).startStationMoreActivity(stationListItem.stationCode);
        }
    };
    
    public OnClickListener onRefreshButtonListener = new OnClickListener() {
        public void onClick(View v) {
        	// Shows the spinner and hides the refresh card, then restarts the feed; the next
        	// update() call turns the spinner off again.
        	swpItems.setRefreshing(true);
    		rootView.findViewById(R.id.lytRefresh).setVisibility(View.GONE);
    		startFeed();
        }
    };
    
    public void refresh()
    {
		// Posted to the UI thread because it is also called from audio event callbacks.
		getLifecycleActivity().runOnUiThread(new Runnable() {
			public void run() {
		    	stationsAdapter.notifyDataSetChanged();
			}
		});
    }
    
    public void scrollToTop()
    {
    	Log.d("SCR scrollToTop()");
    	scrollToTop(recItems);
    }
    @Override
    public void audioEventReceived(final AudioEvent audioEvent)
    {
    	super.audioEventReceived(audioEvent);
    	
		// Only live audio matters here, and PLAYING, PAUSED and STOPPED each redraw the list;
		// every other state is ignored.
		if (audioEvent.type == AudioType.LIVE || audioEvent.type == AudioType.LIVE_SEEKABLE)
		{
			switch (audioEvent.state) {
			
	            case PLAYING:
	            	refresh();
	                break;
	                
	            case PAUSED:
	            	refresh();
	                break;
	
	            case STOPPED:
	            	refresh();
	                break;
	                
	            default:
	            	break;
			}
		}
    }
}
