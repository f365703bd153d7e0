/*
 * Rebuilds the ordered list of home-screen rows from stations, top promo blocks and regular
 * blocks, and mixes in video events, a premium banner, ads and a continue-listening row.
 * `updateItems` clears and refills the same list instance that `getItems` returns. The order is:
 * top promos, first featured event, station header and stations, premium banner, a later featured
 * event or livestreams, an ad when there are no blocks, continue listening, and then recommended
 * blocks with an ad placed among them.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoManager;

import java.util.ArrayList;

public class HomePageManager {

    public HomePageManager() {
        items = new ArrayList<>();
        app = ListenMainApplication.getInstance();
    }

    public ArrayList<PageItem> getItems() {
        return (items);
    }

    /**
     * With 4 or more blocks, an ad goes before the block at index 3. With 1 to 3 blocks, it goes
     * before index 1. A single block never reaches index 1, so it gets no ad.
     */
    protected static final int AD_LONG_LIST_IDX = 3;
    protected static final int AD_LONG_LIST_MIN = AD_LONG_LIST_IDX + 1;
    protected static final int AD_SHORT_LIST_IDX = 1;
    protected static final int AD_SHORT_LIST_MIN = AD_SHORT_LIST_IDX;

    protected ArrayList<PageItem> items;
    protected ListenMainApplication app;

    public void updateItems(ArrayList<StationListItem> stationListItems, ArrayList<BlockItem> topBlockItems, ArrayList<BlockItem> blockItems) {
        items.clear();

        // 0. add top items
        if (topBlockItems != null && topBlockItems.size() > 0) {
            // A single top block becomes one PROMO_TOP row; several are wrapped as PROMO_TOP items
            // inside one PROMO_TOP_LIST row.
            if (topBlockItems.size() == 1) {
                items.add(new PageItem(PageItemType.PROMO_TOP, topBlockItems.get(0)));
            } else {
                ArrayList<PageItem> items2 = new ArrayList<>();
                for (BlockItem item : topBlockItems) {
                    items2.add(new PageItem(PageItemType.PROMO_TOP, item));
                }
                items.add(new PageItem(PageItemType.PROMO_TOP_LIST, items2, false));
            }
        }

        // 1. add first featured event if it exists
        int eventsAdded = 0;
        if (VideoManager.getInstance().isEnabled() && VideoManager.getInstance().hasFirstFeaturedEvent(true)) {
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("video_watch_live")));
            items.add(new PageItem(PageItemType.VIDEO_EVENT, VideoManager.getInstance().getFirstFeaturedEvent()));
            eventsAdded++;
        }

        // 2. add station list
        items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("home_header")));
        // `stationListItems` must be non-null. Premium-only stations are hidden unless the app is
        // premium.
        for (StationListItem item: stationListItems) {
            PageItem pageItem;
            if (item.isPremium()) {
                // this station is premium only
                if (app.isAppPremium()) {
                    pageItem = new PageItem(PageItemType.STATION, item);
                    items.add(pageItem);
                } else {
                    // hide from non-premium app
                }
            } else {
                // show in all other cases
                pageItem = new PageItem(PageItemType.STATION, item);
                items.add(pageItem);
            }
        }

        // 3. add premium banner
        String str = app.getLanguageString("premium_promo_info");
        if (app.showPremiumHomeBanner()) {
            items.add(new PageItem(PageItemType.PROMO_PREMIUM, str));
        }

        // 4. add next featured event if it exists
        if (VideoManager.getInstance().isEnabled()) {
            // Adds a featured event here only when none was added before the station list.
            if (eventsAdded == 0 && VideoManager.getInstance().hasFirstFeaturedEvent(false)) {
                items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("video_watch_live")));
                items.add(new PageItem(PageItemType.VIDEO_EVENT, VideoManager.getInstance().getFirstFeaturedEvent()));
                eventsAdded++;
            }

            // 5. add livestream events
            if (VideoManager.getInstance().hasLivestreamEvents()) {
                int numLiveEvents = VideoManager.getInstance().totalLivestreamEvents();
                // One livestream goes under a title, or under a divider if an event already has
                // the title. Several go into one VIDEO_EVENT_LIST row, with an unpadded title only
                // if no title exists yet.
                if (numLiveEvents == 1) {
                    if (eventsAdded == 0) {
                        items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("video_watch_live")));
                    } else {
                        items.add(new PageItem(PageItemType.LARGE_DIVIDER));
                    }
                    items.add(new PageItem(PageItemType.VIDEO_EVENT, (VideoEventItem) VideoManager.getInstance().getLivestreamEvents().get(0)));

                } else {
                    if (eventsAdded == 0) {
                        items.add(new PageItem(PageItemType.TITLE_NO_PADDING, app.getLanguageString("video_watch_live")));
                    }
                    items.add(new PageItem(PageItemType.VIDEO_EVENT_LIST, VideoManager.getInstance().getLivestreamEvents()));
                }
            }
        }

        // 6. add ad item if no blocks exist
        if ((blockItems == null || blockItems.size() == 0) && app.hasAdUnitId()) {
            items.add(new PageItem(PageItemType.AD_NO_BLOCKS, app.getAdUnitId()));
        }

        // Whether the shows feed has shows gates both the continue-listening row and the audio
        // promo blocks.
        boolean hasListenAgain = app.showsFeed.hasShows();

        // 7. add continue listening
        if (hasListenAgain && app.isUserLoggedIn() && ListeningManager.getInstance().containsAudibles()) {
            items.add(new PageItem(PageItemType.CONTINUE_LISTENING));
        }

        // 8. add blocks
        if (blockItems != null && blockItems.size() > 0) {
            // The `#STATION#` placeholder in the header is replaced with the brand name.
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("home_recommends_header").replace("#STATION#", app.getBrandName())));
            for (int i = 0; i < blockItems.size(); ++i) {

                // add ad units between blocks
                if (app.hasAdUnitId()) {
                    // Ad position depends on `i` over all blocks, so skipped audio blocks do not
                    // move the ad.
                    if (blockItems.size() >= AD_LONG_LIST_MIN && i == AD_LONG_LIST_IDX) {
                        items.add(new PageItem(PageItemType.AD, app.getAdUnitId()));
                    } else if (blockItems.size() >= AD_SHORT_LIST_MIN && blockItems.size() < AD_LONG_LIST_MIN && i == AD_SHORT_LIST_IDX) {
                        items.add(new PageItem(PageItemType.AD, app.getAdUnitId()));
                    }
                }

                BlockItem block = blockItems.get(i);

                // 9. only add audio blocks if listen again exists
                if (hasListenAgain || block.getType() != PageItemType.PROMO_AUDIO) {
                    items.add(new PageItem(block.getType(), block));
                }
            }
        }
    }

    public void updateItems(ArrayList<StationListItem> stationListItems, ArrayList<BlockItem> topBlockItems, ArrayList<BlockItem> blockItems, String str, int omr) {}

}
