/*
 * Builds the rows of the subscriptions page from SubscriptionsManager. The first row is a filter
 * row that carries the subscription count, followed by one row for each loaded audible, with a
 * divider after every row. updateItems builds a new list each time, so a list obtained earlier
 * from getItems is not changed by it.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;

import java.util.ArrayList;
import java.util.Observable;

public class SubscriptionsPageManager extends Observable {
    private static final String TAG = SubscriptionsPageManager.class.getSimpleName();

    private ArrayList<PageItem> items = new ArrayList<PageItem>();

    private ListenMainApplication app;

    public SubscriptionsPageManager() {
        app = ListenMainApplication.getInstance();
    }

    public ArrayList<PageItem> getItems() {
        return items;
    }

    public void updateItems() {
        Log.d(TAG, "updateItems()");
        // build items array

        items = new ArrayList<PageItem>();

        Log.d(TAG, "PageItemType.SUBSCRIPTION_FILTER");
        items.add(new PageItem(PageItemType.SUBSCRIPTION_FILTER, SubscriptionsManager.getInstance().countSubscriptions()));
        items.add(new PageItem(PageItemType.DIVIDER));

        for(AudibleItem item : SubscriptionsManager.getInstance().getAudibles()) {

            ShowItem show = app.showsFeed.getShowItem(item.getShowId());
            // Sets each audible's show title from app.showsFeed, looked up by the audible's show
            // id.
            item.show = show.title;

            PageItem pageItem = new PageItem(PageItemType.AUDIBLE, item);
            items.add(pageItem);
            items.add(new PageItem(PageItemType.DIVIDER));
        }
    }
}
