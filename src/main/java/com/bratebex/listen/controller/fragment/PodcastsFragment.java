/*
 * Shows the podcasts from the application's shows feed as a two-column grid. Show and podcast
 * cells take one column each, and every other item type spans the full row. The fragment observes
 * the feed only between onResume and onPause, and each notification rebuilds the page items on the
 * UI thread. Taps open a show page, sending adult-only shows through an age gate whose result is
 * handled in onActivityResult. Other taps open the login screen or a video event screen. A static
 * reference to the fragment exists only while its view does.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.AgeGateActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.VideoEventActivity;
import com.bratebex.listen.controller.adapter.ShowAdapter;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.PodcastsPageManager;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.view.GridSpacingItemDecoration;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class PodcastsFragment extends ListenFragment implements Observer
{
	
	/**
	 * Set at the end of onCreateView and cleared in onDestroyView, so getInstance returns null
	 * when no view exists.
	 */
	private static PodcastsFragment instance;
	
	private SwipeRefreshLayout swpItems;
	private RecyclerView recItems;
	
	/**
	 * Span widths out of MAX_GRID_SPAN columns: a show or podcast cell fills half a row, and any
	 * other item fills a whole row.
	 */
	private static final int SHOW_GRID_SPAN = 1;
	private static final int TITLE_GRID_SPAN = 2;
	private static final int MAX_GRID_SPAN = 2;
	
	private ShowAdapter showAdapter;
	private PodcastsPageManager podcastsPageManager = new PodcastsPageManager();
	
	public static PodcastsFragment newInstance() {
		PodcastsFragment podcastsFragment = new PodcastsFragment(); 
		Bundle bundle = new Bundle();
        podcastsFragment.setArguments(bundle);
        return podcastsFragment; 
	}
	
	public static PodcastsFragment getInstance() {
        return instance;
    }
	
    @Override  
    public void onCreate(Bundle savedInstanceState)  
    {  
        super.onCreate(savedInstanceState);  
    }  
    
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  
    {  
    	rootView = (ViewGroup)inflater.inflate(R.layout.fragment_podcasts, container, false);
        
    	// Without the application or its shows feed, no list is built and recItems stays null, so
    	// refresh and scrollToTop have nothing to act on.
    	if(app != null && app.showsFeed != null) {
			// Swipe layout and feed
			swpItems = rootView.findViewById(R.id.swpItems);
			// Disable swipe refresh
			swpItems.setEnabled(false);
			
			// Get the shows
			ArrayList<ShowItem> shows = app.showsFeed.getPodcastsByRecent();
			// An empty feed starts the spinner, and refresh stops it once data arrives. The call
			// is posted so it runs after the layout is attached.
			if(shows.size() == 0) {
				swpItems.post(new Runnable() {
					@Override
					public void run() {
						swpItems.setRefreshing(true);
					}
				});
			}
	
			// Recycler for shows
			recItems = rootView.findViewById(R.id.recItems);
			// Items manager
			podcastsPageManager.updateItems(shows);
			// Adapter for shows
			showAdapter = new ShowAdapter(podcastsPageManager.getItems());
			// The adapter keeps the manager's item list; refresh only calls updateItems and
			// notifyDataSetChanged and never passes a new list.
			showAdapter.setShowButtonListener(onShowButtonListener);
			
			showAdapter.setSignInButtonListener(onSignInButtonListener);
			showAdapter.setVideoEventButtonListener(onVideoEventButtonListener);
			
			GridLayoutManager gridLayoutManager = new GridLayoutManager(getLifecycleActivity(), MAX_GRID_SPAN);
			gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
	        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
	        {
	            public int getSpanSize(int position)
	            {
	                // Example: for the types title, SHOW, PODCAST, the title gets span 2 and fills
	                // its row, and the two cells get span 1 each and share the next row.
	                PageItemType pageItemType = PageItemType.fromInt(showAdapter.getItemViewType(position));
	                switch(pageItemType) {
						case SHOW:
						case SHOW_HIGHLIGHTED:
						case PODCAST:
						case PODCAST_HIGHLIGHTED:
							return SHOW_GRID_SPAN;
	                    default:
	                        return TITLE_GRID_SPAN;
	                }
	            }
	        });
			recItems.setHasFixedSize(false);
			recItems.setLayoutManager(gridLayoutManager);
			int spacing_large = (int)getResources().getDimension(R.dimen.large_size);
			// The decoration is given the same column count as the layout manager, with the
			// large_size dimension as spacing.
			recItems.addItemDecoration(new GridSpacingItemDecoration(MAX_GRID_SPAN, spacing_large, true));
			
			recItems.setAdapter(showAdapter);
		}

    	// Track instance
    	instance = this;
		
    	// Return the root view
        return rootView; 
    }
    
    @Override 
	public void onDestroyView() 
	{ 
		super.onDestroyView();
		
		// Stop tracking instance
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
        // Stops notifications while paused; onResume registers the fragment again.
        if(app != null && app.showsFeed != null)
			app.showsFeed.deleteObserver(this);
    }
    
	@Override 
	public void onResume() 
	{ 
	  super.onResume();  
      
		// The observer is added before the visibility check, so feed updates refresh the list even
		// when the page is not user-visible.
		if(app != null && app.showsFeed != null)
			app.showsFeed.addObserver(this);
		
	    if(!getUserVisibleHint()) {
	    	return;
	    }
	    
	    Log.d("15M onResume()");
	    
	    // A login-state change since the pause is only logged here.
	    if(isLoggedInStateChangedSincePause()) {
	    	Log.d("15M Refresh list");
	    }
	} 
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		android.util.Log.d("XXX", "AGE onActivityResult(" + requestCode + ", " + resultCode + ")");
		switch(requestCode) {
			// 1239 is the request code used for the age gate in onShowButtonListener. Only the
			// presence of a "showName" extra decides whether the show opens.
			case 1239:
        		android.util.Log.d("XXX", "AGE requestCode == AGE_GATE_ACTIVITY_ID");
    			if(data != null && data.getStringExtra("showName") != null) {
        			android.util.Log.d("XXX", "AGE showName: " + data.getStringExtra("showName"));
        			
            		// Get the show item
            		ShowItem showItem = app.showsFeed.getShowItemByName(data.getStringExtra("showName"));
            		
            		// Set and add the fragment
	        		AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
	        		audiblesFragment.setAnimEnabled(false);
	        		audiblesFragment.setShow(showItem);
	        		addFragmentOnTopWithFade(audiblesFragment, false);
    			}
    			break;
		}
	}
    
    @Override
	public void update(Observable obs, Object data) {
    	Log.d("update()");
		
		// Identity comparison, so only notifications from the application's current shows feed
		// trigger a refresh.
		if(obs == app.showsFeed) {
			Log.d("UPD observable == showsFeed");
			refresh();
		}
	}
    

	/*
	 * Update the UI with the current shows feed data.
	 */
	private void refresh() {
		Log.d("UPD refresh()");
		
		// recItems is null when onCreateView skipped building the list.
		if(recItems != null) {
			// Update the recycler
			recItems.post(new Runnable() {
				@Override
				public void run() {
					// Update items manager with new data
					podcastsPageManager.updateItems(app.showsFeed.getPodcastsByRecent());
					// Show the data
					showAdapter.notifyDataSetChanged();
					// Stop the spinner started while the feed was empty
					swpItems.setRefreshing(false);
				}
			});
		}
	}
	
    public View.OnClickListener onShowButtonListener = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
    		PageItem pageItem = (PageItem)v.getTag();
    		// An adult-only show opens only when the settings contain "AgeOver18". Otherwise the
    		// age gate is started with the show title, and onActivityResult looks the show up
    		// again by that name.
    		if(!pageItem.show.isAdultsOnly() || app.settings.contains("AgeOver18")) {
				// A plain SHOW opens with a transition from its back image, and any other type
				// opens with a fade and animation disabled.
				if (pageItem.type == PageItemType.SHOW) {
					// The clicked view's parent is cast to RelativeLayout and must contain
					// imgShowBack.
					ImageView showBackImageView = ((RelativeLayout) v.getParent()).findViewById(R.id.imgShowBack);
					// Set and add the fragment
					AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
					audiblesFragment.setShow(pageItem.show);
					addFragmentOnTopShow(audiblesFragment, showBackImageView);
				} else {
					// Set and add the fragment without animation
					AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
					audiblesFragment.setAnimEnabled(false);
					audiblesFragment.setShow(pageItem.show);
					addFragmentOnTopWithFade(audiblesFragment, false);
				}
			}
			else {
    			Intent ageGateActivityIntent = new Intent(getLifecycleActivity(), AgeGateActivity.class);
    			ageGateActivityIntent.putExtra("showName", pageItem.show.getTitle());
    			startActivityForResult(ageGateActivityIntent, 1239);
    		}
        }
    };
    
    public View.OnClickListener onSignInButtonListener = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
        	Log.d("AUD onSignInButtonListener()");
        	
    		// Launch the login activity
			Intent loginIntent = new Intent(getLifecycleActivity(), LoginActivity.class);
			loginIntent.putExtra("fromSettings", true);
			loginIntent.putExtra("audioPreviewIncentiveText", app.getAudioPreviewLoginMessage());
			// Started with request code 1234, which this class's onActivityResult does not handle.
			startActivityForResult(loginIntent, 1234);
        }
    }; 
    
	public View.OnClickListener onVideoEventButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Log.d("onVideoEventButtonListener()");
			
			// The tag holds the VideoEventItem, which is passed to the activity whole as an intent
			// extra.
			VideoEventItem videoEventItem = (VideoEventItem)v.getTag();
			
			// Track the event
			AnalyticsManager.getInstance().sendEvent("event", "click_event_signposting_shows", videoEventItem.title, 1L);
			// Launch the activity
			Intent videoEventIntent = new Intent(getLifecycleActivity(), VideoEventActivity.class);
			videoEventIntent.putExtra("videoEventItem", videoEventItem);
			startActivity(videoEventIntent);
		}
    }; 
    
    // Scroll the list to the top
	public void scrollToTop() {
		Log.d("SCR scrollToTop()");
    	// Delegates to the parent's scrollToTop with the recycler, which may be null if the list
    	// was never built.
    	scrollToTop(recItems);
    }
}
