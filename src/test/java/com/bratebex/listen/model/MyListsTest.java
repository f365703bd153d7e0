package com.bratebex.listen.model;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.model.ModelTestSupport.load;
import static com.bratebex.listen.model.ModelTestSupport.signIn;
import static com.bratebex.listen.model.ModelTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratebex.listen.utils.APIManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Followed shows, bookmarks and listening progress, kept by the subscriptions service for the signed-in
 * listener and shown on the subscriptions, my list and home pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest extends ModelTestSupport {

    @Before
    public void setUp() throws Exception {
        ModelTestSupport.freshStart();
        signIn("listener@example.org");
    }

    /** What the service holds for the listener now, read with a feed of its own. */
    private static List<Subscription> onServer(String type) throws InterruptedException {
        SubscriptionsFeed feed = new SubscriptionsFeed();
        feed.setUpdateInterval(-1);
        feed.setUrl(APIManager.getSubscriptionsUrl(type));
        load(feed, feed::startFeed);
        return feed.getSubscriptions();
    }

    private static AudibleOnDemandItem episode(int showId, String id) throws InterruptedException {
        AudiblesFeed feed = new AudiblesFeed();
        feed.setUpdateInterval(-1);
        feed.setUrl(APIManager.getAudiblesUrl(app().showsFeed.getShowItem(showId)));
        load(feed, feed::startFeed);
        return feed.getAudibleById(id).toAudibleOnDemandItem();
    }

    @Test
    public void followedShowsGiveTheEpisodeFeedWhichCanBeFilteredByShow() throws Exception {
        SubscriptionsManager subscriptions = SubscriptionsManager.getInstance();
        subscriptions.startSubscriptionsFeed();
        subscriptions.addSubscription(app().showsFeed.getShowItem(12));
        subscriptions.addSubscription(app().showsFeed.getShowItem(32));
        until("both shows' episodes", () -> subscriptions.getAudibles().size() == 18 && subscriptions.countSubscriptions() == 2);
        assertEquals(2, onServer("subscribe").size());

        SubscriptionsPageManager page = new SubscriptionsPageManager();
        page.updateItems();
        assertEquals(2, page.getItems().get(0).noOfSubsciptions);
        Set<String> shows = new HashSet<>();
        for (PageItem item : page.getItems()) if (item.audible != null) shows.add(item.audible.show);
        assertEquals(new HashSet<>(Arrays.asList("The Chill Sessions", "Drivetime")), shows);

        subscriptions.addSubscriptionFilter(app().showsFeed.getShowItem(32));
        subscriptions.startAudiblesFeed();
        until("the filtered episodes", () -> subscriptions.getAudibles().size() == 8);

        subscriptions.removeSubscription(app().showsFeed.getShowItem(12));
        until("the unfollow", () -> subscriptions.countSubscriptions() == 1 && !subscriptions.hasSubscription(app().showsFeed.getShowItem(12)));
        until("the server's list", () -> {
            try {
                return onServer("subscribe").size() == 1;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void bookmarksAreKeptSortedAndDeleted() throws Exception {
        BookmarkManager bookmarks = BookmarkManager.getInstance();
        bookmarks.startSubscriptionsFeed();
        AudibleOnDemandItem older = episode(12, "1202");
        AudibleOnDemandItem newer = episode(32, "3210");
        bookmarks.addBookmarkAudible(newer);
        bookmarks.addBookmarkAudible(older);
        until("both bookmarks from the server", () -> bookmarks.getBookmarkAudibles().size() == 2);

        MyListPageManager page = new MyListPageManager();
        page.setCurrentSort(Sort.PUBLISHED);
        List<PageItem> items = page.getItems(bookmarks.getBookmarkAudibles(), true);
        assertEquals(PageItemType.SORT, items.get(0).type);
        List<String> ids = new ArrayList<>();
        for (PageItem item : items.subList(1, items.size())) ids.add(item.onDemand.id);
        assertEquals("[3210, 1202]", ids.toString());

        bookmarks.deleteBookmarkAudible("3210");
        assertFalse(bookmarks.containsBookmarkAudible("3210"));
        until("the server's list", () -> {
            try {
                return onServer("bookmark").size() == 1;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1202, onServer("bookmark").get(0).getEntityId());
    }

    @Test
    public void progressIsSavedForContinueListeningOnTheHomePage() throws Exception {
        ListeningManager listening = ListeningManager.getInstance();
        listening.startSubscriptionsFeed();
        AudibleOnDemandItem episode = episode(31, "3109");
        listening.updateAudible(episode, 95500);
        until("the saved progress", () -> listening.getAudibles().size() == 1);

        assertEquals(95000, listening.getProgressMs("3109"));
        assertEquals("95", onServer("listened_until").get(0).value);
        HomePageManager home = new HomePageManager();
        home.updateItems(app().getFeaturedStations(), new ArrayList<>(), new ArrayList<>());
        boolean continueListening = false;
        for (PageItem item : home.getItems()) continueListening |= item.type == PageItemType.CONTINUE_LISTENING;
        assertTrue(continueListening);
    }
}
