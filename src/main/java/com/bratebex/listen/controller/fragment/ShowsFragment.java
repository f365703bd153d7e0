/*
 * Shows a two-column grid of shows and other page items built from the app's shows feed, with a
 * spinner while the feed is still empty. showPageManager turns the feed's shows and highlighted
 * shows into page items; the adapter renders them, and the span lookup gives show cells one column
 * and other item types the full row. Observers are added in onResume and removed in onPause; feed
 * updates post a rebuild onto the list. Taps open the audibles screen for a show, go through an
 * age gate for adult shows, start login, or open a video event. A static reference lets other code
 * reach the view while it exists.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.AgeGateActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.VideoEventActivity;
import com.bratebex.listen.controller.adapter.ShowAdapter;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.ShowPageManager;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.view.GridSpacingItemDecoration;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

public class ShowsFragment extends ListenFragment implements Observer {

    /**
     * Span width for a show cell: with two columns, two shows fit side by side.
     */
    private static final int SHOW_AZ_GRID_SPAN = 1;

    /**
     * Must equal the column count given to the GridLayoutManager and the spacing decoration.
     */
    private static final int MAX_GRID_SPAN = 2;

    /**
     * Set when the view is created and cleared in onDestroyView, so getInstance returns null
     * without a live view.
     */
    private static ShowsFragment instance = null;

    public static ShowsFragment newInstance() {
        ShowsFragment showsFragment = new ShowsFragment();

        Bundle args = new Bundle();
        // The arguments bundle is empty; the fragment needs no parameters.
        showsFragment.setArguments(args);

        return showsFragment;
    }

    public static ShowsFragment getInstance() {
        return instance;
    }

    private ShowPageManager showPageManager = new ShowPageManager();
    private ShowAdapter showAdapter;

    private SwipeRefreshLayout swpItems;
    private RecyclerView recItems;

    public ShowsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_shows, container, false);

        swpItems = (SwipeRefreshLayout) rootView.findViewById(R.id.swpItems);
        // The swipe layout is disabled, so the user can't pull to refresh; it serves only as the
        // loading spinner that refresh() turns off.
        swpItems.setEnabled(false);
        if (app.showsFeed.getShows().size() == 0) {
            // Shown only when the feed has no shows yet; it is posted so it runs after inflation
            // has finished.
            swpItems.post(new Runnable() { @Override public void run() { swpItems.setRefreshing(true); } });

        }
        recItems = (RecyclerView) rootView.findViewById(R.id.recItems);

        // Set up the items
        showPageManager.updateItems(app.showsFeed.getShows(), app.showsFeed.getHighlightedShows());
        showAdapter = new ShowAdapter(showPageManager.getItems());
        showAdapter.setShowButtonListener(onShowButtonListener);
        showAdapter.setSignInButtonListener(onSignInButtonListener);
        showAdapter.setVideoEventButtonListener(onVideoEventButtonListener);
        // Two columns, matching MAX_GRID_SPAN.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getLifecycleActivity(), 2);

        gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                // For example, a SHOW item gets 1 of 2 columns, while any other type, such as a
                // sign-in or video event item, takes the whole row.
                PageItemType type = PageItemType.fromInt(showAdapter.getItemViewType(position));

                switch (type) {
                    case SHOW: return SHOW_AZ_GRID_SPAN;

                    default:
                        return MAX_GRID_SPAN;
                }
                }
        });

        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(gridLayoutManager);
        int spacing = (int) getResources().getDimension(R.dimen.large_size);
          boolean includeEdge = true;
        // includeEdge adds spacing on the outer edges as well as between the columns.
        recItems.addItemDecoration(new GridSpacingItemDecoration(MAX_GRID_SPAN, spacing, includeEdge));
        recItems.setAdapter(showAdapter);

        instance = this;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        instance = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes both observers added in onResume, so no updates reach a paused fragment.
        app.showsFeed.deleteObserver(this);
        VideoManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        app.showsFeed.addObserver(this);
        VideoManager.getInstance().addObserver(this);

        // The observers stay registered even when the fragment is not visible to the user; only
        // the login-state refresh is skipped.
        if (!getUserVisibleHint()) return;

        Log.d("15M onResume()");

        if (isLoggedInStateChangedSincePause()) { // check if log in state has changed
            Log.d("15M Refresh list");
            // Items are rebuilt when the login state changed, which also covers a return from the
            // login screen started with request 1234.
            showPageManager.updateItems(app.showsFeed.getShows(), app.showsFeed.getHighlightedShows()); // then update list
            showAdapter.notifyDataSetChanged();
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        android.util.Log.d("XXX", "AGE onActivityResult(" + requestCode + ", " + resultCode + ")");

        // age gate activity result
        if (requestCode == 1239) {

            android.util.Log.d("XXX", "AGE requestCode == AGE_GATE_ACTIVITY_ID");

            if (intent == null || intent.getStringExtra("showName") == null) {
                // No show selected
            } else {

                android.util.Log.d("XXX", "AGE showName: " + intent.getStringExtra("showName"));

                // The show is found again by the title passed to the age gate and sent back in its
                // result.
                ShowItem showItem = app.showsFeed.getShowItemByName(intent.getStringExtra("showName"));

                // Add next fragment
                AudiblesFragment fragment = AudiblesFragment.newInstance();
                fragment.setAnimEnabled(false);
                fragment.setShow(showItem);

                addFragmentOnTopWithFade(fragment, false);
            }
        }
    }

    @Override public void update(Observable observable, Object o) {
        Log.d("update()");

        // Updates from VideoManager arrive here too but don't trigger a refresh.
        if (observable == app.showsFeed) {
            Log.d("UPD observable == showsFeed");
            refresh();
        }
    }

    private void refresh() {
        Log.d("UPD refresh()");
        if (recItems != null) {
            // Posted onto the list so the rebuild runs on the UI thread even when the feed
            // notifies from another thread; the spinner is stopped afterwards.
            recItems.post(new Runnable() { @Override public void run() {

                showPageManager.updateItems(app.showsFeed.getShows(), app.showsFeed.getHighlightedShows());
                showAdapter.notifyDataSetChanged();
                swpItems.setRefreshing(false);
            }});
        }
    }

    public void scrollToTop() {
        Log.d("SCR scrollToTop()");
        scrollToTop(recItems);
    }

    public View.OnClickListener onShowButtonListener = new View.OnClickListener() { @Override public void onClick(View view)
    {
        PageItem item = (PageItem) view.getTag();//item from the list

        // An adult-only show needs the AgeOver18 setting; without it the age gate opens and
        // onActivityResult opens the show later.
        if (item.show.isAdultsOnly() && !app.settings.contains("AgeOver18")) {
            // Redirect to age gate activity

            Intent intent = new Intent(getLifecycleActivity(), AgeGateActivity.class);
            intent.putExtra("showName", item.show.getTitle());

            startActivityForResult(intent, 1239);

        } else {
            if (item.type == PageItemType.SHOW) {
                // Add next fragment
                ImageView imgShowBack = (ImageView) ((RelativeLayout) view.getParent()).findViewById(R.id.imgShowBack);
                AudiblesFragment fragment = AudiblesFragment.newInstance();
                fragment.setShow(item.show);
                addFragmentOnTopShow(fragment, imgShowBack);
            } else {
                // Add next fragment
                AudiblesFragment fragment = AudiblesFragment.newInstance();
                // Items that are not SHOW cells open the same fragment with its own animation off
                // and a fade instead.
                fragment.setAnimEnabled(false);
                fragment.setShow(item.show);

                addFragmentOnTopWithFade(fragment, false);
            }
        }
    }};

    public View.OnClickListener onSignInButtonListener = new View.OnClickListener() { @Override public void onClick(View view)
    {
        Log.d("AUD onSignInButtonListener()");

        Intent intent = new Intent(getLifecycleActivity(), LoginActivity.class);
        intent.putExtra("fromSettings", true);
        intent.putExtra("audioPreviewIncentiveText", app.getAudioPreviewLoginMessage());

        // The result for 1234 is not handled in onActivityResult; the list is updated instead by
        // onResume's login-state check.
        startActivityForResult(intent, 1234);

    }};

    public View.OnClickListener onVideoEventButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view){
            Log.d("onVideoEventButtonListener()");

            VideoEventItem videoEventItem = (VideoEventItem) view.getTag();//item from the list

            // Logs the click with the event's title as the label and a value of 1.
            AnalyticsManager.getInstance().sendEvent("event", "click_event_signposting_shows", videoEventItem.title, 1L);

            Intent intent = new Intent(getLifecycleActivity(), VideoEventActivity.class);
            intent.putExtra("videoEventItem", videoEventItem );

            startActivity(intent);

        }
    };


}
