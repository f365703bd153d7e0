/*
 * Shows an overlay menu for the on-demand item held in listenApp.currentOnDemand, with the owning
 * show's logo, title and info, plus buttons for subscribing, car mode, sleep timer, sharing and
 * closing. onCreate reads that item once and looks up its ShowItem through the shows feed, and the
 * button handlers then work from those two fields. Each closing handler hides the root view and
 * finishes with no transition animation; car mode and sleep timer then start their screen. The
 * subscription button toggles the show in SubscriptionsManager when a user is logged in and
 * otherwise opens the login screen.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.GlideCircleTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.utils.Log;

public class OnDemandMoreActivity extends ListenOverlayActivity
{
    /**
     * Set in onCreate from listenApp.currentOnDemand; it stays null when the framework was not
     * initialised, which onShareButtonListener checks before using it.
     */
    private AudibleOnDemandItem audibleOnDemandItem;
    /**
     * The show that owns the item, found by the item's typeId and show type; the logo, title,
     * subscription state and the share fallback name all come from it.
     */
    private ShowItem show;

    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_od_more);

        // All set-up is skipped when the framework is not ready, leaving both fields null and the
        // layout with its default contents.
        if(app != null && app.frameworkInitialised)
        {
            setTitle(listenApp.getLanguageString("access_more_on_demand_page"));

            // Any failure to lock the orientation is ignored, so the rest of the set-up still
            // runs.
            try
            {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            catch(Exception e)
            {

            }

            // The cast expects currentOnDemand to hold an AudibleOnDemandItem; any other type
            // throws ClassCastException here.
            audibleOnDemandItem = (AudibleOnDemandItem)listenApp.currentOnDemand;
            show = listenApp.showsFeed.getShowItem(audibleOnDemandItem.typeId, audibleOnDemandItem.getShowType());

            ImageView imgLogo = findViewById(R.id.imgLogo);
            // Any exception while starting the image load leaves the logo empty instead of ending
            // onCreate.
            try
            {
                GlideApp.with(thisActivity).load(show.getHighlightedImageUrl()).transform(new GlideCircleTransformation()).transition(DrawableTransitionOptions.withCrossFade()).into(imgLogo);
            }
            catch(Exception e)
            {
                imgLogo.setImageBitmap(null);
            }

            ((TextView)findViewById(R.id.txtTitle)).setText(show.title);
            ((TextView)findViewById(R.id.txtInfo)).setText(audibleOnDemandItem.getInfo());

            TextView txtSubscription = findViewById(R.id.txtSubscription);
            ImageView imgSubscription = findViewById(R.id.imgSubscription);
            // Label, spoken description and icon follow the current subscription state;
            // onSubscriptionButtonListener later updates the label and icon when the state is
            // toggled.
            if(SubscriptionsManager.getInstance().hasSubscription(show))
            {
                txtSubscription.setText(listenApp.getLanguageString("more_subscribed"));
                txtSubscription.setContentDescription(listenApp.getLanguageString("more_subscribed", "access_suffix_button"));
                imgSubscription.setImageResource(R.drawable.added_list);
            }
            else
            {
                txtSubscription.setText(listenApp.getLanguageString("more_subscribe"));
                txtSubscription.setContentDescription(listenApp.getLanguageString("more_subscribe", "access_suffix_button"));
                imgSubscription.setImageResource(R.drawable.add_list);
            }

            TextView txtCarMode = findViewById(R.id.txtCarMode);
            txtCarMode.setText(listenApp.getLanguageString("more_car_mode"));
            txtCarMode.setContentDescription(listenApp.getLanguageString("more_car_mode", "access_suffix_button"));

            TextView txtSleepTimer = findViewById(R.id.txtSleepTimer);
            txtSleepTimer.setText(listenApp.getLanguageString("more_sleep_timer"));
            txtSleepTimer.setContentDescription(listenApp.getLanguageString("more_sleep_timer", "access_suffix_button"));

            TextView txtShare = findViewById(R.id.txtShare);
            txtShare.setText(listenApp.getLanguageString("more_share"));
            txtShare.setContentDescription(listenApp.getLanguageString("more_share", "access_suffix_button"));

            ImageView btnClose = findViewById(R.id.btnClose);
            btnClose.setContentDescription(listenApp.getLanguageString("access_misc_close_button"));
        }
    }

    public void onPause()
    {
        super.onPause();
    }

    public void onResume()
    {
        super.onResume();
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onDestroy()
    {
        Log.d("onDestroy()");
        super.onDestroy();
    }


    /**
     * Back hides the overlay and finishes without animation, and the key event is then still
     * passed to the base handler.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The overlay is hidden before finish() so it disappears at once;
            // overridePendingTransition(0, 0) then suppresses the window animation.
            findViewById(R.id.root).setVisibility(View.GONE);

            finish();
            overridePendingTransition(0, 0);
        }

        return super.onKeyDown(keyCode, event);
    }

    protected void tint()
    {
        super.tint();
    }

    public void onCloseButtonListener(View view)
    {
        findViewById(R.id.root).setVisibility(View.GONE);

        finish();
        overridePendingTransition(0, 0);
    }

    public void onSubscriptionButtonListener(View view)
    {
        // Subscribing needs a signed-in user; otherwise the login screen opens with request code
        // 1234 and the button is left as it was.
        if(listenApp.isUserLoggedIn())
        {
            TextView txtSubscription = findViewById(R.id.txtSubscription);
            ImageView imgSubscription = findViewById(R.id.imgSubscription);
            // Toggles from the current state: a subscribed show is removed and the label reverts
            // to subscribe, any other show is added.
            if(SubscriptionsManager.getInstance().hasSubscription(show))
            {
                SubscriptionsManager.getInstance().removeSubscription(show);
                txtSubscription.setText(listenApp.getLanguageString("more_subscribe"));
                imgSubscription.setImageResource(R.drawable.add_list);
            }
            else
            {
                SubscriptionsManager.getInstance().addSubscription(show);
                txtSubscription.setText(listenApp.getLanguageString("more_subscribed"));
                imgSubscription.setImageResource(R.drawable.added_list);
            }
        }
        else
        {
            Intent intent = new Intent(thisActivity, LoginActivity.class);
            intent.putExtra("fromSettings", true);
            startActivityForResult(intent, 1234);
        }
    }

    public void onCarModeButtonListener(View view)
    {
        AnalyticsManager.getInstance().sendEvent("drawer", "car mode", null, 0L);

        // This overlay is closed first, then car mode is started from the finishing activity.
        findViewById(R.id.root).setVisibility(View.GONE);

        finish();
        overridePendingTransition(0, 0);

        Intent intent = new Intent(thisActivity, CarModeActivity.class);
        startActivity(intent);
    }

    public void onSleepTimerButtonListener(View view)
    {
        AnalyticsManager.getInstance().sendEvent("drawer", "sleep timer", null, 0L);

        // Same closing sequence as the other buttons, followed by the sleep timer screen.
        findViewById(R.id.root).setVisibility(View.GONE);

        finish();
        overridePendingTransition(0, 0);

        Intent intent = new Intent(this, SleepActivity.class);
        startActivity(intent);
    }

    /**
     * Picks a language template by item type: podcast_episode and boxset_episode have their own,
     * other items use the listen-again template with #HANDLE# when handle is set, or the no-handle
     * template otherwise. For example, a boxset_episode fills #TITLE# and #BOX_SET#, and #SHOW#
     * and #SHUTTLE_LINK# are then filled for every type.
     */
    public void onShareButtonListener(View view)
    {
        // Returns before any analytics event is sent when onCreate skipped its set-up.
        if(audibleOnDemandItem == null)
            return;

        // The subject takes the app name from string resources in place of #APP#.
        String title = listenApp.getLanguageString("share_subject").replace("#APP#", getString(R.string.app_name));
        String message;

        AnalyticsManager.getInstance().sendEvent("drawer", "share", audibleOnDemandItem.id, 0L);

        if(audibleOnDemandItem.type.equals("podcast_episode"))
            message = listenApp.getLanguageString("share_podcast_episode").replace("#TITLE#", audibleOnDemandItem.getTitle());
        else if(audibleOnDemandItem.type.equals("boxset_episode"))
            message = listenApp.getLanguageString("share_box_set_episode").replace("#TITLE#", audibleOnDemandItem.getTitle()).replace("#BOX_SET#", audibleOnDemandItem.getShow());
        else if(audibleOnDemandItem.handle != null)
            message = listenApp.getLanguageString("share_listen_again_show").replace("#HANDLE#", audibleOnDemandItem.getHandle());
        else
            message = listenApp.getLanguageString("share_listen_again_show_no_handle");

        // #SHOW# takes the item's own show name when present, else the looked-up show's title, and
        // an empty string when that title is null.
        if(audibleOnDemandItem.show != null)
        {
            Log.d("SHA show1: " + ((audibleOnDemandItem.show != null) ? audibleOnDemandItem.show : ""));

            message = message.replace("#SHOW#", (audibleOnDemandItem.show != null) ? audibleOnDemandItem.show : "");
        }
        else
        {
            Log.d("SHA show2: " + ((show.title != null) ? show.title : ""));

            message = message.replace("#SHOW#", (show.title != null) ? show.title : "");
        }

        // The smart link goes both into the message text and into the extra passed to share.
        message = message.replace("#SHUTTLE_LINK#", audibleOnDemandItem.getSmartLink());

        String extra = audibleOnDemandItem.getSmartLink();

        listenApp.share(this, title, message, extra);

        findViewById(R.id.root).setVisibility(View.GONE);

        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Empty override, so now-playing updates change nothing on this overlay.
     */
    @Override
    public void updateNowPlaying()
    {

    }
}
