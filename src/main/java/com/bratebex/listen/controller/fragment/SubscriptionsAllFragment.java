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
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.view.GridSpacingItemDecoration;

import java.util.ArrayList;

/**
 * Every show the user subscribes to, in two columns; a show opens its episode list.
 */
public class SubscriptionsAllFragment extends ListenFragment implements SubscriptionsManager.SubscriptionsListener {

    private static final int GRID_SPAN = 2;

    private final ArrayList<PageItem> items = new ArrayList<>();
    private ShowAdapter showAdapter;

    public static SubscriptionsAllFragment newInstance() {
        SubscriptionsAllFragment fragment = new SubscriptionsAllFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_shows, container, false);
        rootView.setBackgroundColor(app.getAppBackgroundColor());
        ((SwipeRefreshLayout) rootView.findViewById(R.id.swpItems)).setEnabled(false);

        updateItems();
        showAdapter = new ShowAdapter(items);
        showAdapter.setShowButtonListener(onShowButtonListener);

        GridLayoutManager layoutManager = new GridLayoutManager(app, GRID_SPAN);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return items.get(position).type == PageItemType.SHOW ? 1 : GRID_SPAN;
            }
        });
        RecyclerView recItems = rootView.findViewById(R.id.recItems);
        recItems.setLayoutManager(layoutManager);
        recItems.addItemDecoration(new GridSpacingItemDecoration(GRID_SPAN, (int) getResources().getDimension(R.dimen.large_size), true));
        recItems.setAdapter(showAdapter);

        updateToolbarText(app.getLanguageString("my_list_subscriptions"));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        SubscriptionsManager.getInstance().addListener(this);
        AnalyticsManager.getInstance().sendPageView("/queue/subscriptions/all/");
    }

    @Override
    public void onPause() {
        super.onPause();
        SubscriptionsManager.getInstance().removeListener(this);
    }

    private void updateItems() {
        items.clear();
        items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("my_list_subscriptions")));
        for (ShowItem show : SubscriptionsManager.getInstance().getSubscribedShows(false)) {
            items.add(new PageItem(PageItemType.SHOW, show));
        }
    }

    @Override
    public void subscriptionsUpdated() {
        if (getLifecycleActivity() == null) return;
        getLifecycleActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateItems();
                showAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void subscriptionsFilterUpdated() {
    }

    private final View.OnClickListener onShowButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PageItem item = (PageItem) v.getTag();
            AudiblesFragment fragment = AudiblesFragment.newInstance();
            fragment.setAnimEnabled(false);
            fragment.setShow(item.show);
            addFragmentOnTopWithFade(fragment, false);
        }
    };
}
