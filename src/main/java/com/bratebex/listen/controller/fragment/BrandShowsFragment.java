/*
 * Shows the station brand's show list in a vertical grid fed by app.brandShowsFeed.
 * showPageManager turns the feed's shows and highlighted shows into adapter items, and showAdapter
 * draws them. The fragment observes the feed only between onResume and onPause. Each feed change
 * reaches update, which posts refresh onto the list's UI queue; refresh rebuilds the items,
 * redraws the list and hides the loading spinner. On resume the list is also rebuilt when the
 * logged-in state changed while the fragment was paused.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.ShowAdapter;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowPageManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.view.GridSpacingItemDecoration;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Observable;

public class BrandShowsFragment extends ShowsFragment {

    /**
     * A show item covers one of the two grid columns, so shows sit two per row; every other item
     * type covers both columns and gets a full row.
     */
    private static final int SHOW_AZ_GRID_SPAN = 1;
    private static final int MAX_GRID_SPAN = 2;

    private SwipeRefreshLayout swpItems;
    private RecyclerView recItems;
    private ShowAdapter showAdapter;
    /**
     * Its item list is given to the adapter once in onCreateView. Later refreshes call updateItems
     * and then notifyDataSetChanged on the same adapter, without passing it a new list.
     */
    private ShowPageManager showPageManager = new ShowPageManager();

    /**
     * The brand code and station ids travel in the arguments Bundle; the station ids are stored
     * under the key "brandStationIds".
     */
    public static BrandShowsFragment newInstance(String stationBrandCode, ArrayList<Integer> stationIds) {
        BrandShowsFragment fragment = new BrandShowsFragment();
        Bundle args = new Bundle();
        args.putString("stationBrandCode", stationBrandCode);
        args.putIntegerArrayList("brandStationIds", stationIds);
        fragment.setArguments(args);
        return fragment;
    }

    public BrandShowsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_shows, container, false);
        swpItems = (SwipeRefreshLayout) rootView.findViewById(R.id.swpItems);
        // The pull-to-refresh gesture is turned off, so the spinner only ever appears when the
        // code sets it.
        swpItems.setEnabled(false);

        // With an empty feed the spinner is shown until the first feed update. It is posted so
        // that it runs once the layout is attached, and only refresh() turns it off again.
        if (app.brandShowsFeed.getShows().size() == 0) {
            swpItems.post(new Runnable() {
                @Override
                public void run() {
                    swpItems.setRefreshing(true);
                }
            });
        }

        recItems = (RecyclerView) rootView.findViewById(R.id.recItems);
        showPageManager.updateItems(app.brandShowsFeed.getShows(), app.brandShowsFeed.getHighlightedShows());
        showAdapter = new ShowAdapter(showPageManager.getItems());
        showAdapter.setShowButtonListener(onShowButtonListener);
        showAdapter.setSignInButtonListener(onSignInButtonListener);
        final GridLayoutManager layoutManager = new GridLayoutManager(getLifecycleActivity(), MAX_GRID_SPAN);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        // Decides each row's width from the item's view type: a SHOW item at some position returns
        // 1 of the 2 spans, while any other type returns 2 and fills the row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (PageItemType.fromInt(showAdapter.getItemViewType(position))) {
                    case SHOW:
                        return SHOW_AZ_GRID_SPAN;
                    default:
                        return MAX_GRID_SPAN;
                }
            }
        });
        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(layoutManager);
        int dimen = (int) getResources().getDimension(R.dimen.large_size);
        recItems.addItemDecoration(new GridSpacingItemDecoration(MAX_GRID_SPAN, dimen, true));
        recItems.setAdapter(showAdapter);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addObserver in onResume, so a paused fragment gets no feed updates.
        app.brandShowsFeed.deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens before the visibility check, so a resumed fragment that is not
        // visible still receives feed updates.
        app.brandShowsFeed.addObserver(this);
        if (!getUserVisibleHint()) {
            return;
        }

        Log.d("15M onResume()");
        // The list is rebuilt only when the login state changed, which avoids a full redraw on
        // every resume.
        if (isLoggedInStateChangedSincePause()) {
            Log.d("15M Refresh list");
            ArrayList<Integer> stationIds = getArguments().getIntegerArrayList("brandStationIds");
            showPageManager.updateItems(app.brandShowsFeed.getShows(), app.brandShowsFeed.getHighlightedShows());
            showAdapter.notifyDataSetChanged();
        }

        AnalyticsManager.getInstance().sendPageView("/brand/", String.valueOf(getArguments().getInt("stationBrandId")), "shows");

    }

    @Override
    public void update(Observable o, Object arg) {
        Log.d("update()");
        // Other observables are ignored; only the brand feed triggers a rebuild.
        if (o == app.brandShowsFeed) {
            Log.d("UPD observable == brandShowsFeed");
            refresh();
        }
    }

    private void refresh() {
        Log.d("UPD refresh()");
        // recItems stays null until onCreateView runs. The post queues the rebuild on the view's
        // UI thread, so adapter changes never happen on the notifying thread.
        if (recItems != null) {
            recItems.post(new Runnable() {
                @Override
                public void run() {
                    showPageManager.updateItems(app.brandShowsFeed.getShows(), app.brandShowsFeed.getHighlightedShows());
                    showAdapter.notifyDataSetChanged();
                    swpItems.setRefreshing(false);
                }
            });
        }
    }

}
