/*
 * Home screen variant that builds a vertical list from featured stations, highlighted blocks and
 * blocks through HomeAggregatorPageManager, and shows it with HomeAdapter. Most click listeners
 * come from HomeFragment; this class adds those for more stations, stations and shows. A station
 * tap changes station, rebuilds the list and switches brand. A show tap opens AudiblesFragment,
 * through an age gate for adult shows. The most recently created view's fragment is kept in a
 * static field, and refresh rebuilds the list on the UI thread.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.AgeGateActivity;
import com.bratebex.listen.controller.adapter.HomeAdapter;
import com.bratebex.listen.model.HomeAggregatorPageManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.view.SpeedLinearLayoutManager;

import java.util.ArrayList;

public class HomeAggregatorFragment extends HomeFragment {
	// instance
	protected static HomeAggregatorFragment instance = null;
	
	
	/// Listeners
	// more stations button listener
    public View.OnClickListener onMoreStationsButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// open all stations fragment
    		addFragmentOnTopWithFade(AllStationsFragment.newInstance(), false);
    	}
    };
	
	// on station button listener
    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// play station when clicked
    		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    		
    		// The adapter must tag each station view with its StationListItem, or this cast fails.
    		StationListItem station = (StationListItem) v.getTag();
    		
    		// change station
    		changeStation(app.initFeed.getRootStationByName(station.stationName), false, null);
    		
    		// update home page manager
    		homePageManager.updateItems(app.getFeaturedStations(), app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
    		
    		// Rebuilds the items after the station change, so the list reflects the newly selected
    		// station.
    		homeAdapter.notifyDataSetChanged(true);
    		
    		// switch brand
    		switchToBrand(station.getBrandCode());
    	}
    };
    
    // on show button listener
    public View.OnClickListener onShowButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// open show episodes when clicked
    		PageItem promo = (PageItem) v.getTag();
    		
    		// Adult-only shows require the AgeOver18 settings key; otherwise the age gate opens
    		// with the show title under request code 1239, and the show is not opened on this tap.
    		if (promo.show.isAdultsOnly() && !app.settings.contains("AgeOver18")) {
	    		Intent i = new Intent(getLifecycleActivity(), AgeGateActivity.class);
			 	i.putExtra("showName", promo.show.title);
			 	
			 	startActivityForResult(i, 1239);
	    	}
	    	else {
	    		// All On Demand
	    		if (promo.type == PageItemType.SHOW) {
	    			// get the artwork image view
	    			RelativeLayout topLayout = (RelativeLayout) v.getParent();
	    			// The show artwork is found through the clicked view's parent, which must be a
	    			// RelativeLayout, and is passed on for the opening transition.
	    			ImageView artwork =(ImageView) topLayout.findViewById(R.id.imgShowBack);
    				
	        		// open the audibles fragment with the artwork
	    			AudiblesFragment f = AudiblesFragment.newInstance();
	        		f.setShow(promo.show);
	        		addFragmentOnTopShow(f, artwork);
	    		}
	    		else {
		    		// open the audibles fragment without artwork or any animations
		    		AudiblesFragment f = AudiblesFragment.newInstance();
		    		// Items that are not SHOW type open the same fragment with its animation off
		    		// and a plain fade.
		    		f.setAnimEnabled(false);
		    		f.setShow(promo.show);
		    		addFragmentOnTopWithFade(f, false);	
				}
			}
    	}
    };
	
	
	/// Static Construction
	public static HomeAggregatorFragment newInstance() {
		HomeAggregatorFragment f = new HomeAggregatorFragment();
		Bundle b = new Bundle();
        // Attaches an empty arguments bundle.
        f.setArguments(b);
        return f;
    }
	
	
	/// Construction
	public HomeAggregatorFragment() {
		super();
		
	}
	
	/// Getters
	// get instance
	public static HomeAggregatorFragment getInstance() {
		// Returns the fragment whose view was created last, or null if no view has been created
		// yet.
		return instance;
	}
	
	/// LIFE-CYCLE
	// create
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	// create view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// inflate
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);
		
		// When the app or its blocks feed is missing, the bare layout is returned with no adapter
		// attached.
		if (app == null || app.blocksFeed == null) {
			// app not properly initialised		
		}
		else {
			// update current station
			app.setCurrentStationInfo();
			
			// get items recycler view
			recItems = (RecyclerView) rootView.findViewById(R.id.recItems);
			
			// init home page manager
			homePageManager = new HomeAggregatorPageManager();
			// Builds the first list from the app's current featured stations and block feeds;
			// refresh and station taps rebuild it the same way.
			homePageManager.updateItems(app.getFeaturedStations(), app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
			
			// init home adapter
			homeAdapter = new HomeAdapter(homePageManager.getItems());
			homeAdapter.setMoreStationsButtonListener(onMoreStationsButtonListener);
			homeAdapter.setStationButtonListener(onStationButtonListener);
			homeAdapter.setStationMoreListener(onStationMoreButtonListener);
			homeAdapter.setMessageStationButtonListener(onMessageStationButtonListener);
			homeAdapter.setPlaylistButtonListener(onPlaylistButtonListener);
			homeAdapter.setPromoGenericButtonListener(onPromoGenericButtonListener);
			homeAdapter.setPromoAudioButtonListener(onPromoAudioButtonListener);
			homeAdapter.setPromoTopCloseButtonListener(onPromoTopCloseButtonListener);
			homeAdapter.setPromoPremiumButtonListener(onPremiumButtonListener);
			homeAdapter.setShowButtonListener(onShowButtonListener);
			homeAdapter.setPromoListListener(promoListListener);
			homeAdapter.setAudibleButtonListener(onOptionsButtonListener);
			homeAdapter.setPlayButtonListener(onPlayButtonListener);
			homeAdapter.setViewAllButtonListener(onViewAllButtonListener);
			homeAdapter.setVideoEventButtonListener(onVideoEventButtonListener);
			homeAdapter.setAdSize(getAdSize());
			// Stable ids let RecyclerView match rows by id across full data-set change
			// notifications.
			homeAdapter.setHasStableIds(true);
			
			// vertical layout manager
			SpeedLinearLayoutManager recLayout = new SpeedLinearLayoutManager(app);
			recLayout.setOrientation(RecyclerView.VERTICAL);

			recItems.setHasFixedSize(false);
			recItems.setLayoutManager(recLayout);
			
			// disable changed animation
			RecyclerView.ItemAnimator itemAnimator = recItems.getItemAnimator();
			// A change duration of zero stops refreshed rows from cross-fading.
			itemAnimator.setChangeDuration(0);
			
			// display promo widget if not displayed already
			if (!app.isPromoDisplayed()) {
				// The flag is set first, so this intro scroll happens once while the flag stays
				// set: jump to row 1, then glide back to row 0 after 500 ms, revealing the top
				// promo.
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
		}
		
		// Set even when initialisation was skipped, so getInstance can return a fragment with no
		// adapter.
		instance = this;
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (getUserVisibleHint()) {
			
		}
	}
	
	
	/// Refresh
	@Override
	public void refresh() {
		// update on the UI thread
		getLifecycleActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any exception thrown while rebuilding is caught and ignored, so the list
					// keeps its previous items.
					if (app != null && app.appStationsFeed != null) {
						// get latest stations
						ArrayList<StationListItem> onAirStations = app.getFeaturedStations();
								
						// update items
						homePageManager.updateItems(onAirStations, app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
						
						homeAdapter.notifyDataSetChanged(true);
					}
				} catch (Exception e) {
					
				}
			}
		});
	}
	

}
