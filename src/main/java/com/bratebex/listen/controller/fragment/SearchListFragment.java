/*
 * Shows one category of search results as a list and handles taps on them. Each page registers as
 * an Observer of SearchPageManager between onCreateView and onDestroyView. On each notification it
 * posts refresh to the UI thread, which reads the category's items and the latest query, switches
 * between the list and the empty-info view, and hands the items to SearchAdapter. Five click
 * listeners are passed to the adapter; each reads its item from the clicked view's tag. They drive
 * app playback, open show pages, apply premium or age gates, or switch pages in the parent
 * SearchFragment.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.AgeGateActivity;
import com.bratebex.listen.controller.adapter.SearchAdapter;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.search.SearchPageManager;
import com.bratebex.listen.model.search.SearchType;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.StreamingApplication;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SearchListFragment extends ListenFragment implements Observer {

    /*
    / Members
    /-------------------------------*/
    private static final String TAG = SearchListFragment.class.getSimpleName();

    private ScrollView lytEmpty;
    private RecyclerView recItems;

    private SearchAdapter searchAdapter;
    /**
     * Stays ALL when neither newInstance nor the arguments supply a category.
     */
    private SearchType contentType = SearchType.ALL;


    /*
    / Inits
    /-------------------------------*/
    public static SearchListFragment newInstance(SearchType contentType) {
        SearchListFragment fragment = new SearchListFragment();
        // contentType is also kept in the arguments bundle, so a recreated
        // fragment restores it.
        fragment.contentType = contentType;
        Bundle bundle = new Bundle();
        bundle.putSerializable("contentType", contentType);
        fragment.setArguments(bundle);
        return fragment;
    }


    /*
    / Fragment
    /-------------------------------*/
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the value set in newInstance with the arguments copy, which is the only one a
        // recreated fragment has.
        if (getArguments() != null && getArguments().getSerializable("contentType") != null) {
            contentType = (SearchType) getArguments().getSerializable("contentType");
        }
    }


    /*
    / Lifecycle
    /-------------------------------*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_search_list, container, false);

        lytEmpty = rootView.findViewById(R.id.lytEmpty);
        TextView txtEmpty = (TextView)lytEmpty.findViewById(R.id.txtInfo1);
        txtEmpty.setText(app.getLanguageString("search_empty"));

        recItems = rootView.findViewById(R.id.recItems);

        searchAdapter = new SearchAdapter();
        // The layout manager is built from the application object held in app.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(app);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(linearLayoutManager);
        recItems.setAdapter(searchAdapter);

        searchAdapter.setAudibleButtonListener(onOptionsButtonListener);
        searchAdapter.setPlayButtonListener(onPlayButtonListener);
        searchAdapter.setStationButtonListener(onStationButtonListener);
        searchAdapter.setShowButtonListener(onShowButtonListener);
        searchAdapter.setLoadMoreButtonListener(onMoreButtonListener);

        // Paired with deleteObserver in onDestroyView, so update only reaches recItems while the
        // views exist.
        SearchPageManager.getInstance().addObserver(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        SearchPageManager.getInstance().deleteObserver(this);
        super.onDestroyView();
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

        // Refreshes on each resume so the list matches the manager's current results even when no
        // notification arrived.
        refresh();
    }


    /*
    / Updates
    /-------------------------------*/
    @Override
    public void update(Observable o, Object arg) {
        Log.d(TAG, "update()");
        // update runs on whichever thread notified the manager; posting through recItems moves
        // refresh onto the UI thread.
        recItems.post(() -> {
            refresh();
        });
    }

    private void refresh() {
        Log.d(TAG, "refresh()");

        String emptyMsg = null;
        List<PageItem> items = null;
        String query = SearchPageManager.getInstance().getLatestQuery();
        // Each category picks its item list and a no-results template with #QUERY# replaced by the
        // latest query; for example, the query "jazz" is inserted into that category's message.
        switch (contentType) {
            case ALL:
                Log.d(TAG, "ALL");
                items = SearchPageManager.getInstance().getAllItems();
                emptyMsg = app.getLanguageString("search_no_results").replace("#QUERY#",query);
                break;
            case STATIONS:
                Log.d(TAG, "STATIONS");
                items = SearchPageManager.getInstance().getStationsItems();
                emptyMsg = app.getLanguageString("search_no_stations").replace("#QUERY#", query);
                break;
            case PODCASTS:
                Log.d(TAG, "PODCASTS");
                items = SearchPageManager.getInstance().getPodcastsItems();
                emptyMsg = app.getLanguageString("search_no_podcasts").replace("#QUERY#",query);
                break;
            case SHOWS:
                Log.d(TAG, "SHOWS");
                items = SearchPageManager.getInstance().getShowsItems();
                emptyMsg = app.getLanguageString("search_no_shows").replace("#QUERY#",query);
                break;
        }
        for (PageItem item:items) {
            Log.d(TAG, "item:" + item.toString());
        }

        //Show empty info if there are no items
        if (items.size()>0) {
            lytEmpty.setVisibility(View.GONE);
            recItems.setVisibility(View.VISIBLE);
        } else {
            lytEmpty.setVisibility(View.VISIBLE);
            recItems.setVisibility(View.GONE);

            //Show default message if query is cleared
            if (query.length() == 0) {
                emptyMsg = app.getLanguageString("search_empty");
                // The #APP_NAME# placeholder is filled from the app_name string resource.
                emptyMsg = emptyMsg.replace("#APP_NAME#", getString(R.string.app_name));
            }

            TextView txtEmpty = (TextView)lytEmpty.findViewById(R.id.txtInfo1);
            txtEmpty.setText(emptyMsg);
        }

        //Update RecyclerView adapter
        searchAdapter.submitList(items);
    }


    /*
    / Listeners
    /-------------------------------*/
    public View.OnClickListener onStationButtonListener = v -> {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        StationListItem station = (StationListItem) v.getTag();
        // Tapping the station that is already current toggles its playback: a playing HLS stream
        // pauses, another playing stream stops, a paused stream resumes, and any other state
        // starts streaming. The match compares the current station's "name" root attribute with
        // the item's stationName.
        if (app.currentStation != null && app.currentStation.getRootAttribute("name").equals(station.stationName)) {
            if (app.getCurrentStreamingState() == StreamingApplication.PlayerState.PLAYING) {
                if (StationManager.getInstance().isHls()) {
                    app.pauseResumeLive();
                } else {
                    app.stopStreaming();
                }
            } else if (app.getCurrentStreamingState() == StreamingApplication.PlayerState.PAUSED) {
                app.pauseResumeLive();
                AnalyticsManager.getInstance().sendEvent("Search", "play", "AppsSearchStation", 0L);
            } else {
                app.startStreaming();
            }
        } else {
            // A premium station tapped by a non-premium user opens the premium dialog instead of
            // changing the station.
            if (station.isPremium() && !app.isUserPremium()) {
                showPremiumDialog(0, station);
            } else {
                changeStation(app.initFeed.getRootStationByName(station.stationName),false);

                AnalyticsManager.getInstance().sendEvent("Search", "play", "AppsSearchStation", 0L);
            }
        }
    };

    public View.OnClickListener onShowButtonListener = v -> {
        PageItem item = (PageItem) v.getTag();

        // Adult-only shows go through AgeGateActivity until settings contain "AgeOver18";
        // otherwise the show's episode screen opens on top with a fade and no animation of its
        // own.
        if (item.show.isAdultsOnly() && !app.settings.contains("AgeOver18")) {
            Intent intent = new Intent(getLifecycleActivity(), AgeGateActivity.class);
            intent.putExtra("showName", item.show.getTitle());
            startActivityForResult(intent, 1239);
        } else {
            AudiblesFragment fragment = AudiblesFragment.newInstance();
            fragment.setAnimEnabled(false);
            fragment.setShow(item.show);
            addFragmentOnTopWithFade(fragment, false);
        }
    };

    public View.OnClickListener onPlayButtonListener = v -> {
        AudibleOnDemandItem item = (AudibleOnDemandItem) v.getTag();
        Log.d(TAG, "onPlayButtonListener()");
        Log.d(TAG, "onDemandItem: " + item.toString());
        Log.d(TAG, "onDemandItem.show: " + item.show);

        // Premium-only episodes for non-premium users open the premium dialog with the show looked
        // up by name; expired episodes do nothing.
        if (!app.isUserPremium() && item.isPremiumOnly) {
            //User need to signup for premium
            showPremiumDialog(0, app.showsFeed.getShowItemByName(item.show));
        } else if (!item.isExpired()) {
            if (app.isPlaying()) {
                app.stopStreaming();
            }
            if (!app.isOnDemandSelected(item)) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            if (app.isOnDemandSelected(item) && app.isOnDemandPlaying()) {
                app.pauseResumeOnDemand();
                if (app.isOnDemandPaused()) {
                    AnalyticsManager.getInstance().sendEvent("queue", "play", item.getAnalyticsId(), 0L);
                    AnalyticsManager.getInstance().sendEvent("Search", "play",
                            item.type.equals("podcast_episode") ? "AppSearchPodcastEpisode" : "AppSearchShowEpisode", 0L);
                }
            } else {
                // Any tap other than on the selected, playing episode replaces the playlist with
                // this single episode at index 0, initialises on-demand playback and starts it at
                // the computed position.
                AnalyticsManager.getInstance().sendEvent("queue", "play", item.getAnalyticsId(), 0L);
                AnalyticsManager.getInstance().sendEvent("Search", "play",
                        item.type.equals("podcast_episode") ? "AppSearchPodcastEpisode" : "AppSearchShowEpisode", 0L);

                app.stopOnDemand();
                app.playlist.clear();
                app.playlist.add(item);
                app.playlistIdx = 0;

                updateNowPlaying();
                app.initOnDemand(app.playlist, 0, false);

                // startPos stays 0 when the app has no saved info for this item id.
                int startPos = 0;
                int time = 0;
                OnDemandInfo info = app.getOnDemandInfo(item.id);
                if (info != null) {
                    time = info.position;
                    // Resume 15 s before the saved position, e.g. 120000 ms starts at 105000;
                    // saved 10000 starts at 0, and a saved position within the last 15 s restarts
                    // from 0.
                    if (time > app.REWIND_INTERVAL_MSECS) {
                        time -= app.REWIND_INTERVAL_MSECS; //Go back 15s anyway
                        if (info.position > info.duration - app.REWIND_INTERVAL_MSECS) {
                            time = 0;
                        }
                        startPos = time;
                    }
                }
                app.startOnDemand(startPos);
            }
        }
    };

    public View.OnClickListener onOptionsButtonListener = v -> {
        // Opens a preview dialog for the tagged episode and its show, found by name. Its play
        // button reuses onPlayButtonListener, so the same premium, expiry and resume rules apply.
        // The dialog is hosted by this page's child fragment manager.
        EpisodePreviewDialogFragment episodePreviewDialog = EpisodePreviewDialogFragment.newInstance();
        AudibleOnDemandItem item = (AudibleOnDemandItem)v.getTag();
        episodePreviewDialog.setEpisode(item);
        Log.d("IMD", "audibleOnDemandItem: " + item);
        episodePreviewDialog.setShow(app.showsFeed.getShowItemByName(item.getShow()));
        episodePreviewDialog.setOnPlayClickListener(onPlayButtonListener);
        episodePreviewDialog.show(getChildFragmentManager(), "EpisodePreviewDialog");
    };

    public View.OnClickListener onMoreButtonListener = v -> {
        //Only the ALL page links to the other pages
        if (contentType == SearchType.ALL) {
            // The tag carries the target category, and this local variable shadows the contentType
            // field; getInstance is non-null only while the search screen's view exists.
            SearchType contentType = (SearchType) v.getTag();
            SearchFragment.getInstance().switchPage(contentType);
        }
    };

}
