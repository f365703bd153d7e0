/*
 * Keeps the app's current video event lists, refreshed from a polled feed, and fills heading and
 * livestream views for a given event. startVideoEventsFeed points the feed at the video events
 * URL, subscribes this object and starts polling. Each feed notification reaches update, which
 * copies the first featured event and the featured, livestream and on-demand lists into fields,
 * then notifies this object's own observers. Screens read those fields through the getters, and
 * stopVideoEventsFeed halts polling and unsubscribes.
 */
package com.bratebex.listen.model.video;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class VideoManager extends Observable implements Observer {

	private static final String TAG = "VideoManager";
	private static VideoManager instance = null;
	
	private boolean enabled = false;
	
	/**
	 * Feed refresh period in seconds: 60 * 60 = 3600, one hour.
	 */
	private static final int VIDEO_EVENTS_FEED_UPDATE_INTERVAL_SECS = (60 * 60);
	private static final int SECONDS_IN_AN_HOUR = (60 * 60);
	private static final int SECONDS_IN_A_WEEK = (60 * 60 * 24 * 7);
	
    /**
     * Source of the event lists; its notifications drive update.
     */
    private VideoEventFeed videoEventFeed;
    
    /**
     * Stays null until a feed update supplies a first featured event.
     */
    private VideoEventItem firstFeaturedEvent = null;
    /**
     * The three lists start empty and are replaced by the feed's own lists on each update.
     */
    private List<VideoEventItem> featuredEvents = null;
    private List<VideoEventItem> livestreamEvents = null;
    private List<VideoEventItem> onDemandEvents = null;

    private ListenMainApplication app;
    
	public VideoManager() {
		
		this.videoEventFeed = new VideoEventFeed();
		
	    this.featuredEvents = new ArrayList<VideoEventItem>();
	    this.livestreamEvents = new ArrayList<VideoEventItem>();
	    this.onDemandEvents = new ArrayList<VideoEventItem>();

	    // Supplies the localized strings used in the heading and livestream texts.
	    this.app = ListenMainApplication.getInstance();
	}
	
	/**
	 * Creates the shared instance on the first call; later calls return that same object.
	 */
	public static VideoManager getInstance() {
        if (instance == null) {
            instance = new VideoManager();
        }
        return instance;
    }
	
	public void startVideoEventsFeed() {
		Log.d(TAG,"startVideoEventsFeed()");		
		// Stopping first means a repeated start restarts the feed with the current interval and
		// URL.
		videoEventFeed.stopFeed();
		videoEventFeed.setUpdateInterval(VIDEO_EVENTS_FEED_UPDATE_INTERVAL_SECS);
		videoEventFeed.setMaxLoadErrors(0);
		// java.util.Observable ignores an observer that is already registered, so repeated starts
		// do not deliver duplicate updates.
		videoEventFeed.addObserver(this);
		Log.d(TAG,"url: " + APIManager.getVideoEventsUrl());
		videoEventFeed.setUrl(APIManager.getVideoEventsUrl());
		videoEventFeed.startFeed();
	}

	public void stopVideoEventsFeed() {
		Log.d(TAG,"stopVideoEventsFeed()");
		videoEventFeed.stopFeed();
		// After this, feed changes no longer reach update, so the cached lists keep their last
		// values.
		videoEventFeed.deleteObserver(this);
	}
	
	public void setEnabled(String enabledStr) {
		Log.d(TAG,"setEnabled(" + enabledStr + ")");
		// Only the exact string "true" enables; null, "TRUE" or any other value disables.
		this.enabled = (enabledStr != null && enabledStr.equals("true"));
	}
	
	public boolean isEnabled() {
		return enabled;		
	}
	
	public VideoEventItem getFirstFeaturedEvent() {
		return firstFeaturedEvent;
	}
	
	// When tryNoticeEvent is set, only a featured event that is currently live counts
	public boolean hasFirstFeaturedEvent(boolean tryNoticeEvent) {

		Boolean has = false;

		if (firstFeaturedEvent != null)
			if (tryNoticeEvent == false || firstFeaturedEvent.isLive())
				has = true;

		return has;
	}
	
	public boolean hasFeaturedEvents() {
		return featuredEvents.size() > 0;		
	}
	
	public List<VideoEventItem> getFeaturedEvents() {
		return featuredEvents;
	}
	
	public boolean hasLivestreamEvents() {
		return livestreamEvents.size() > 0;		
	}
	
	/**
	 * Returns 0 when the list is null.
	 */
	public int totalLivestreamEvents() {
		int total = 0;
		if (livestreamEvents != null) {
			total = livestreamEvents.size();
		}
		return total;
	}
	
	public List<VideoEventItem> getLivestreamEvents() {
		return livestreamEvents;
	}
	
	public boolean hasOnDemandEvents() {
		return onDemandEvents.size() > 0;		
	}
	
	public List<VideoEventItem> getOnDemandEvents() {
		return onDemandEvents;
	}

	/**
	 * Builds a list without repeats, in order: first featured, then livestreams, then on-demand,
	 * leaving out ignoreEvent by equals. Example: featured A, livestreams [A, B], on-demand [B,
	 * C], ignoring C gives [A, B].
	 */
	public List<VideoEventItem> getMoreEvents(VideoEventItem ignoreEvent) {
		
		List<VideoEventItem> moreEvents = new ArrayList<VideoEventItem>();
				
		if (firstFeaturedEvent != null && !ignoreEvent.equals(firstFeaturedEvent))
			moreEvents.add(firstFeaturedEvent);		

		for (VideoEventItem vei : livestreamEvents) {
			if (!vei.equals(ignoreEvent) && !moreEvents.contains(vei))
				moreEvents.add(vei);
		}

		for (VideoEventItem vei : onDemandEvents) {
			if (!vei.equals(ignoreEvent) && !moreEvents.contains(vei))
				moreEvents.add(vei);
		}

		return moreEvents;
	}
	
	public VideoEventItem getEvent(String eventId) {
		// Asks the feed directly rather than searching the cached lists.
		return videoEventFeed.getEvent(eventId);
	}
	
	/**
	 * Picks one heading state by testing isLive, isEarly and isOnDemand in that order, so an event
	 * matching several takes the first; a null event leaves the views untouched.
	 */
	public void updateHeading(FrameLayout headingContainer, VideoEventItem event) {
		if (event != null) {
			headingContainer.setBackgroundColor(event.getHighlightColor());
			TextView headingLbl = (TextView)headingContainer.findViewById(R.id.txtTitle);
			FrameLayout headingCountdownLayout = (FrameLayout)headingContainer.findViewById(R.id.lytCountdown);
			
			if (event.isLive()) {
				headingContainer.setVisibility(View.VISIBLE);
				headingLbl.setVisibility(View.VISIBLE);
				headingLbl.setText(app.getLanguageString("video_event_live"));
				headingCountdownLayout.setVisibility(View.GONE);
			} else if (event.isEarly()) {
				headingContainer.setVisibility(View.VISIBLE);
				headingLbl.setVisibility(View.GONE);
				headingCountdownLayout.setVisibility(View.VISIBLE);
				
				VideoEventCountdown countdown = event.getCountdown();
				
				TextView txtDays = (TextView)headingContainer.findViewById(R.id.txtDays);
				txtDays.setText(countdown.getDays() == 1 ? app.getLanguageString("time_day") : app.getLanguageString("time_days"));
				
				TextView txtDaysValue = (TextView)headingContainer.findViewById(R.id.txtDaysValue);
				txtDaysValue.setText(String.valueOf(countdown.getDays()));
				
				TextView txtHours = (TextView)headingContainer.findViewById(R.id.txtHours);
				txtHours.setText(countdown.getHours() == 1 ? app.getLanguageString("time_hour") : app.getLanguageString("time_hours"));
				
				TextView txtHoursValue = (TextView)headingContainer.findViewById(R.id.txtHoursValue);
				txtHoursValue.setText(String.valueOf(countdown.getHours()));
				
				TextView txtMinutes = (TextView)headingContainer.findViewById(R.id.txtMinutes);
				txtMinutes.setText(countdown.getMinutes() == 1 ? app.getLanguageString("time_minute") : app.getLanguageString("time_minutes"));
				
				TextView txtMinutesValue = (TextView)headingContainer.findViewById(R.id.txtMinutesValue);
				txtMinutesValue.setText(String.valueOf(countdown.getMinutes()));
			} else if (event.isOnDemand()) {
				headingContainer.setVisibility(View.VISIBLE);
				headingLbl.setVisibility(View.VISIBLE);

				String expires = app.getLanguageString("video_expires_in");

				VideoEventCountdown countdown = event.getCountdownUntilExpiry();
				int totalDays = countdown.getDays();
				int totalHours = countdown.getHours();
				int totalMinutes = countdown.getMinutes();

				// Only the largest non-zero unit is shown
				StringBuilder timeRemaining = new StringBuilder();

				// Example: 0 days, 5 hours, 30 minutes gives "5" plus the plural hour string; if
				// all three are 0, the minutes branch shows "0" with the plural minute string.
				if (totalDays > 0) {
					timeRemaining.append(countdown.getDays());
					timeRemaining.append(" ");
					timeRemaining.append(totalDays == 1 ? app.getLanguageString("time_day") : app.getLanguageString("time_days"));
				} else if (totalHours > 0) {
					timeRemaining.append(totalHours);
					timeRemaining.append(" ");
					timeRemaining.append(totalHours == 1 ? app.getLanguageString("time_hour") : app.getLanguageString("time_hours"));
				} else {
					timeRemaining.append(totalMinutes);
					timeRemaining.append(" ");
					timeRemaining.append(totalMinutes == 1 ? app.getLanguageString("time_minute") : app.getLanguageString("time_minutes"));
				}

				// The localized template carries a #TIME# placeholder that receives the built
				// phrase.
				headingLbl.setText(expires.replace("#TIME#", timeRemaining.toString()));
				headingCountdownLayout.setVisibility(View.GONE);
			} else {
				// Events in none of the three states hide the whole heading.
				headingContainer.setVisibility(View.GONE);
			}
		}		
	}
	
	public void updateLiveStreamStatus(ViewGroup liveStreamStatusOverlay, TextView liveStreamStatusLabel, VideoEventItem event) {
		// The overlay appears only for livestream events; the label uses the previous-livestream
		// string when isPost is true.
		liveStreamStatusOverlay.setVisibility(event.isLivestream() ? View.VISIBLE : View.GONE);
    	liveStreamStatusLabel.setText(event.isPost() ? app.getLanguageString("video_previous_livestream") : app.getLanguageString("video_livestream"));
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Notifications from any other Observable are ignored.
		if (observable == videoEventFeed) {
			
			Log.d(TAG,"observable == videoEventFeed");
			
			// The log lines count a null list as 0.
			firstFeaturedEvent = videoEventFeed.getFirstFeaturedEvent();
			Log.d(TAG,"firstFeaturedEvent: " + (firstFeaturedEvent != null));
			
			featuredEvents = videoEventFeed.getFeaturedEvents();
			Log.d(TAG,"featuredEvents: " + (featuredEvents != null ? featuredEvents.size() : 0));

			livestreamEvents = videoEventFeed.getLivestreamEvents();
			Log.d(TAG,"livestreamEvents: " + (livestreamEvents != null ? livestreamEvents.size() : 0));
			
			onDemandEvents = videoEventFeed.getOnDemandEvents();
			Log.d(TAG,"onDemandEvents: " + (onDemandEvents != null ? onDemandEvents.size() : 0));
			
			// java.util.Observable sends nothing from notifyObservers unless setChanged was called
			// first.
			setChanged();
			notifyObservers();
		}
	}
}
