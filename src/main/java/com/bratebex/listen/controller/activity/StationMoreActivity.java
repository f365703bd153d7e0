/*
 * Shows a per-station "more" overlay for the station named by the "stationId" extra, filling or
 * hiding each row according to that station's data. onCreate resolves the station once, searching
 * the full station feed before the app's own feed, and stores it in the station field that the
 * button handlers read; if neither feed has it, the activity finishes. The playlist, message,
 * schedule, car-mode, sleep and share handlers each send an analytics event, open a browser, mail
 * chooser, screen or share sheet, and then close the overlay. Each close path hides the root view,
 * calls finish and turns off the exit animation.
 */
package com.bratebex.listen.controller.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratebex.listen.R;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.GlideCircleTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.utils.Log;

public class StationMoreActivity extends ListenOverlayActivity {

    /**
     * Set once in onCreate and read by the button handlers; only the share handler checks it for
     * null.
     */
    private StationListItem station;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d("onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_station_more);

        // When the app framework is not ready, setup stops here, leaving the inflated layout
        // unfilled and station null.
        if (app == null || !app.frameworkInitialised)
            return;

        setTitle(listenApp.getLanguageString("access_more_station_page"));

        // Any exception from locking portrait orientation is swallowed, so the rest of setup still
        // runs.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (final Exception e) {
        }

        Intent intent = getIntent();
        String stationId = intent.getStringExtra("stationId");

        // The app-specific feed is tried only when the full feed has no entry for this id.
        station = listenApp.allStationsFeed.getStationListItem(stationId);

        if (station == null)
            station = listenApp.appStationsFeed.getStationListItem(stationId);

        if (station != null) {
            final ImageView imgLogo = (ImageView) this.findViewById(R.id.imgLogo);

            // If the Glide request throws while being set up, the logo is cleared instead, so the
            // overlay still opens.
            try {
                GlideApp.with(thisActivity)
                        .load(station.stationListenBarLogo)
                        .transform(new GlideCircleTransformation())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imgLogo);
            } catch (final Exception e) {
                imgLogo.setImageBitmap(null);
            }

            TextView txtStation = (TextView) findViewById(R.id.txtStation);
            txtStation.setText(station.getName());

            // The playlist row is kept only for a URL starting with "http", which also covers
            // "https"; otherwise the row and its divider are removed together.
            if (station.stationPlaylistUrl != null && station.stationPlaylistUrl.startsWith("http")) {
                TextView txtPlaylist = (TextView) findViewById(R.id.txtPlaylist);
                // #STATION# is replaced by the station name, so a template "#STATION# playlist"
                // for a station named "Radio X" reads "Radio X playlist". The two-argument lookup
                // with "access_suffix_button" supplies the text read by screen readers.
                txtPlaylist.setText(listenApp.getLanguageString("more_playlist").replace("#STATION#", station.getName()));
                txtPlaylist.setContentDescription(listenApp.getLanguageString("more_playlist", "access_suffix_button").replace("#STATION#", station.getName()));
            }
            else {
                findViewById(R.id.lytPlaylist).setVisibility(View.GONE);
                findViewById(R.id.lytPlaylistDivider).setVisibility(View.GONE);
            }

            // The message row needs a non-empty studio email; null and "" both remove the row and
            // its divider.
            if (station.stationStudioEmail == null || station.stationStudioEmail.isEmpty()) {
                findViewById(R.id.lytMessage).setVisibility(View.GONE);
                findViewById(R.id.lytMessageDivider).setVisibility(View.GONE);
            }
            else {
                TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
                txtMessage.setText(listenApp.getLanguageString("more_message").replace("#STATION#", station.getName()));
                txtMessage.setContentDescription(listenApp.getLanguageString("more_message", "access_suffix_button").replace("#STATION#", station.getName()));
            }

            // The schedule row is shown only when hasSchedule equals exactly 1; any other value
            // hides it.
            if (station.hasSchedule == 1) {
                TextView txtSchedule = (TextView) findViewById(R.id.txtSchedule);
                txtSchedule.setText(listenApp.getLanguageString("more_schedule").replace("#STATION#", station.getName()));
                txtSchedule.setContentDescription(listenApp.getLanguageString("more_schedule", "access_suffix_button").replace("#STATION#", station.getName()));
            }
            else {
                findViewById(R.id.lytSchedule).setVisibility(View.GONE);
                findViewById(R.id.lytScheduleDivider).setVisibility(View.GONE);
            }

            TextView txtCarMode = (TextView) findViewById(R.id.txtCarMode);
            txtCarMode.setText(listenApp.getLanguageString("more_car_mode"));

            TextView txtSleepTimer = (TextView) findViewById(R.id.txtSleepTimer);
            txtSleepTimer.setText(listenApp.getLanguageString("more_sleep_timer"));
            txtSleepTimer.setContentDescription(listenApp.getLanguageString("more_sleep_timer", "access_suffix_button"));

            TextView txtShare = (TextView) findViewById(R.id.txtShare);
            txtShare.setText(listenApp.getLanguageString("more_share"));
            txtShare.setContentDescription(listenApp.getLanguageString("more_share", "access_suffix_button"));

            ImageView btnClose = (ImageView) findViewById(R.id.btnClose);
            btnClose.setContentDescription(listenApp.getLanguageString("access_misc_close_button"));
        }
        else
            finish();
    }

    /**
     * Empty override, so calls to updateNowPlaying have no effect on this overlay.
     */
    @Override
    public void updateNowPlaying() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        Log.d("onDestroy()");

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back closes the overlay the same way the close button does, and the key event is still
        // passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            findViewById(R.id.root).setVisibility(View.GONE);
            finish();
            overridePendingTransition(0, 0);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void tint() {
        super.tint();
    }

    public void onCloseButtonListener(final View view) {
        // Hiding the root before finish keeps the overlay from being drawn while it closes.
        // overridePendingTransition(0, 0) after finish removes the exit animation.
        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Opens the playlist URL in BrowserActivity with controls off and a title of the station name
     * plus the localized playlist title. The header colour comes from Color.parseColor on the
     * brand colour string, which throws IllegalArgumentException for a string it cannot parse.
     */
    public void onPlaylistButtonListener(final View view) {
        AnalyticsManager.getInstance().sendEvent("station list", "playlist", null, 0);

        final Intent intent = new Intent(thisActivity, BrowserActivity.class);
        intent.putExtra("url", station.stationPlaylistUrl);
        intent.putExtra("showControls", false);
        intent.putExtra("title", station.getName() + " " + listenApp.getLanguageString("settings_playlist_title"));
        intent.putExtra("headerColor", Color.parseColor(station.stationBrandColour));
        startActivity(intent);

        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
    }

    public void onMessageButtonListener(final View view) {
        AnalyticsManager.getInstance().sendEvent("station list", "message studio", station.stationCode, 0);

        // The mail intent has an empty subject and body. The "message/rfc822" type directs the
        // chooser to apps that handle email.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        emailIntent.setType("message/rfc822");

        String studioEmail = station.stationStudioEmail;

        if (studioEmail == null)
            studioEmail = "studio@broadcaster.example";

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{studioEmail});

        // When no app can take the intent, a localized toast is shown instead; the overlay closes
        // in either case.
        try {
            startActivity(Intent.createChooser(emailIntent, "Send Mail"));
        } catch (final ActivityNotFoundException ex) {
            Toast
                    .makeText(thisActivity, listenApp.getLanguageString("no_email_app_text"), Toast.LENGTH_SHORT)
                    .show();
        }

        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
    }

    public void onScheduleButtonListener(final View view) {
        // notify analytics
        AnalyticsManager.getInstance().sendEvent("station list", "playlist", null, 0);

        // Same browser launch as the playlist handler, but with the schedule URL and a title built
        // from the "more_schedule" template.
        final Intent intent = new Intent(thisActivity, BrowserActivity.class);
        intent.putExtra("url", station.stationScheduleURL);
        intent.putExtra("showControls", false);
        intent.putExtra("title", listenApp.getLanguageString("more_schedule").replace("#STATION#", station.getName()));
        intent.putExtra("headerColor", Color.parseColor(station.stationBrandColour));
        startActivity(intent);

        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
    }

    public void onCarModeButtonListener(final View view) {
        AnalyticsManager.getInstance().sendEvent("drawer", "car mode", null, 0);
        // The overlay is finished before car mode is started; startActivity still launches the new
        // screen from the finishing activity.
        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
        callCarModeActivity();
    }

    private void callCarModeActivity() {
        Intent intent = new Intent(thisActivity, CarModeActivity.class);
        startActivity(intent);
    }

    public void onSleepTimerButtonListener(final View view) {
        AnalyticsManager.getInstance().sendEvent("drawer", "sleep timer", null, 0);
        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
        callSleepActivity();
    }

    private void callSleepActivity() {
        Intent intentSleep = new Intent(this, SleepActivity.class);
        startActivity(intentSleep);
    }

    public void onShareButtonListener(final View view) {
        // Needed here because this handler, unlike the others, checks for a missing station before
        // using it.
        if (station == null)
            return;

        String shareSubject = listenApp.getLanguageString("share_subject");
        // #APP# in the subject template becomes the app name from string resources.
        shareSubject = shareSubject.replace("#APP#", getString(R.string.app_name));

        // notify analytics
        AnalyticsManager.getInstance().sendEvent("drawer", "share", station.stationCode, 0);

        // Used only for the debug log line below.
        String currentStation = station.toString();
        Log.d("SHA currentStation: " + currentStation);

        String shareText;

        // The text template depends on whether the station currently has a show; only the show
        // template gets #SHOW# replaced.
        if (station.hasShow())
            shareText = listenApp.getLanguageString("share_station").replace("#SHOW#", station.getShow());
        else
            shareText = listenApp.getLanguageString("share_station_no_show");

        String twitterHandle = station.getStationTwitter();

        // With a Twitter handle, #HANDLE# is replaced by it. Without one, the whole "@#HANDLE#"
        // including the @ becomes the station name, so "listen to @#HANDLE#" reads "listen to
        // Radio X".
        if (twitterHandle != null)
            shareText = shareText.replace("#HANDLE#", twitterHandle);
        else
            shareText = shareText.replace("@#HANDLE#", station.getName());

        // The smart link fills #SHUTTLE_LINK# in the text and is also passed separately as the
        // share URL.
        shareText = shareText.replace("#SHUTTLE_LINK#", station.getStationSmartLink());
        String shareUrl = station.getStationSmartLink();

        listenApp.share(this, shareSubject, shareText, shareUrl);

        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
    }
}
