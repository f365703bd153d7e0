/*
 * Shows the detail page for one video event, passed in as a serialized "videoEventItem" extra:
 * hero image, title, date, an optional description, a horizontal strip of more events and a
 * vertical list of highlights. update() rebuilds the main action button, choosing its label,
 * visibility and click handler from whether the event is past, live or upcoming and whether the
 * user is signed in. update() reposts itself on the shared handler every 10 seconds, starting from
 * onResume, until onPause removes it. Sign-in and playback are started for a result, and a
 * successful return from live playback may lead to a promo screen. A clear-stack broadcast
 * receiver is registered at the end of onCreate and unregistered in onDestroy.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.adapter.VideoEventAdapter;
import com.bratebex.listen.controller.adapter.VideoHighlightAdapter;
import com.bratebex.listen.controller.adapter.VideoOdEventAdapter;
import com.bratebex.listen.model.video.EventsVideo;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.SpeedLinearLayoutManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.view.AimButton;

import java.util.List;

public class VideoEventActivity extends ListenActivity {
    private static final String TAG = VideoEventActivity.class.getSimpleName();

    private Toolbar tlbMain;

    /**
     * Read from the intent in onCreate; update, share, login and the watch listener all
     * dereference it.
     */
    private VideoEventItem videoEventItem = null;

    private RecyclerView recItems;
    private SpeedLinearLayoutManager videoEventsLayoutManager;
    private VideoEventAdapter videoEventAdapter;

    private RecyclerView recHighlightItems;
    private VideoHighlightAdapter videoHighlightAdapter;

    /**
     * Sign-in state as of onCreate. onResume compares it with the current state to notice a
     * sign-in that completed while this screen was in the background.
     */
    private boolean loggedIn = false;
    /**
     * True only when the main event was live at the moment the user tapped watch; highlights set
     * it false. Read when the player returns to decide on the promo.
     */
    private boolean watchingLiveStream = false;

    @Override
    public void onCreate(final Bundle bundle) {
        Log.d(TAG, "onCreate()");
        super.onCreate(bundle);
        setContentView(R.layout.activity_video_event);
        if (app == null || !app.frameworkInitialised)
            return;

        tlbMain = findViewById(R.id.tlbMain);

        // Aggregator apps colour the toolbar with the app colour; other apps use the current
        // station's background colour.
        if (listenApp.isAggregator())
            tlbMain.setBackgroundColor(listenApp.getAppColor());
        else
            tlbMain.setBackgroundColor(listenApp.getCurrentStationBackgroundColor());

        this.setSupportActionBar(tlbMain);
        // Get the ActionBar here to configure the way it behaves.
        final ActionBar ab = this.getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        final Bundle extras = getIntent().getExtras();
        // A null item skips all content setup below, but the login-state and receiver steps after
        // the block still run.
        videoEventItem = (VideoEventItem) extras.getSerializable("videoEventItem");

        if (videoEventItem != null) {
            Log.d(TAG, "videoEventItem: " + videoEventItem.toString());

            TextView txtToolbar = findViewById(R.id.txtToolbar);
            txtToolbar.setText(videoEventItem.getTitle());

            // Glide is bound to the application rather than to this activity, so the load is not
            // tied to this screen's lifecycle.
            GlideApp.with(app)
                    .load(videoEventItem.getImageHeroSmallUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into((ImageView) findViewById(R.id.imgEvent));

            TextView txtEventTitle = findViewById(R.id.txtEventTitle);
            txtEventTitle.setText(videoEventItem.getTitle());

            TextView txtEventDate = findViewById(R.id.txtEventDate);
            txtEventDate.setText(videoEventItem.getLiveStartAtDate());

            String description = videoEventItem.getDescription();
            // A null or empty description hides both the "about" heading and the text view.
            if (description != null && !description.isEmpty()) {
                TextView txtAbout = findViewById(R.id.txtAbout);
                txtAbout.setText(listenApp.getLanguageString("video_about"));

                TextView txtDescription = findViewById(R.id.txtDescription);
                txtDescription.setText(videoEventItem.getDescription());
            }
            else {
                TextView txtAbout = findViewById(R.id.txtAbout);
                txtAbout.setVisibility(View.GONE);

                TextView txtDescription = findViewById(R.id.txtDescription);
                txtDescription.setVisibility(View.GONE);
            }

            recItems = findViewById(R.id.recItems);


            // Related events from VideoManager fill a horizontal strip; with none, the heading and
            // the list are hidden.
            List<VideoEventItem> moreEvents = VideoManager.getInstance().getMoreEvents(videoEventItem);

            if (moreEvents != null && moreEvents.size() > 0) {
                TextView txtMore = findViewById(R.id.txtMore);
                txtMore.setText(listenApp.getLanguageString("video_more_videos"));

                videoEventsLayoutManager = new SpeedLinearLayoutManager(ListenMainApplication.getInstance());
                videoEventsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                recItems.setHasFixedSize(true);
                recItems.setNestedScrollingEnabled(false);
                recItems.setLayoutManager(videoEventsLayoutManager);

                // The adapter's buttons open another instance of this activity for the tapped
                // event.
                videoEventAdapter = new VideoOdEventAdapter(moreEvents);
                videoEventAdapter.setEventButtonListener(onVideoEventButtonListener);

                recItems.setAdapter(videoEventAdapter);
            }
            else {
                TextView txtMore = findViewById(R.id.txtMore);
                txtMore.setVisibility(View.GONE);

                recItems.setVisibility(View.GONE);
            }


            List<EventsVideo> highlights = videoEventItem.getHighlights();

            TextView txtHighlights = findViewById(R.id.txtHighlights);
            recHighlightItems = findViewById(R.id.recHighlightItems);

            // Each highlight row is routed to onVideoHighlightButtonListener, which applies its
            // own per-video login rule.
            if (highlights != null && highlights.size() > 0) {
                txtHighlights.setVisibility(View.VISIBLE);
                txtHighlights.setText(listenApp.getLanguageString("video_highlights"));

                recHighlightItems.setVisibility(View.VISIBLE);
                LinearLayoutManager layoutManager = new LinearLayoutManager(ListenMainApplication.getInstance());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recHighlightItems.setHasFixedSize(true);
                recHighlightItems.setNestedScrollingEnabled(false);
                recHighlightItems.setLayoutManager(layoutManager);

                videoHighlightAdapter = new VideoHighlightAdapter(highlights);
                videoHighlightAdapter.setVideoButtonListener(onVideoHighlightButtonListener);

                recHighlightItems.setAdapter(videoHighlightAdapter);

            }
            else {
                txtHighlights.setVisibility(View.GONE);

                recHighlightItems.setVisibility(View.GONE);
            }

            // First fill of the action area. onResume will call update again through startTimer.
            update();
        }

        loggedIn = listenApp.isUserLoggedIn();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
        registerReceiver(clearActivityStackReceiver, filter);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();

        // Stops the 10-second refresh while the screen is not in the foreground.
        stopTimer();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        startTimer();

        // Only records a sign-in that happened while away; nothing is started here.
        if (!loggedIn && listenApp.isUserLoggedIn()) {
            loggedIn = true;
            Log.d(TAG, "Should we start the video now?");
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, as when onCreate returned early, so the failure is logged and destruction
        // continues.
        try {
            unregisterReceiver(clearActivityStackReceiver);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
        super.onActivityResult(requestCode, resultCode, data);

        // 1234 is the request code login() uses, and 1242 is the one both playback launches use.
        // Only a RESULT_OK return from playback with watchingLiveStream set leads to showPromo.
        switch (requestCode) {
            case 1234:
                Log.d(TAG, "LOGIN_ACTIVITY_ID");

                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "RESULT_OK");
                } else {
                    Log.e(TAG, "RESULT_CANCEL");
                }
                break;
            case 1242:
                Log.d(TAG, "VIDEO_ACTIVITY_ID");

                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "RESULT_OK");

                    Log.d(TAG, "watchingLiveStream: " + watchingLiveStream);
                    if (watchingLiveStream)
                        showPromo();
                }
                else
                    Log.e(TAG, "RESULT_CANCEL");
                break;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Attached by update() to the action button, and for live events to the play image, whenever
     * sign-in is needed.
     */
    private View.OnClickListener onSignInListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            Log.d(TAG, "onSignInListener()");
            login();
        }
    };

    /**
     * Handed to the more-events adapter. Each tapped view's tag must hold a VideoEventItem, which
     * opens as a new page stacked on top of this one.
     */
    public View.OnClickListener onVideoEventButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            Log.d(TAG, "onVideoEventButtonListener()");

            Intent intent = new Intent(thisActivity, VideoEventActivity.class);
            intent.putExtra("videoEventItem", (VideoEventItem)v.getTag());
            startActivity(intent);
        }
    };

    /**
     * Records whether the event is live at the moment of the tap, so the result handler knows
     * whether to offer the promo after playback.
     */
    private View.OnClickListener onWatchNowListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            Log.d(TAG, "onWatchNowListener()");
            watchingLiveStream = videoEventItem.isLive();

            Intent intent = new Intent(thisActivity, VideoPlayerTestActivity.class);
            intent.putExtra("videoEventItem", videoEventItem);
            startActivityForResult(intent, 1242);
        }
    };

    /**
     * The tapped view's tag holds an EventsVideo. A signed-out user is sent to login only when
     * that highlight requires it; otherwise it plays with watchingLiveStream cleared, so no promo
     * follows.
     */
    public View.OnClickListener onVideoHighlightButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            Log.d(TAG, "onVideoHighlightButtonListener()");

            EventsVideo eventsVideo = (EventsVideo)v.getTag();
            if (!listenApp.isUserLoggedIn() && eventsVideo.isLoginRequired())
                login();
            else {
                watchingLiveStream = false;

                Intent intent = new Intent(thisActivity, VideoPlayerTestActivity.class);
                intent.putExtra("videoHighlightItem", eventsVideo);
                startActivityForResult(intent, 1242);
            }
        }
    };

    public void onShareButtonListener(final View view) {
        Log.d(TAG, "onShareButtonListener()");

        int appIdNo = listenApp.getAppIdNo();
        int stationIdNo = listenApp.getStationIdNo();
        // The link is built from the app and station id numbers. update() shows the share button
        // only when this link is non-null, and String.replace needs a non-null replacement.
        String shuttlelink = videoEventItem.getShuttleLinkUrl(appIdNo, stationIdNo);

        final String videoEventShare = listenApp.getLanguageString("video_event_share")
                .replace("#EVENT_TITLE#", videoEventItem.getTitle())
                .replace("#BRAND_NAME#", listenApp.getBrandName())
                .replace("#SHUTTLE_LINK#", shuttlelink);

        Log.d(TAG, "videoEventShare: " + videoEventShare);

        listenApp.share(this, videoEventItem.getTitle(), videoEventShare, shuttlelink);
    }

    /**
     * Each run calls update(), which posts this runnable again, so the refresh repeats every 10
     * seconds until stopTimer removes it.
     */
    private Runnable progressTimer = new Runnable() {

        @Override
        public void run() {
            update();
        }
    };

    public void startTimer() {
        Log.d(TAG, "startTimer()");

        // The runnable may be queued more than once between this post and the one inside update().
        // removeCallbacks in stopTimer clears every pending post of it.
        handler.postDelayed(progressTimer, 10000L);

        update();
    }

    public void stopTimer() {
        Log.d(TAG, "stopTimer()");

        handler.removeCallbacks(progressTimer);
    }

    /**
     * Runs again on every tick, so the button's label, visibility and listeners follow whatever
     * isPost() and isLive() report at that moment.
     */
    private void update() {
        final TextView txtEventDate = findViewById(R.id.txtEventDate);
        final LinearLayout lytEventLive = findViewById(R.id.lytEventStreamStatus);
        final TextView txtEventLive = findViewById(R.id.txtEventStreamStatus);

        final TextView txtButton = findViewById(R.id.txtButton);
        final ImageView imgButtonPlay = findViewById(R.id.imgButtonPlay);
        final ImageView imgPlayEvent = findViewById(R.id.imgPlayEvent);
        final LinearLayout lytLive = findViewById(R.id.lytLive);

        final CardView carButton = findViewById(R.id.carButton);
        final FrameLayout lytButton = findViewById(R.id.lytButton);

        final AimButton btnShare = findViewById(R.id.btnShare);

        VideoManager.getInstance().updateHeading((FrameLayout) findViewById(R.id.lytHeading), videoEventItem);

        VideoManager.getInstance().updateLiveStreamStatus(lytEventLive, txtEventLive, videoEventItem);

        int appIdNo = listenApp.getAppIdNo();
        int stationIdNo = listenApp.getStationIdNo();
        String shuttlelink = videoEventItem.getShuttleLinkUrl(appIdNo, stationIdNo);
        // A null link hides the share button; any link shows it.
        int shareVisibility = shuttlelink != null ? View.VISIBLE : View.GONE;

        btnShare.setVisibility(shareVisibility);

        // The item is stored on the button's view tag for the click handlers.
        lytButton.setTag(videoEventItem);


        carButton.setCardBackgroundColor(videoEventItem.getHighlightColor());

        // isPost() is checked first, so an item reporting both past and live is treated as past. A
        // past event offers on-demand viewing, or a sign-in prompt when login is required and the
        // user is signed out.
        if (videoEventItem.isPost()) {
            txtEventDate.setVisibility(View.GONE);
            lytLive.setVisibility(View.GONE);
            carButton.setVisibility(View.VISIBLE);

            imgPlayEvent.setVisibility(View.GONE);

            // User is not logged in and is required to login
            if (videoEventItem.isLoginRequired && !listenApp.isUserLoggedIn()) {
                txtButton.setText(listenApp.getLanguageString("video_sign_in_before"));
                lytButton.setOnClickListener(onSignInListener);
            }
            else {
                txtButton.setText(listenApp.getLanguageString("video_watch_on_demand"));
                lytButton.setOnClickListener(onWatchNowListener);
            }
        }
        else if (videoEventItem.isLive()) {
            carButton.setVisibility(View.VISIBLE);


            lytLive.setVisibility(View.VISIBLE);
            txtEventDate.setVisibility(View.GONE);

            imgButtonPlay.setVisibility(View.VISIBLE);
            imgPlayEvent.setVisibility(View.VISIBLE);

            // User is not logged in and is required to login
            if (videoEventItem.isLoginRequired && !listenApp.isUserLoggedIn()) {
                txtButton.setText(listenApp.getLanguageString("video_sign_in_during"));
                lytButton.setOnClickListener(onSignInListener);
                imgPlayEvent.setOnClickListener(onSignInListener);
            }
            else {
                txtButton.setText(listenApp.getLanguageString("video_watch_live"));
                lytButton.setOnClickListener(onWatchNowListener);
                imgPlayEvent.setOnClickListener(onWatchNowListener);
            }
        }
        else {
            // An upcoming event has no play image. Signed-in users have nothing to press, so the
            // button is hidden; signed-out users get a sign-in prompt whether or not the event
            // requires login.
            imgPlayEvent.setVisibility(View.GONE);

            if (listenApp.isUserLoggedIn())
                carButton.setVisibility(View.GONE);
            else {
                carButton.setVisibility(View.VISIBLE);
                imgButtonPlay.setVisibility(View.GONE);
                txtButton.setText(listenApp.getLanguageString("video_sign_in_before"));
                lytButton.setOnClickListener(onSignInListener);
            }

            lytLive.setVisibility(View.GONE);
            txtEventDate.setVisibility(View.VISIBLE);
        }

        // Queues the next refresh 10 seconds ahead, which keeps the cycle going from every call to
        // update().
        if (handler != null)
            handler.postDelayed(progressTimer, 10000L);
    }

    private void login() {
        Log.d(TAG, "login()");

        // Sends an analytics event carrying the event title, then opens LoginActivity in its event
        // flow; the result returns under code 1234.
        AnalyticsManager.getInstance().sendEvent("event", "view_event_login_screen", videoEventItem.title, 1);

        Intent intent = new Intent(thisActivity, LoginActivity.class);
        intent.putExtra("fromSettings", true);
        intent.putExtra("showEventFlow", true);
        startActivityForResult(intent, 1234);
    }

    private void showPromo() {
        // The promo screen opens only when the event has its live popup enabled.
        if (videoEventItem.isLivePopupEnabled) {
            Intent intent = new Intent(thisActivity, VideoPromoActivity.class);
            intent.putExtra("videoEventItem", videoEventItem);
            startActivity(intent);
        }
    }
}
