package com.bratebex.listen.model.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ModelTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A search as the search screen runs it: the five searches, the tabbed page and the "more results" lists.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPageManagerTest extends ModelTestSupport {

    @Test
    public void searchFindsStationsShowsAndEpisodesAndOffersMoreResults() throws Exception {
        ModelTestSupport.freshStart();
        SearchPageManager search = SearchPageManager.getInstance();
        AtomicInteger answers = new AtomicInteger();
        search.addObserver((o, data) -> answers.incrementAndGet());

        search.search("aurora breakfast");
        ModelTestSupport.until("five answers", () -> answers.get() >= 5);

        List<PageItem> all = search.getAllItems();
        List<String> titles = new ArrayList<>();
        for (PageItem item : all) if (item.type == PageItemType.TITLE) titles.add(item.title);
        assertEquals("[Podcasts, Podcast episodes]", titles.toString());
        assertEquals(1, search.getPodcasts().size());
        assertEquals(45, search.getPodcastsEpisodes().size());
        PageItem more = all.get(all.size() - 2);
        assertEquals(PageItemType.LOAD_MORE_BUTTON, more.type);
        assertEquals(SearchType.PODCASTS, more.searchType);
        assertEquals(1 + 1 + 45 + 1 + 1, search.getPodcastsItems().size());

        answers.set(0);
        search.search("drivetime");
        ModelTestSupport.until("five answers", () -> answers.get() >= 5);
        assertEquals("Drivetime", search.getShows().get(0).show.title);
        assertEquals(10, search.getShowsEpisodes().size());
        assertTrue(search.getStations().isEmpty());
        assertTrue(search.getShowsEpisodes().get(0).onDemand.hqUrl.startsWith("https://stream.listen.example/ondemand/"));
    }
}
