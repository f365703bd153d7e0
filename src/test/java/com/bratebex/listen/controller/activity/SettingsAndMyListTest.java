package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.idle;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.settingsTab;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.shown;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.signIn;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startMain;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.AppTestSupport;
import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.ContinueListeningFragment;
import com.bratebex.listen.controller.fragment.MyListFragment;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.utils.APIManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * The settings tab (switches, log out) and the my list tab (continue listening).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class SettingsAndMyListTest {

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        localserver.LocalServer.start();
    }

    @Test
    public void theAutoplaySwitchIsKept() throws Exception {
        MainActivity main = startMain();
        settingsTab(main);
        CompoundButton autoplay = main.findViewById(R.id.swiAutoplay);
        boolean before = app().isAutoPlay();
        autoplay.performClick();
        idle(100);
        assertEquals(!before, app().isAutoPlay());
        assertEquals(!before, app().settings.getBoolean("autoplay"));
    }

    @Test
    public void loggingOutFromTheSettingsEndsTheSession() throws Exception {
        MainActivity main = startMain();
        signIn();
        settingsTab(main);
        assertTrue(app().isUserLoggedIn());
        main.findViewById(R.id.btnAccountLogout).performClick();
        idle(200);
        DialogFragment dialog = (DialogFragment) shown(main).getChildFragmentManager().findFragmentByTag("LogoutCheckDialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the logout", () -> !app().isUserLoggedIn());
    }

    @Test
    public void anEpisodeInProgressIsListedAndASwipeRemovesIt() throws Exception {
        MainActivity main = startMain();
        signIn();
        AudiblesFeed feed = new AudiblesFeed();
        feed.setUpdateInterval(-1);
        feed.setUrl(APIManager.getAudiblesUrl(app().showsFeed.getShowItem(31)));
        AppTestSupport.load(feed, feed::startFeed);
        ListeningManager listening = ListeningManager.getInstance();
        listening.startSubscriptionsFeed();
        listening.updateAudible(feed.getAudibleById("3109").toAudibleOnDemandItem(), 95500);
        waitFor("the saved progress", () -> listening.getAudibles().size() == 1);

        main.findViewById(R.id.lytMenuLater).performClick();
        waitFor("my list", () -> shown(main) instanceof MyListFragment);
        idle(500);
        ContinueListeningFragment page = null;
        // The pager's pages are made with the main activity, so they are among its fragments.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContinueListeningFragment) page = (ContinueListeningFragment) f;
        }
        RecyclerView list = page.getView().findViewById(R.id.recItems);
        waitFor("the episode in progress", () -> list.getAdapter().getItemCount() > 0);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getItemCount() && position < 0; i++) {
            View row = ScreenTestSupport.row(list, i);
            if (row != null && ScreenTestSupport.texts(row).toString().contains(feed.getAudibleById("3109").title)) position = i;
        }
        assertTrue("the episode is listed", position >= 0);

        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        waitFor("the episode off the list", () -> listening.getAudibles().isEmpty());
        idle(500);
        assertFalse(ScreenTestSupport.listTexts(list).toString().contains(feed.getAudibleById("3109").title));
    }
}
