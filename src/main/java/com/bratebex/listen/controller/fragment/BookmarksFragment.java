/*
 * Shows the user's bookmarked on-demand episodes in a vertical list, or a login prompt or an
 * empty-state message in its place. onCreateView builds these three views, wires the adapter's
 * click listeners, fills the list from BookmarkManager through MyListPageManager and registers as
 * a bookmark observer; onDestroyView unregisters it. update() refills the list when bookmarks
 * change, onSortClick refills it in a new order, and refresh() on each resume picks which of the
 * three views is visible. The static instance is set only between onCreateView and onDestroyView.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.adapter.MyListAdapter;
import com.bratebex.listen.controller.adapter.SwipeToDeleteCallback;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.MyListPageManager;
import com.bratebex.listen.model.Sort;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

public class BookmarksFragment extends ListenFragment
        implements Observer, BookmarksSortDialogFragment.BookmarksSortDialogListener {

    /**
     * Assigned in onCreateView and cleared in onDestroyView, so getInstance returns null whenever
     * this fragment has no live view.
     */
    private static BookmarksFragment instance;

	private MyListAdapter myListAdapter;
    /**
     * Keeps the sort last chosen in the sort dialog; every submitList call runs the bookmarks
     * through it, so refills after bookmark changes keep that order.
     */
    private MyListPageManager myListPageManager = new MyListPageManager();

    private RecyclerView recItems;
	private ScrollView lytEmpty;
	private ScrollView lytLogin;

    // New instance
    public static BookmarksFragment newInstance() {
        BookmarksFragment fragment = new BookmarksFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static BookmarksFragment getInstance() {
        return instance;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_bookmarks, container, false);

		lytEmpty = (ScrollView) rootView.findViewById(R.id.lytEmpty);
		TextView txtEmpty = (TextView) lytEmpty.findViewById(R.id.txtInfo1);
		txtEmpty.setText(app.getLanguageString("my_list_bookmarks_empty_info1"));

		// Replace the text between the '#' markers with the add-to-playlist icon
		String string = app.getLanguageString("my_list_bookmarks_empty_info2");
		try {
			Spannable sb = new SpannableString(string);
			Drawable d = getResources().getDrawable(R.drawable.add_to_playlist);
			// The drawable must be given bounds, because a Drawable's bounds start empty and
			// ImageSpan draws at those bounds.
			d.setBounds(0, 0, (int) getResources().getDimension(R.dimen.later_text_icon_width), (int) getResources().getDimension(R.dimen.later_text_icon_height));
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
			// The span runs from the first '#' through the last one inclusive, so the whole marked
			// stretch is drawn as the icon. If the text has no '#', start is -1 and setSpan
			// throws, and the catch leaves txtInfo2 without the text set here.
			sb.setSpan(span, string.indexOf('#'), string.lastIndexOf('#') + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			TextView txtEmptyInfo = (TextView) lytEmpty.findViewById(R.id.txtInfo2);
			txtEmptyInfo.setText(sb);
		} catch (Exception e) {

		}

		lytLogin = (ScrollView) rootView.findViewById(R.id.lytLogin);
		TextView txtLogin = (TextView) lytLogin.findViewById(R.id.txtLogin);
		txtLogin.setText(app.getLanguageString("bookmarks_login"));

		CardView cardLogin = (CardView) lytLogin.findViewById(R.id.btnLogin);
		cardLogin.setCardBackgroundColor(app.getAppBackgroundColor());

		TextView txtTitle = (TextView) lytLogin.findViewById(R.id.txtTitle);
		txtTitle.setText(app.getLanguageString("bookmarks_login_button"));

		View lytButton = lytLogin.findViewById(R.id.lytButton);
		lytButton.setOnClickListener(onLoginButtonListener);

		myListAdapter = new MyListAdapter();

		recItems = (RecyclerView) rootView.findViewById(R.id.recItems);
		LinearLayoutManager layoutManager = new LinearLayoutManager(app);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		recItems.setHasFixedSize(false);
		recItems.setLayoutManager(layoutManager);
		recItems.setAdapter(myListAdapter);

		// Swipe gestures on rows go to SwipeToDeleteCallback, which is given the adapter so it can
		// act on the swiped item.
		SwipeToDeleteCallback swipeHandler = new SwipeToDeleteCallback(myListAdapter);
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHandler);
		itemTouchHelper.attachToRecyclerView(recItems);

		// The audible button and the options button share one listener, so both open the episode
		// preview.
		myListAdapter.setAudibleButtonListener(onOptionsButtonListener);
		myListAdapter.setPlayButtonListener(onPlayButtonListener);
		myListAdapter.setOptionsButtonListener(onOptionsButtonListener);
		myListAdapter.setSortButtonListener(onSortButtonListener);
        myListAdapter.setBookmarks(true);

		// This fills the list at once, but whether the list, the empty view or the login view is
		// shown is settled later by refresh() in onResume.
		myListAdapter.submitList(myListPageManager.getItems(BookmarkManager.getInstance().getBookmarkAudibles(), true));

		// observe bookmark changes
		BookmarkManager.getInstance().addObserver(this);

		instance = this;

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// stop observing bookmark changes
		BookmarkManager.getInstance().deleteObserver(this);

		instance = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// Play or pause the clicked episode; non-premium users get the premium dialog for premium-only episodes
	public View.OnClickListener onPlayButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("AUD onPlayButtonListener()");

			// get audible clicked
			AudibleOnDemandItem itemClicked = (AudibleOnDemandItem) v.getTag();
			Log.d("AUD onDemandItem: " + itemClicked.toString());

			// The premium check comes first, so a locked episode shows the dialog even when
			// expired; an expired episode that is not locked does nothing.
			if (!app.isUserPremium() && itemClicked.isPremiumOnly) {
				showPremiumDialog(0, app.showsFeed.getShowItemByName(itemClicked.show));
			} else if (!itemClicked.isExpired()) {
				// A playing live stream is stopped before any on-demand playback is started or
				// toggled.
				if (app.isPlaying()) {
					app.stopStreaming();
				}

				// Haptic feedback is given only when a different episode from the selected one is
				// tapped.
				if (!app.isOnDemandSelected(itemClicked)) {
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}

				// Tapping the episode that is already playing only toggles pause/resume, and the
				// analytics event is sent only when it is paused after the toggle.
				if (app.isOnDemandSelected(itemClicked) && app.isOnDemandPlaying()) {
					app.pauseResumeOnDemand();

					if (app.isOnDemandPaused()) {
						AnalyticsManager.getInstance().sendEvent("queue", "play", itemClicked.getAnalyticsId(), 0);
					}
				} else {
					AnalyticsManager.getInstance().sendEvent("queue", "play", itemClicked.getAnalyticsId(), 0);

					// The playlist is replaced by this single episode at index 0 before playback
					// is initialised.
					app.stopOnDemand();
					app.playlist.clear();
					app.playlist.add(itemClicked);
					app.playlistIdx = 0;
					updateNowPlaying();

					app.initOnDemand(app.playlist, 0, false);

					// Resume 15 seconds before the saved position, unless near the start or end
					int seekTo = 0;
					OnDemandInfo onDemandInfo = app.getOnDemandInfo(itemClicked.id);
					if (onDemandInfo != null) {
						seekTo = onDemandInfo.position;
						if (seekTo > app.REWIND_INTERVAL_MSECS) {
							seekTo -= app.REWIND_INTERVAL_MSECS;
							// With a 15000 ms interval: a saved position of 60000 resumes at
							// 45000; a position of 10000 resumes at 0; a position of 3590000 in a
							// 3600000 episode is past 3585000, so it also restarts at 0.
							if (onDemandInfo.position > (onDemandInfo.duration - app.REWIND_INTERVAL_MSECS)) {
								seekTo = 0;
							}
						} else {
							seekTo = 0;
						}
					} else {
						seekTo = 0;
					}
					app.startOnDemand(seekTo);
				}
			}
		}
	};

	// Open episode preview
	public View.OnClickListener onOptionsButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the preview for the tagged episode with its show looked up by name, and passes
			// onPlayButtonListener so playing from the dialog takes the same path as the list's
			// play button.
			final EpisodePreviewDialogFragment dialog = EpisodePreviewDialogFragment.newInstance();
			final AudibleOnDemandItem audibleOnDemandItem = (AudibleOnDemandItem) v.getTag();
			dialog.setEpisode(audibleOnDemandItem);

			android.util.Log.d("IMD", "audibleOnDemandItem: " + audibleOnDemandItem);

			dialog.setShow(app.showsFeed.getShowItemByName(audibleOnDemandItem.getShow()));
			dialog.setOnPlayClickListener(onPlayButtonListener);
            dialog.show(BookmarksFragment.this.getChildFragmentManager(), "EpisodePreviewDialog");
		}
	};

	public View.OnClickListener onLoginButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// take us to the login page
			Intent loginIntent = new Intent(getLifecycleActivity(), LoginActivity.class);
			// On return from login, onResume calls refresh(), which swaps the login view for the
			// list or empty view once the user is logged in.
			loginIntent.putExtra("fromSettings", true);
			startActivityForResult(loginIntent, 1234);
		}
	};

    public View.OnClickListener onSortButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BookmarksSortDialogFragment sortDialogFragment = new BookmarksSortDialogFragment();
            // This fragment is the dialog's listener, so the chosen sort comes back through
            // onSortClick.
            sortDialogFragment.setBookmarksSortDialogListener(BookmarksFragment.this);
            sortDialogFragment.setTitle(app.getLanguageString("sort_title"));
            sortDialogFragment.setAdded(app.getLanguageString("sort_added"));
            sortDialogFragment.setPublished(app.getLanguageString("sort_published"));
            sortDialogFragment.setExpiry(app.getLanguageString("sort_expiry"));
            sortDialogFragment.show(getChildFragmentManager(), app.getLanguageString("sort_title"));
        }
    };

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		refresh();
	}

	// Bookmark is being observed
	@Override
	public void update(Observable observable, Object data) {
		// Only BookmarkManager changes are handled; this toggles between the empty view and the
		// list but leaves lytLogin as it is.
		if (observable == BookmarkManager.getInstance()) {
            myListAdapter.submitList(myListPageManager.getItems(BookmarkManager.getInstance().getBookmarkAudibles(), true));

            if (!BookmarkManager.getInstance().containsBookmarkAudibles()) {
                lytEmpty.setVisibility(View.VISIBLE);
                recItems.setVisibility(View.GONE);
            } else {
                lytEmpty.setVisibility(View.GONE);
                recItems.setVisibility(View.VISIBLE);
            }
        }
	}

    @Override
    public void onSortClick(final Sort sort) {
        // Posting to recItems runs the change later on the UI thread, after the dialog callback
        // returns; the sort is stored in myListPageManager so later bookmark refills keep it.
        recItems.post(new Runnable() {
            @Override
            public void run() {
                myListPageManager.setCurrentSort(sort);
                myListAdapter.submitList(myListPageManager.getItems(BookmarkManager.getInstance().getBookmarkAudibles(), true));
            }
        });
    }

	// Update bookmark display
	private void refresh() {
		// Login state is checked first, so a logged-out user sees the login prompt even when
		// bookmarks exist.
		if (!app.isUserLoggedIn()) {
			lytLogin.setVisibility(View.VISIBLE);
			lytEmpty.setVisibility(View.GONE);
			recItems.setVisibility(View.GONE);
		} else if (!BookmarkManager.getInstance().containsBookmarkAudibles()) {
			lytEmpty.setVisibility(View.VISIBLE);
			lytLogin.setVisibility(View.GONE);
			recItems.setVisibility(View.GONE);
		} else {
			recItems.setVisibility(View.VISIBLE);
			lytEmpty.setVisibility(View.GONE);
			lytLogin.setVisibility(View.GONE);
		}
	}

	/**
	 * This only logs; it does not move the list.
	 */
	public void scrollToTop() {
        com.renvolia.framework.utils.Log.d("SCR scrollToTop()");
    }
}
