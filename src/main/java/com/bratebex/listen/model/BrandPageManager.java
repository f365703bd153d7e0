package com.bratebex.listen.model;

import java.util.ArrayList;

/**
 * A brand's page: the home list of the brand's stations, titled with the brand's name and a "more
 * stations" button, and a button in the brand's colour to its shows.
 */
public class BrandPageManager extends HomePageManager {

    @Override
    public void updateItems(ArrayList<StationListItem> stationListItems, ArrayList<BlockItem> topBlockItems, ArrayList<BlockItem> blockItems, String brandName, int brandColor) {
        super.updateItems(stationListItems, topBlockItems, blockItems);

        // The stations' title is the brand's name.
        String title = app.getLanguageString("home_header");
        for (PageItem item : items) {
            if (item.type == PageItemType.TITLE && title.equals(item.title)) {
                item.title = brandName;
                break;
            }
        }
        int after = HomeAggregatorPageManager.replaceStationsTitle(items, brandName, app.getLanguageString("home_more_stations_button"));

        if (app.brandShowsFeed.hasShows()) {
            items.add(after, new PageItem(PageItemType.SHOWS, brandName, brandColor));
        }
    }
}
