package com.bratebex.listen.model;

import java.util.ArrayList;

/**
 * The home page of an app with several brands: the home list, with a "more stations" button on the
 * stations' title and the highlighted podcasts after the stations.
 */
public class HomeAggregatorPageManager extends HomePageManager {

    @Override
    public void updateItems(ArrayList<StationListItem> stationListItems, ArrayList<BlockItem> topBlockItems, ArrayList<BlockItem> blockItems) {
        super.updateItems(stationListItems, topBlockItems, blockItems);

        int after = replaceStationsTitle(items, app.getLanguageString("home_header"), app.getLanguageString("home_more_stations_button"));

        ArrayList<ShowItem> podcasts = app.showsFeed.getHighlightedPodcasts();
        if (podcasts != null && podcasts.size() > 0) {
            ArrayList<PageItem> podcastItems = new ArrayList<>();
            for (ShowItem show : podcasts) {
                podcastItems.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, show, PageItem.COLUMN_FULL_WIDTH));
            }
            podcastItems.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED_DIVIDER));
            items.add(after, new PageItem(PageItemType.PODCAST_HIGHLIGHTED_LIST, podcastItems, false));
            items.add(after, new PageItem(PageItemType.TITLE, app.getLanguageString("home_featured_aod_header")));
        }
    }

    /**
     * Turns the stations' title into a title with a "more stations" button and returns the position
     * after the last station.
     */
    static int replaceStationsTitle(ArrayList<PageItem> items, String title, String buttonTitle) {
        int after = items.size();
        for (int i = 0; i < items.size(); i++) {
            PageItem item = items.get(i);
            if (item.type == PageItemType.TITLE && title.equals(item.title)) {
                items.set(i, new PageItem(PageItemType.LISTEN_LIVE, title, buttonTitle));
                after = i + 1;
                while (after < items.size() && items.get(after).type == PageItemType.STATION) after++;
                break;
            }
        }
        return after;
    }
}
