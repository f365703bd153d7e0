package com.bratebex.listen.controller.fragment;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.idle;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.listTexts;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.row;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.rowWithText;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.shown;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.signIn;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startAggregator;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.viewWithText;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.SubscriptionsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

/**
 * The my list tab of a signed-in user: followed shows (episode feed, filter, all shows) and the
 * listen later bookmarks (added from the episode preview, sorted, swiped away).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class MyListScreensTest {

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recItems);
    }

    /** Opens a podcast from the podcasts tab and waits for its episodes. */
    private static AudiblesFragment openShow(MainActivity main, String title) throws Exception {
        main.findViewById(R.id.lytMenuShows).performClick();
        waitForText(list(shown(main)), title);
        // rows may hold several shows: the button of the show's own cell
        View cell = viewWithText(rowWithText(list(shown(main)), title), title);
        while (((View) cell.getParent()).findViewById(R.id.lytButton) == null) cell = (View) cell.getParent();
        ((View) cell.getParent()).findViewById(R.id.lytButton).performClick();
        waitFor("the show page", () -> shown(main) instanceof AudiblesFragment && shown(main).getView() != null);
        AudiblesFragment show = (AudiblesFragment) shown(main);
        waitFor("the episodes", () -> list(show).getVisibility() == View.VISIBLE);
        return show;
    }

    /** The page of the my list tab, selected by its tab. */
    public static Fragment myListPage(MainActivity main, int page, Class<? extends Fragment> type) throws Exception {
        main.findViewById(R.id.lytMenuLater).performClick();
        waitFor("my list", () -> shown(main) instanceof MyListFragment);
        // a tab tap moves the pager with a smooth scroll, which needs frames: move it at once
        ((ViewPager2) main.findViewById(R.id.pgrMyList)).setCurrentItem(page, false);
        Fragment[] found = new Fragment[1];
        waitFor("the page", () -> {
            for (Fragment f : shown(main).getChildFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void followedShowsFeedTheirEpisodesByShowFilterAndAll() throws Exception {
        MainActivity main = startAggregator();
        signIn();
        for (String title : new String[]{"Mind the Gap", "True Stories"}) {
            AudiblesFragment show = openShow(main, title);
            list(show).scrollToPosition(0);
            idle(100);
            list(show).findViewById(R.id.btnSubscribe).performClick();
            waitFor("following " + title, () -> SubscriptionsManager.getInstance().countSubscriptions() > 0
                    && SubscriptionsManager.getInstance().hasSubscription(app().showsFeed.getShowItemByName(title)));
        }

        Fragment followed = myListPage(main, 1, SubscriptionsFragment.class);
        RecyclerView feed = list(followed);
        waitForText(feed, "Mind the Gap #3: the perfect cup of tea");
        waitForText(feed, "True Stories S2 #6: the diver");

        View filters = null;
        for (int i = 0; i < feed.getAdapter().getItemCount() && filters == null; i++) {
            View r = row(feed, i);
            if (r != null && r.findViewById(R.id.btnAll) != null) filters = r;
        }
        RecyclerView shows = filters.findViewById(R.id.recItems);
        rowWithText(shows, "True Stories").findViewById(R.id.lytButton).performClick();
        waitFor("the other show's episodes gone", () -> {
            try {
                return !listTexts(feed).contains("True Stories S2 #6: the diver");
            } catch (InterruptedException e) {
                return false;
            }
        });
        assertTrue(listTexts(feed).contains("Mind the Gap #3: the perfect cup of tea"));

        filters.findViewById(R.id.btnAll).performClick();
        waitFor("all followed shows", () -> shown(main) instanceof SubscriptionsAllFragment);
        waitForText(list(shown(main)), "True Stories");
        assertTrue(listTexts(list(shown(main))).contains("Mind the Gap"));

        // the page's view is gone with my list: it hears of subscription changes no more
        main.findViewById(R.id.lytMenuShows).performClick();
        waitFor("my list's pages gone", () -> followed.getView() == null);
        Field listeners = SubscriptionsManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(SubscriptionsManager.getInstance())).contains(followed));
    }

    /** Adds the episode of the row to listen later from its preview. */
    private static void bookmark(AudiblesFragment show, View episodeRow) throws Exception {
        AudibleOnDemandItem episode = (AudibleOnDemandItem) episodeRow.findViewById(R.id.lytButton).getTag();
        episodeRow.findViewById(R.id.lytButton).performClick();
        idle(300);
        DialogFragment preview = (DialogFragment) show.getChildFragmentManager().findFragmentByTag("EpisodePreviewDialog");
        preview.getDialog().findViewById(R.id.btnListenLater).performClick();
        waitFor("the bookmark", () -> BookmarkManager.getInstance().containsBookmarkAudible(episode.id));
        preview.dismiss();
        idle(1500);
    }

    private static List<String> episodeTitles(RecyclerView list) throws InterruptedException {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View r = row(list, i);
            if (r != null && r.findViewById(R.id.imgPlay) != null) titles.add(((TextView) r.findViewById(R.id.txtTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void bookmarksAreAddedFromThePreviewSortedAndSwipedAway() throws Exception {
        MainActivity main = startAggregator();
        signIn();
        AudiblesFragment show = openShow(main, "Mind the Gap");
        String newest = "Mind the Gap #3: the perfect cup of tea";
        String oldest = "Mind the Gap #1: why do cats knock things over";
        bookmark(show, rowWithText(list(show), oldest));
        bookmark(show, rowWithText(list(show), newest));

        RecyclerView bookmarks = list(myListPage(main, 2, BookmarksFragment.class));
        // by date added, as the list came back from the server
        waitFor("both bookmarks listed", () -> {
            try {
                return episodeTitles(bookmarks).equals(java.util.Arrays.asList(oldest, newest));
            } catch (InterruptedException e) {
                return false;
            }
        });

        rowWithText(bookmarks, app().getLanguageString("sort_added")).findViewById(R.id.btnSort).performClick();
        idle(300);
        Fragment page = myListPage(main, 2, BookmarksFragment.class);
        DialogFragment sort = (DialogFragment) page.getChildFragmentManager().findFragmentByTag(app().getLanguageString("sort_title"));
        ((AlertDialog) sort.getDialog()).getListView().performItemClick(null, 1, 1);
        idle(300);
        assertEquals(java.util.Arrays.asList(newest, oldest), episodeTitles(bookmarks));

        ItemTouchHelper helper = (ItemTouchHelper) bookmarks.getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        View first = rowWithText(bookmarks, newest);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(bookmarks.getChildViewHolder(first), ItemTouchHelper.LEFT);
        waitFor("the bookmark gone", () -> BookmarkManager.getInstance().getBookmarkAudibles().size() == 1);
        assertFalse(episodeTitles(bookmarks).contains(newest));
    }
}
