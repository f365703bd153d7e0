package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.idle;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.rowWithText;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.settingsTab;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.shown;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.startMain;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.started;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.texts;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitFor;
import static com.bratebex.listen.controller.activity.ScreenTestSupport.waitForText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.AppTestSupport;
import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.SettingsFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import localserver.AppBackend;
import localserver.LocalServer;

/**
 * The premium subscription in the settings, and the promo a live video event offers when its
 * stream ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class PremiumAndPromoTest {

    /** Before the app is made, so that its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    /** Sets the account's premium on the server and has the app load it again. */
    private static void premium(AppBackend.Account account, String paymentSource) throws Exception {
        account.premiumState = "active";
        account.paymentSource = paymentSource;
        AppTestSupport.load(app().initFeed.premiumStatusFeed, () -> app().initFeed.startPremiumStatusFeed((o, data) -> { }));
    }

    @Test
    public void aPlayStoreSubscriberManagesTheSubscriptionAndOthersAreSentToSupport() throws Exception {
        MainActivity main = startMain();
        AppBackend.Account account = AppTestSupport.signIn("listener@example.org", "secret12");
        premium(account, "android");
        settingsTab(main);
        idle(300);

        View manage = main.findViewById(R.id.btnPremiumSubscription);
        assertTrue(manage.isShown());
        manage.performClick();
        Intent store = started(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app().globalConfigFeed.getValue("all", "premiumSubscriptionUrl"), store.getDataString());

        premium(account, "ios");
        ((SettingsFragment) shown(main)).updatePremiumButtons();
        TextView other = main.findViewById(R.id.txtPremiumSubscriptionOther);
        assertTrue(other.isShown());
        assertFalse(manage.isShown());
        Spanned text = (Spanned) other.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(other);
        Intent mail = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"premium@listen.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void aLiveStreamWatchedToItsEndOffersTheEventPromoWhoseButtonOpensTheStation() throws Exception {
        MainActivity main = startMain();
        RecyclerView home = main.findViewById(R.id.recItems);
        waitForText(home, "Aurora Live Lounge");
        rowWithText(home, "Aurora Live Lounge").findViewById(R.id.lytButton).performClick();
        VideoEventActivity page = Robolectric.buildActivity(VideoEventActivity.class, started(main)).setup().get();
        idle(200);

        page.findViewById(R.id.lytButton).performClick();
        Intent player = started(page);
        assertEquals(VideoPlayerTestActivity.class.getName(), player.getComponent().getClassName());
        // the player, closed with back or up, answers OK; a live stream then offers the promo
        shadowOf(page).receiveResult(player, Activity.RESULT_OK, null);
        Intent next = started(page);
        assertEquals(VideoPromoActivity.class.getName(), next.getComponent().getClassName());

        VideoPromoActivity promo = Robolectric.buildActivity(VideoPromoActivity.class, next).setup().get();
        assertTrue(texts(promo.findViewById(R.id.root)).containsAll(Arrays.asList(
                "Enjoyed the show?", "Catch the highlights all month.", "Listen to Aurora FM")));
        promo.findViewById(R.id.lytButton).performClick();
        idle(200);
        // the station's link reaches the main screen, which asks for the region of Aurora FM (its default split)
        Intent region = started(main);
        assertEquals(RegionActivity.class.getName(), region.getComponent().getClassName());
        assertEquals("aurora_south", region.getStringExtra("stationId"));
        assertTrue(promo.isFinishing());
    }
}
