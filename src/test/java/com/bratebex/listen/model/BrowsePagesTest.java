package com.bratebex.listen.model;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.model.ModelTestSupport.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.bratebex.listen.utils.APIManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The browse pages built from the server's shows, episodes and brand data, as their screens build them.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsePagesTest extends ModelTestSupport {

    @Before
    public void setUp() throws Exception {
        ModelTestSupport.freshStart();
    }

    private static List<String> titles(List<PageItem> items, PageItemType type) {
        List<String> titles = new ArrayList<>();
        for (PageItem item : items) {
            if (type == null || item.type == type) titles.add(item.show != null ? item.show.title : item.audible != null ? item.audible.title : item.title);
        }
        return titles;
    }

    @Test
    public void showsPageListsTheDefaultStationsShowsAToZ() {
        ShowPageManager page = new ShowPageManager();
        page.updateItems(app().showsFeed.getShows(), app().showsFeed.getHighlightedShows());

        assertEquals(Arrays.asList("Aurora Breakfast Podcast", "Breakfast with Sam and Priya", "Mind the Gap",
                "The Chill Sessions", "The Lighthouse"), titles(page.getItems(), PageItemType.SHOW));
    }

    @Test
    public void podcastsPageShowsTheHighlightedPodcastsThenEachCategory() {
        PodcastsPageManager page = new PodcastsPageManager();
        page.updateItems(app().showsFeed.getPodcastsByRecent());

        List<PageItem> items = page.getItems();
        PageItem highlighted = null;
        for (PageItem item : items) if (highlighted == null && item.type == PageItemType.PODCAST_HIGHLIGHTED_LIST) highlighted = item;
        assertEquals(Arrays.asList("Aurora Breakfast Podcast", "True Stories"), titles(highlighted.highlightedItems, PageItemType.PODCAST_HIGHLIGHTED));
        int comedy = titles(items, null).indexOf("Comedy");
        assertEquals(PageItemType.TITLE_NO_PADDING, items.get(comedy).type);
        assertEquals(new HashSet<>(Arrays.asList("Aurora Breakfast Podcast", "Mind the Gap")),
                new HashSet<>(Arrays.asList(items.get(comedy + 1).show.title, items.get(comedy + 2).show.title)));
        assertEquals(PageItem.COLUMN_RIGHT, items.get(comedy + 2).column);
    }

    @Test
    public void showPageHasSeasonTabsAndLoadsMoreEpisodesPageByPage() throws Exception {
        ShowItem show = app().showsFeed.getShowItem(11);
        AudiblesFeed feed = new AudiblesFeed();
        feed.setShow(show);
        feed.setUpdateInterval(-1);
        feed.setUrl(APIManager.getAudiblesUrl(show));
        load(feed, feed::startFeed);
        AudiblesPageManager page = new AudiblesPageManager();
        page.updateItems(show, feed, feed.getDefaultSeason());

        assertEquals(Arrays.asList(2, 3), feed.getSeasonNumbers());
        assertEquals(3, feed.getDefaultSeason());
        assertEquals(15, titles(page.getItems(), PageItemType.AUDIBLE).size());
        assertEquals("Load more", page.getItems().get(page.getItems().size() - 1).title);

        while (feed.hasNextPage()) {
            feed.setUrl(APIManager.getAudiblesUrl(show, feed.getNextPage()));
            load(feed, feed::startFeed);
        }
        page.updateItems(show, feed, 1);

        assertEquals(45, feed.getAllAudibles().size());
        assertEquals(Arrays.asList(1, 2, 3), feed.getSeasonNumbers());
        assertEquals(15, titles(page.getItems(), PageItemType.AUDIBLE).size());
        assertTrue(titles(page.getItems(), PageItemType.AUDIBLE).get(0).startsWith("Aurora Breakfast Podcast S1 #15"));
        assertFalse(titles(page.getItems(), PageItemType.LOAD_MORE_BUTTON).size() > 0);
    }

    @Test
    public void moreStationsPutsTheRelatedStationsBeforeAllStations() throws Exception {
        StationListFeed feed = new StationListFeed();
        feed.setUpdateInterval(-1);
        feed.setUrl(APIManager.getAllStationsAndRelatedUrl());
        load(feed, feed::startFeed);
        MoreStationsPageManager page = new MoreStationsPageManager();
        page.updateItems(feed);

        List<String> rows = new ArrayList<>();
        for (PageItem item : page.getItems()) rows.add(item.type == PageItemType.TITLE ? item.title : item.station.stationName);
        assertEquals(Arrays.asList("Something else", "Nova Rock", "All stations", "Aurora 80s", "Aurora Chill", "Aurora FM",
                "Aurora Soul", "Nova Rock"), rows);
    }

    @Test
    public void brandPageOffersTheBrandsShowsAfterItsStations() throws Exception {
        app().brandShowsFeed.setUpdateInterval(-1);
        app().brandShowsFeed.setUrl(APIManager.getBrandShowsUrl("nov"));
        load(app().brandShowsFeed, app().brandShowsFeed::startFeed);
        BrandPageManager page = new BrandPageManager();
        page.updateItems(app().allStationsFeed.getStationsByBrand("nov"), new ArrayList<>(), new ArrayList<>(), "Nova", Color.RED);

        assertEquals(1, app().brandShowsFeed.shows.size());
        assertEquals("Nova Rock Hour", app().brandShowsFeed.shows.get(0).title);
        List<PageItemType> types = new ArrayList<>();
        for (PageItem item : page.getItems()) types.add(item.type);
        assertEquals(types.lastIndexOf(PageItemType.STATION) + 1, types.indexOf(PageItemType.SHOWS));
        assertEquals("Nova", page.getItems().get(types.indexOf(PageItemType.SHOWS)).title);
    }
}
