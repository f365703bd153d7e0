/*
 * Builds the flat, ordered list of PageItems for the podcasts page from the application's show
 * feed, the video manager and the show list the caller passes in. Each updateItems call clears
 * that list and refills it. The order is a page title, an optional featured block, one section per
 * podcast category in case-insensitive name order, optional on-demand video, and finally every
 * podcast in a two-column grid. getItems hands out the same list object, so holders see each
 * rebuild.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoManager;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the Podcasts page items, grouping podcasts by category
 */
public class PodcastsPageManager {
    /**
     * Taken from the application singleton once at construction; it supplies the localized strings
     * and the show feed.
     */
    private ListenMainApplication app;
    /**
     * Created once and reused, so references obtained from getItems stay valid across updates.
     */
    private ArrayList<PageItem> items = new ArrayList<>();

    public PodcastsPageManager() {
        app = ListenMainApplication.getInstance();
    }

    public ArrayList<PageItem> getItems() {
        return items;
    }

    /**
     * Take the list of all shows, put them into the Category groupings
     */
    public void updateItems(ArrayList<ShowItem> allshowItems) {
        Log.d("15M updateItems()");

        // Clearing first makes repeated calls replace the page instead of appending a second copy.
        items.clear();

        //title
        items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("main_navbar_podcasts")));

        //highlighted podcasts
        ArrayList<ShowItem> podcastsHighlighted = app.showsFeed.getHighlightedPodcasts();
        // The featured header and block are added only when the feed returns at least one
        // highlighted podcast.
        if (podcastsHighlighted != null && podcastsHighlighted.size() > 0) {

            //header
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("home_featured_aod_header")));

            //highlighted podcasts
            ArrayList<PageItem> highlightedItemsList = new ArrayList<>();

            // The value 2 is the same as PageItem.COLUMN_FULL_WIDTH.
            int column = 2; //full width
            for (ShowItem item : podcastsHighlighted) {
                highlightedItemsList.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, item, column));
            }

            //bottom divider
            highlightedItemsList.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED_DIVIDER));

            //add the list to the page items
            items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED_LIST, highlightedItemsList, false));
        }

        //specific categories
        HashMap<String, ArrayList<ShowItem>> podcastCategories = app.showsFeed.getPodcastCategories();
        if (podcastCategories != null && !podcastCategories.isEmpty()) {

            //sort categories alphabetically
            List<String> categories = new ArrayList<>(podcastCategories.keySet());
            // Case-insensitive, so a category "comedy" sorts before "News" instead of after it.
            Collections.sort(categories, String.CASE_INSENSITIVE_ORDER);

            for (String category : categories) {

                //category header
                items.add(new PageItem(items.size() == 0 ? PageItemType.TITLE : PageItemType.TITLE_NO_PADDING, category));

                //category show coverart
                ArrayList<ShowItem> showItemsInCategory = podcastCategories.get(category);
                // The show count picks the layout below. A category that maps to a null list would
                // throw here.
                int noOfShowsInCategory = showItemsInCategory.size();
                // A new list is made for each category, but only the default branch fills it and
                // adds it to the page.
                ArrayList<PageItem> highlightedItemsList = new ArrayList<>();

                // With one show, a single left-column item is added. With two shows, a left item
                // and a right item are added. Any other count, including zero, becomes one nested
                // list: for example, 5 shows give 5 full-width items plus a divider, 6 entries in
                // all. Zero shows give a list holding only the divider.
                switch (noOfShowsInCategory) {
                    case 1:
                        //single item, left column
                        items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, showItemsInCategory.get(0), PageItem.COLUMN_LEFT));
                        break;
                    case 2:
                        //2 column items
                        items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, showItemsInCategory.get(0), PageItem.COLUMN_LEFT));
                        items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, showItemsInCategory.get(1), PageItem.COLUMN_RIGHT));
                        break;
                    default:
                        //makes a block of highlighted
                        //add all show coverart from this category
                        for (ShowItem item : showItemsInCategory) {
                            highlightedItemsList.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, item, PageItem.COLUMN_FULL_WIDTH));
                        }

                        //bottom divider
                        highlightedItemsList.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED_DIVIDER));

                        //add the list to the page items
                        items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED_LIST, highlightedItemsList, true));
                        break;
                }
            }
        }

        //add available video on-demand if available / relevant
        if (VideoManager.getInstance().isEnabled() && VideoManager.getInstance().hasOnDemandEvents()) {
            List<VideoEventItem> onDemandEvents = VideoManager.getInstance().getOnDemandEvents();
            // Exactly one event gets a padded title and a single item; any other count gets an
            // unpadded title and one scrolling list item holding all events.
            if (onDemandEvents.size() == 1) {
                //single video item
                items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("video_watch_on_demand")));
                items.add(new PageItem(PageItemType.VIDEO_EVENT, onDemandEvents.get(0)));
            } else {
                //scrolling list
                items.add(new PageItem(PageItemType.TITLE_NO_PADDING, app.getLanguageString("video_watch_on_demand")));
                items.add(new PageItem(PageItemType.VIDEO_EVENT_LIST, onDemandEvents));
            }
        }

        //all podcasts
        items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("podcasts_all_podcasts_header")));

        // allshowItems must be non-null. Columns alternate by index: i = 0 gives left (0), i = 1
        // gives right (1), i = 2 gives left again; these values match COLUMN_LEFT and
        // COLUMN_RIGHT.
        for (int i = 0; i < allshowItems.size(); i++) {
            int column = (i % 2 == 0 ? 0 : 1);
            items.add(new PageItem(PageItemType.PODCAST, allshowItems.get(i), column));
        }
    }

}
