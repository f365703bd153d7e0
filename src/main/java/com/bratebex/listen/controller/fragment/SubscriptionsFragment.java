/*
 * Shows the episodes of the user's subscribed shows, or a login prompt when logged out, or an
 * empty-state prompt when there are no subscriptions. The SubscriptionsManager singleton supplies
 * the data: the fragment registers as its listener while the view exists and starts its audibles
 * feed on each resume. Each subscriptionsUpdated callback rebuilds the page manager's items and
 * submits them to the adapter on the UI thread. refresh() then decides which one of the three
 * panels is visible. The play button handles premium gating, pause or resume of the current
 * episode, or a fresh one-item playlist that resumes a little before the saved position.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.adapter.SubscriptionsAudiblesAdapter;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.model.SubscriptionsPageManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

public class SubscriptionsFragment extends ListenFragment implements Observer, SubscriptionsManager.SubscriptionsListener
{
	private static final String TAG = "SubscriptionsFragment";

	/**
	 * Builds the row list from SubscriptionsManager state, and is also an Observable watched
	 * between onResume and onPause.
	 */
	private SubscriptionsPageManager subscriptionsPageManager = new SubscriptionsPageManager();

	private RecyclerView recItems;
	private ScrollView lytEmpty;
	private ScrollView lytLogin;

	private SubscriptionsAudiblesAdapter audiblesAdapter;
	
	public SubscriptionsFragment()
	{
	}
	
	public static SubscriptionsFragment newInstance()
	{
		SubscriptionsFragment fragment = new SubscriptionsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
	    return fragment;
	}
	
	/**
	 * Set at the end of onCreateView and cleared in onDestroyView, so getInstance is null whenever
	 * no view exists.
	 */
	private static SubscriptionsFragment instance = null;
	
	public static SubscriptionsFragment getInstance()
	{
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	rootView = (ViewGroup) inflater.inflate(R.layout.fragment_subscriptions, container, false);
    	
    	lytEmpty = (ScrollView) rootView.findViewById(R.id.lytEmpty);

		// The placeholder is replaced by the app name, which is then coloured below.
		String info_str = app.getLanguageString("show_subscriptions_none").replace("#APP_NAME#", app.getString(R.string.app_name));
		SpannableString ss = new SpannableString(info_str);
		try {
			// The contains check keeps indexOf from returning -1; for example, a 6-character name
			// found at index 10 gets a colour span from 10 to 16. Any failure leaves the text
			// plain.
			if (info_str.contains(app.getString(R.string.app_name))) {
				int start_idx = info_str.indexOf(app.getString(R.string.app_name));
				int end_idx = start_idx + app.getString(R.string.app_name).length();
				ss.setSpan(new ForegroundColorSpan(app.getAppColor()), start_idx, end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} catch (Exception e) {
		}
		
		TextView txtEmpty = (TextView) lytEmpty.findViewById(R.id.txtEmpty);
		txtEmpty.setText(ss);
		
		lytEmpty.findViewById(R.id.lytButton).setOnClickListener(onBrowseShowsButtonListener);
		
		CardView btnEmpty = (CardView) lytEmpty.findViewById(R.id.btnEmpty);
		btnEmpty.setCardBackgroundColor(app.getAppBackgroundColor());

		TextView txtTitle = (TextView) lytEmpty.findViewById(R.id.txtTitle);
		txtTitle.setText(app.getLanguageString("show_subscriptions_none_button"));

		lytEmpty.findViewById(R.id.lytButton).setOnClickListener(onBrowseShowsButtonListener);

		lytLogin = (ScrollView) rootView.findViewById(R.id.lytLogin);

		TextView txtLogin = (TextView) lytLogin.findViewById(R.id.txtLogin);
		txtLogin.setText(app.getLanguageString("show_subscriptions_login"));

		CardView btnLogin = (CardView) lytLogin.findViewById(R.id.btnLogin);
		btnLogin.setCardBackgroundColor(app.getAppBackgroundColor());

		// Reuses the variable for the login layout's own txtTitle; each lookup is scoped to its
		// ScrollView, so the same id finds a different view.
		txtTitle = (TextView) lytLogin.findViewById(R.id.txtTitle);
		txtTitle.setText(app.getLanguageString("show_subscriptions_login_button"));

		lytLogin.findViewById(R.id.lytButton).setOnClickListener(onLoginButtonListener);

		recItems = (RecyclerView) rootView.findViewById(R.id.recItems);
		
    	// audibles adapter
		subscriptionsPageManager.updateItems();
    	audiblesAdapter = new SubscriptionsAudiblesAdapter();
		audiblesAdapter.submitList(subscriptionsPageManager.getItems());
		// A tap on the row itself opens the same preview dialog as the options button.
		audiblesAdapter.setAudibleButtonListener(onOptionsButtonListener);
		audiblesAdapter.setPlayButtonListener(onPlayButtonListener);
		audiblesAdapter.setOptionsButtonListener(onOptionsButtonListener);
		audiblesAdapter.setSubscriptionFilterAllButtonListener(onSubscriptionFilterAllButtonListener);

        final LinearLayoutManager audiblesLayoutManager = new LinearLayoutManager(app);
        audiblesLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(audiblesLayoutManager);
        recItems.setAdapter(audiblesAdapter);

		// Removed again in onDestroyView. subscriptionsUpdated posts through recItems.
		SubscriptionsManager.getInstance().addListener(this);
        
        instance = this;

        return rootView;
    }
    
    @Override
    public void onDestroyView()
    {
		super.onDestroyView();
    	instance = null;
		// The listener is removed before the feed stops, so no update gets posted for a view that
		// is being torn down.
		SubscriptionsManager.getInstance().removeListener(this);
		SubscriptionsManager.getInstance().stopAudiblesFeed();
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
		subscriptionsPageManager.deleteObserver(this);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
		subscriptionsPageManager.addObserver(this);
		// The list is redrawn and the feed restarted on each resume, and refresh() sets the panels
		// at once from the current login state, so a login made in LoginActivity shows on return.
		audiblesAdapter.notifyDataSetChanged();
		SubscriptionsManager.getInstance().startAudiblesFeed();
		refresh();
    }

    @Override
    public void update(Observable observable, Object arg) {
		// Changes to the page manager are handled the same way as a SubscriptionsManager callback.
		if (observable == subscriptionsPageManager)
			subscriptionsUpdated();
    }
    
	public OnClickListener onPlayButtonListener = new OnClickListener() {
    	
        @Override
        public void onClick(View v) {
        	AudibleOnDemandItem onDemandItem = (AudibleOnDemandItem) v.getTag();

        	Log.d("AUD onPlayButtonListener()");
        	Log.d("AUD onDemandItem: " + onDemandItem.toString());
        	
			// The premium check comes before the expiry check, so a non-premium user sees the
			// dialog even for an expired premium episode; other expired episodes do nothing.
			if (!app.isUserPremium() && onDemandItem.isPremiumOnly)
			{
				showPremiumDialog(0, app.showsFeed.getShowItemByName(onDemandItem.show));
			}
			else if (!onDemandItem.isExpired())
			{
				// Any live stream is stopped before an on-demand action.
				if (app.isPlaying()) {
					app.stopStreaming();
				}
				
				// Haptic feedback is given only when the tap picks a different episode from the
				// selected one.
				if (!app.isOnDemandSelected(onDemandItem)) {
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}
				
				// Tapping the episode that is already selected and playing toggles pause or resume
				// instead of restarting it.
				if (app.isOnDemandSelected(onDemandItem) && app.isOnDemandPlaying()) {
					app.pauseResumeOnDemand();
					if (app.isOnDemandPaused()) {
						AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(), 0);
					}
				} else {

					AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(), 0);
					
					// Init and start playlist from initial position
					app.stopOnDemand();
					// Playback always starts as a one-item playlist at index 0.
					app.playlist.clear();
					app.playlist.add(onDemandItem);
					app.playlistIdx = 0;
					updateNowPlaying();
					app.initOnDemand(app.playlist, 0, false);

					// Taking the interval as 15000 ms: a saved position of 60000 in a 300000
					// duration gives 45000; a saved position of 295000 is past 285000, so playback
					// starts at 0; a saved position of 10000 is not above the interval, so it also
					// starts at 0.
					int pos = 0;
					
					// resume 15 seconds back, otherwise start from the beginning
					OnDemandInfo onDemandInfo = app.getOnDemandInfo(onDemandItem.id);
					if (onDemandInfo != null) {
						int position = onDemandInfo.position;
						if (position > app.REWIND_INTERVAL_MSECS) {
							position -= app.REWIND_INTERVAL_MSECS;
							if (onDemandInfo.position <= onDemandInfo.duration - app.REWIND_INTERVAL_MSECS) {
								pos = position;
							}
						}
					}
					
					app.startOnDemand(pos);
				}
			}
        }
    };

	public OnClickListener onOptionsButtonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

        	// The dialog shows the episode and its show, and its play button reuses
        	// onPlayButtonListener, so the same gating and resume logic applies.
        	EpisodePreviewDialogFragment dialog = EpisodePreviewDialogFragment.newInstance();

        	AudibleOnDemandItem onDemandItem = (AudibleOnDemandItem) v.getTag();
        	dialog.setEpisode(onDemandItem);
        	dialog.setShow(app.showsFeed.getShowItemByName(onDemandItem.getShow()));
			dialog.setOnPlayClickListener(onPlayButtonListener);

        	dialog.show(getChildFragmentManager(), "EpisodePreviewDialog");
		}
    };

	@Override
	public void subscriptionsUpdated()
	{
		// Manager callbacks may arrive off the UI thread; posting through the view runs the
		// rebuild and the panel switch there.
		recItems.post(new Runnable() {
			@Override
			public void run() {
				subscriptionsPageManager.updateItems();
				audiblesAdapter.submitList(subscriptionsPageManager.getItems());
				refresh();
			}
		});
	}

	@Override
	public void subscriptionsFilterUpdated() {
		// A change of filter reloads the audibles feed, and the result comes back through
		// subscriptionsUpdated.
		SubscriptionsManager.getInstance().startAudiblesFeed();
	}

	private void refresh()
	{
		// Order of precedence: login prompt first, then the empty state, and the list only when
		// logged in with subscriptions.
		if (!app.isUserLoggedIn()) {
			lytLogin.setVisibility(View.VISIBLE);
			lytEmpty.setVisibility(View.GONE);
			recItems.setVisibility(View.GONE);
		} else if (!SubscriptionsManager.getInstance().hasSubscriptions()) {
			lytEmpty.setVisibility(View.VISIBLE);
			lytLogin.setVisibility(View.GONE);
			recItems.setVisibility(View.GONE);
		} else {
			recItems.setVisibility(View.VISIBLE);
			lytEmpty.setVisibility(View.GONE);
			lytLogin.setVisibility(View.GONE);
		}
	}
	
	public OnClickListener onSubscriptionFilterAllButtonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
    		addFragmentOnTopWithFade(SubscriptionsAllFragment.newInstance(), false);
        }
    };

	public OnClickListener onLoginButtonListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getLifecycleActivity(), LoginActivity.class);
			intent.putExtra("fromSettings", true);
			SubscriptionsFragment.this.startActivityForResult(intent, 1234);
		}
	};

	public OnClickListener onBrowseShowsButtonListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Does nothing when no MainActivity instance is registered.
			if (MainActivity.getInstance() != null)
				((MainActivity) MainActivity.getInstance()).switchPage(2, true);
		}
	};

	public void scrollToTop()
    {
    	Log.d("SCR scrollToTop()");
    }
}
