/*
 * Base activity that keeps a play/stop button, a buffering indicator and a volume seek bar in step
 * with the application's streaming player, and reports page views and volume changes to analytics.
 * Between onResume and onPause it observes the player monitor, playout and EPG feeds and the cast
 * controller, turning their notifications into main-thread UI updates or overridable hooks. Volume
 * set by seek bar or hardware keys goes to the music stream and into the settings. It also
 * installs a downloaded APK only after a signer check, shows tagged message dialogs whose tags
 * select the click handling, and can supply screenshots for shake-triggered debug reports.
 */
package com.renvolia.framework.controller.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.renvolia.framework.R;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.fragment.MessageDialogFragment;
import com.renvolia.framework.model.EPGItem;
import com.renvolia.framework.model.PlayoutItem;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.APKDownloadManager;
import com.renvolia.framework.utils.AimDebugReportManager;
import com.renvolia.framework.utils.AimShakeDetector;
import com.renvolia.framework.utils.DebugReportUtils;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as an Observer of several shared objects; update() tells the sources apart by
 * identity, so each source must be a distinct instance held by the application or this activity.
 */
public abstract class FrameworkActivity extends AppCompatActivity implements Observer, MessageDialogFragment.MessageDialogListener, AimDebugReportManager.AimDebugReportListener {

    /**
     * Identifiers for dialogs; the message dialogs below are told apart by their fragment tags
     * instead.
     */
    protected static final int DIALOG_NETWORK_ERROR_ID = 0;
    protected static final int DIALOG_EXIT_ID = 1;

    /**
     * Request code passed when opening the wireless settings screen from the network error dialog.
     */
    protected static final int NETWORK_SETTINGS_ACTIVITY_RESULT_CODE = 1234;
    protected static final int ADVERT_ACTIVITY_REQUEST_CODE = 1235;
    protected static final int ADVERT_BROWSER_ACTIVITY_REQUEST_CODE = 1236;

    /**
     * Shared by all instances; starts at 1 so the first generated view id is 1 and zero is never
     * handed out.
     */
    private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * Set at the end of onDestroy; update() and its queued UI runnables check it so late
     * notifications do not touch released views.
     */
    public boolean destroyed = false;
    protected MainApplication app;
    protected FrameworkActivity thisActivity = null;
    /**
     * Main-thread handler created with the activity; onDestroy sets it to null, so it is only
     * usable while the activity is alive.
     */
    protected Handler handler = new Handler();
    /**
     * Filled from the music stream in onCreate when an audio manager exists; stays 0 otherwise,
     * which is also the seek bar maximum then.
     */
    protected int maxVolume = 0;
    protected int currentVolume;
    protected ImageButton btnPlayerPlayStop = null;
    /**
     * Drawable ids used for each player state; subclasses can assign other drawables before the
     * display is next updated.
     */
    protected int playButtonResourceId = R.drawable.play_button;
    protected int stopButtonResourceId = R.drawable.stop_button;
    protected int blankButtonResourceId = R.drawable.blank_button;
    protected int pauseButtonResourceId = R.drawable.pause_button;
    protected View prgBuffering = null;
    protected int currentStationIdx = 0;
    protected String selectedTrackName = null;
    protected String selectedTrackArtist = null;
    protected PlayoutItem nowPlayingItem = null;
    /**
     * When true, onKeyBack does nothing on the last activity in history, leaving the exit choice
     * to the subclass.
     */
    protected boolean showExitDialog = false;
    /**
     * Static, so it is shared by every screen: onKeyBack sets it just before finishing, and the
     * next created activity resets it to false.
     */
    protected static boolean back = false;
    protected boolean showActionBar = false;
    private boolean shakeDetectorEnabled = false;
    /**
     * Name reported to page appear and disappear analytics; onCreate sets it to the simple class
     * name, so setPageName has effect only when called after onCreate.
     */
    private String pageName = null;
    /**
     * Volume seek bar listener: live changes go straight to the music stream, and the analytics
     * event and saved setting are written only once the user lifts the finger.
     */
    private SeekBar.OnSeekBarChangeListener seekBarOnChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekbar) {
            // The saved value still holds the volume from before this drag, so comparing it with
            // currentVolume gives the direction; equal values send no event but are still saved.
            int oldVolume = app.settings.getInt("volume");
            if (app.analytics != null && app.analytics.getStandardEventsEnabled()) {
                if (oldVolume < currentVolume) {
                    // Volume is reported as a fraction of the maximum, e.g. 6 of 15 steps gives
                    // 0.4.
                    app.analytics.sendVolumeUp((float) currentVolume / maxVolume);
                } else if (oldVolume > currentVolume) {
                    app.analytics.sendVolumeDown((float) currentVolume / maxVolume);
                }
            }
            app.settings.set("volume", currentVolume);
            // Saved synchronously here, unlike the hardware key path, which uses saveAsync.
            app.settings.save();
        }

        public void onStartTrackingTouch(SeekBar seekbar) {
        }

        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            // Ignoring programmatic changes keeps setProgress calls in updateDisplay and onKeyUp
            // from writing the stream volume back.
            if (fromUser) {
                currentVolume = progress;
                // Flags 0 means no system volume panel or sound is shown while dragging.
                app.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            }
        }
    };
    /**
     * Set in analyticsPageViewStart and cleared in analyticsPageViewEnd so one visit yields one
     * duration event.
     */
    protected Date startTime = null;
    private SeekBar skVolume = null;
    /**
     * Handed to the application for lifecycle tracking in onCreate and removed in onDestroy.
     */
    private WeakReference<AppCompatActivity> activityWR;
    private ProgressDialog dlDialog;
    private APKDownloadManager apkDownloadManager;


    public void setVolume(int volume) {
        app.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public int getMaxVolume() {
        return app.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getCurrentVolume() {
        return app.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Generate a value suitable for use in {@link View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // Lock-free loop: read the counter, compute the next value, and only return if no other
        // thread changed the counter in between; otherwise retry with the fresh value.
        while (true) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // Example: when the counter holds 0x00FFFFFF, that value is returned and the counter
            // is set to 1 for the next call.
            if (newValue > 0x00FFFFFF) {
                // Roll over to 1, not 0.
                newValue = 1;
            }
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback so the
     * drawable no longer refers back to its view, then empties each group.
     */
    private void unbindDrawables(View view) {
        if (view == null) return;
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (UnsupportedOperationException uoex) {
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!showActionBar) {
            int sdkVersion = Build.VERSION.SDK_INT;
        }
        // The cast assumes the application class is MainApplication; every later method reads
        // shared player, settings and analytics state through app.
        app = (MainApplication) getApplication();
        thisActivity = this;
        activityWR = new WeakReference<AppCompatActivity>(this);
        // Lets the application track which activities are alive.
        app.registerLifeCycleManagement(activityWR);
        // Makes the hardware volume keys adjust the music stream on this screen, which onKeyUp
        // then reads back.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (app.audioManager != null) {
            maxVolume = app.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = app.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // Reset on each new screen so only an activity created right after a back navigation could
        // see it set.
        back = false;
        pageName = getClass().getSimpleName();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so the layout views looked up by id in updateDisplay
        // already exist.
        updateDisplay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resyncs the button with the player, since state changes that happened while paused were
        // not observed; PAUSED leaves the button as it was.
        StreamingApplication.PlayerState playerState;
        playerState = app.getPlayerState();
        if (prgBuffering != null && btnPlayerPlayStop != null) {
            if (playerState == StreamingApplication.PlayerState.STOPPED || playerState == StreamingApplication.PlayerState.IDLE) {
                btnPlayerPlayStop.setImageResource(playButtonResourceId);
                prgBuffering.setVisibility(View.INVISIBLE);
            } else if (playerState == StreamingApplication.PlayerState.BUFFERING) {
                btnPlayerPlayStop.setImageResource(blankButtonResourceId);
                prgBuffering.setVisibility(View.VISIBLE);
            } else if (playerState == StreamingApplication.PlayerState.PLAYING) {
                btnPlayerPlayStop.setImageResource(stopButtonResourceId);
                prgBuffering.setVisibility(View.INVISIBLE);
            }
        }
        if (app.monitor != null) {
            // Subscriptions added here are removed in onPause, so notifications arrive only while
            // the activity is in the foreground and the sources do not keep it reachable
            // afterwards.
            app.monitor.addObserver(this);
        }
        if (app.playoutFeed != null) {
            app.playoutFeed.addObserver(this);
        }
        if (app.epgFeed != null) {
            app.epgFeed.addObserver(this);
        }
        AimChromecast.getInstance().addObserver(this);
        activityWR = new WeakReference<>(this);

        // Analytics
        if (app.analytics != null && app.analytics.aimAnalytics != null) {
            app.analytics.aimAnalytics.pageDidAppear(pageName);
        }

        if (shakeDetectorEnabled) {
            // The detector is started and observed only while visible; onPause stops it, and
            // onDestroy removes this observer.
            AimShakeDetector.getInstance(getApplicationContext()).register();
            AimShakeDetector.getInstance(getApplicationContext()).addObserver(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the subscriptions made in onResume, each with the same null check.
        if (app.monitor != null) {
            app.monitor.deleteObserver(this);
        }

        if (app.playoutFeed != null) {
            app.playoutFeed.deleteObserver(this);
        }

        if (app.epgFeed != null) {
            app.epgFeed.deleteObserver(this);
        }

        AimChromecast.getInstance().deleteObserver(this);

        // Analytics
        if (app.analytics != null && app.analytics.aimAnalytics != null) {
            app.analytics.aimAnalytics.pageWillDisappear(pageName);
        }

        if (shakeDetectorEnabled) {
            AimShakeDetector.getInstance(getApplicationContext()).unRegister();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order matters: listeners are removed and views unbound before app and the view
        // fields are cleared, because those steps still use them.
        super.onDestroy();

        if (shakeDetectorEnabled) {
            AimShakeDetector.getInstance(getApplicationContext()).deleteObserver(this);
            AimDebugReportManager.getInstance(getApplicationContext()).removeListener(this);
        }
        // Only the tree under the view with id lytRoot is unbound; unbindDrawables does nothing
        // when the layout has no such view.
        unbindDrawables(findViewById(R.id.lytRoot));
        app.unRegisterLifeCycleManagement(activityWR);
        // Clearing app is why later callbacks such as update(), onKeyUp and analyticsPageViewEnd
        // check app for null.
        app = null;
        thisActivity = null;
        skVolume = null;
        btnPlayerPlayStop = null;
        prgBuffering = null;
        selectedTrackName = null;
        selectedTrackArtist = null;
        nowPlayingItem = null;
        seekBarOnChangeListener = null;
        handler = null;
        destroyed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started on every onStart and ended on every onStop, so each visible period is timed
        // separately.
        analyticsPageViewStart();
        // Also refreshes here because the player may have changed state while the activity was
        // stopped.
        updateDisplay();
    }


    /**
     * Records the start time even when standard events are off, and sends a page view named
     * package plus simple class name.
     */
    protected void analyticsPageViewStart() {
        startTime = new Date();
        if (app.analytics != null && app.analytics.getStandardEventsEnabled()) {
            String act = this.getPackageName() + "." + this.getClass().getSimpleName();
            app.analytics.sendAnalyticsPageView(act, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        analyticsPageViewEnd();
    }


    protected void analyticsPageViewEnd() {
        // Guards against app already being cleared when this runs late in the lifecycle.
        if (app != null) {
            if (app.analytics != null && app.analytics.getStandardEventsEnabled()) {
                if (startTime != null) {
                    // Milliseconds divided with integer division, e.g. 12,345 ms gives 12 seconds.
                    long viewDuration = (new Date().getTime() - startTime.getTime());
                    app.analytics.sendAnalyticsEvent("page", "page view duration", getClass().getSimpleName(), viewDuration / 1000);
                    startTime = null;
                }
                app.analytics.sendAnalyticsStopActivity(this);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Back handling: when history holds a previous screen this one finishes and records itself; on
     * the last screen it finishes if audio is still playing so playback continues, and exits the
     * whole application otherwise.
     */
    public void onKeyBack() {
        if (app.activityHistory.hasPreviousActivity()) {
            back = true;
            // Recorded before finish so the history object knows which screen was left.
            app.activityHistory.setPreviousActivity(thisActivity);
            finish();
        } else {
            if (!showExitDialog) {
                if (app.isPlaying()) {
                    finish();
                } else {
                    app.exit();
                }
            }
        }
    }

    /**
     * Looks up the player views and volume seek bar by id and syncs them with the current player
     * state and volume; screens without these ids are left untouched.
     */
    protected void updateDisplay() {
        try {
            btnPlayerPlayStop = (ImageButton) findViewById(R.id.btnPlayerPlayStop);
            prgBuffering = (View) findViewById(R.id.prgBuffering);
            StreamingApplication.PlayerState playerState;
            playerState = app.getPlayerState();

            if (prgBuffering != null && btnPlayerPlayStop != null) {
                // Unlike onResume and update(), IDLE and PAUSED are not handled here, so the
                // button keeps its previous image in those states.
                if (playerState == StreamingApplication.PlayerState.STOPPED) {
                    btnPlayerPlayStop.setImageResource(playButtonResourceId);
                    prgBuffering.setVisibility(View.GONE);
                } else if (playerState == StreamingApplication.PlayerState.BUFFERING) {
                    btnPlayerPlayStop.setImageResource(blankButtonResourceId);
                    prgBuffering.setVisibility(View.VISIBLE);
                } else if (playerState == StreamingApplication.PlayerState.PLAYING) {
                    btnPlayerPlayStop.setImageResource(stopButtonResourceId);
                    prgBuffering.setVisibility(View.GONE);
                }
            }

            skVolume = (SeekBar) findViewById(R.id.skVolume);
            if (skVolume != null) {
                // The listener is set before setProgress, but its fromUser check keeps this
                // setProgress from changing the stream volume.
                skVolume.setOnSeekBarChangeListener(seekBarOnChangeListener);
                skVolume.setMax(maxVolume);
                skVolume.setProgress(currentVolume);
                // The accessibility description carries the numeric level, e.g. the volume label
                // followed by " 7".
                skVolume.setContentDescription(getString(R.string.talkback_volume_control) + " " + currentVolume);
            }

        } catch (NoSuchFieldError nsfe) {
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning true with no items added allows a menu that subclasses populate.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the exit item is handled; false lets other handlers process remaining items.
        if (item.getItemId() == R.id.option_exit) {
            app.exit();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key has already changed the music stream volume, so the new level is read back
        // rather than computed.
        if (app != null && app.audioManager != null) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (app != null) {
                    currentVolume = app.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    app.settings.set("volume", currentVolume);
                    // Saved off the calling thread, unlike the seek bar path.
                    app.settings.saveAsync();
                    if (skVolume != null) {
                        skVolume.setProgress(currentVolume);
                        skVolume.setContentDescription(getString(R.string.talkback_volume_control) + " " + currentVolume);
                    }
                    if (app.analytics != null && app.analytics.getStandardEventsEnabled()) {
                        // Direction comes from which key was released, not from comparing levels,
                        // so a key press at the limit still sends an event.
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                            app.analytics.sendVolumeUp((float) currentVolume / maxVolume);
                        } else {
                            app.analytics.sendVolumeDown((float) currentVolume / maxVolume);
                        }
                    }
                }
            }
        }
        // Always passes the event on so default key handling still runs.
        return super.onKeyUp(keyCode, event);
    }

    public void onPlayStopButtonListener(View view) {
        // Starts only when nothing is playing locally, on a cast device, or as a pre-roll; any of
        // those playing makes the same tap stop playback.
        if (!app.isPlaying() && !AimChromecast.getInstance().isLivePlaying() && !app.isPreRollPlaying()) {
            startStreaming();
        } else {
            stopStreaming();
        }
    }

    public void startStreaming() {
        // Shows the buffering look at once; the monitor's later state notification replaces it
        // with the real state.
        if (btnPlayerPlayStop != null && prgBuffering != null) {
            // Run on UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    btnPlayerPlayStop.setImageResource(blankButtonResourceId);
                    prgBuffering.setVisibility(View.VISIBLE);
                }
            });
        }
        if (app != null) {
            app.startStreaming();
        }
    }

    public void stopStreaming() {
        // Resets the button to play right away, before the player confirms the stop.
        if (btnPlayerPlayStop != null && prgBuffering != null) {
            // Run on UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    btnPlayerPlayStop.setImageResource(playButtonResourceId);
                    prgBuffering.setVisibility(View.GONE);
                }
            });
        }
        if (app != null) {
            app.stopStreaming();
        }
    }

    // Observer
    public void update(Observable obj, final Object data) {
        // Notifications after the activity is finishing or destroyed are dropped.
        if (app != null && !isFinishing() && !destroyed) {
            if (obj == app.playoutFeed || obj == app.epgFeed) {
                // Feed notifications use exact class checks: a false Boolean means no feed data
                // and hides the feed, while items are passed to the overridable display hooks.
                if (data != null && data.getClass() == Boolean.class) {
                    boolean have = Boolean.valueOf((Boolean) data);
                    if (!have) {
                        hidePlayoutFeed();
                    }
                } else if (data != null && data.getClass() == PlayoutItem.class) {
                    updatePlayoutItemDisplay((PlayoutItem) data);
                } else if (data != null && data.getClass() == EPGItem.class) {
                    updateEPGItemDisplay((EPGItem) data);
                }
            } else if (obj == app.monitor) {
                // Monitor state changes are applied on the main thread, because observers may be
                // notified from other threads.
                if (data != null && data.getClass() == StreamingApplication.PlayerState.class) {
                    final StreamingApplication.PlayerState playerState = (StreamingApplication.PlayerState) data;
                    if (prgBuffering != null && btnPlayerPlayStop != null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Rechecked inside the runnable because the activity may be
                                // destroyed between posting and running.
                                if (!destroyed && btnPlayerPlayStop != null && prgBuffering != null) {
                                    if (playerState == StreamingApplication.PlayerState.STOPPED || playerState == StreamingApplication.PlayerState.IDLE || playerState == StreamingApplication.PlayerState.PAUSED) {
                                        Log.d("Set Play Button");
                                        btnPlayerPlayStop.setImageResource(playButtonResourceId);
                                        btnPlayerPlayStop.setContentDescription(getString(R.string.talkback_play_button));
                                        prgBuffering.setVisibility(View.INVISIBLE);
                                    } else if (playerState == StreamingApplication.PlayerState.BUFFERING) {
                                        Log.d("Set Buffering");
                                        btnPlayerPlayStop.setImageResource(blankButtonResourceId);
                                        btnPlayerPlayStop.setContentDescription(getString(R.string.talkback_buffering_button));
                                        prgBuffering.setVisibility(View.VISIBLE);
                                    } else if (playerState == StreamingApplication.PlayerState.PLAYING || playerState == StreamingApplication.PlayerState.PRE_ROLL_STARTED) {
                                        // On-demand playback can be paused, so it shows a pause
                                        // button; live streams show stop instead.
                                        if (app.isOnDemandPlaying()) {
                                            // is vodcast
                                            Log.d("Set Pause Button");
                                            btnPlayerPlayStop.setImageResource(pauseButtonResourceId);
                                            btnPlayerPlayStop.setContentDescription(getString(R.string.talkback_pause_button));
                                        }else{
                                            // its live streaming
                                            Log.d("Set Stop Button");
                                            btnPlayerPlayStop.setImageResource(stopButtonResourceId);
                                            btnPlayerPlayStop.setContentDescription(getString(R.string.talkback_stop_button));
                                        }
                                        prgBuffering.setVisibility(View.INVISIBLE);
                                        if (app != null && app.playoutFeed != null) {
                                            // Once playback starts, the playout feed is given the
                                            // player's buffer time.
                                            app.playoutFeed.setBufferTime(app.getBufferTime());
                                        }
                                    }
                                }
                            }
                        });
                    }
                } else {
                    // Exact class match: only a plain Exception counts as a dropped connection;
                    // the error name depends on whether the device still reports a network
                    // connection.
                    if (data != null && data.getClass() == Exception.class) {
                        // Dropped connection
                        if (app != null && app.analytics != null && app.analytics.getStandardEventsEnabled()) {
                            app.analytics.sendAnalyticsStreamError(Utils.isNetworkConnected(thisActivity) ? "networkConnectionError" : "networkDropout");
                        }
                    }
                }
            } else if (obj == apkDownloadManager) {
                // Download notifications: an Integer is bytes received, a String is the finished
                // file location, and anything else is treated as an Exception.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (data.getClass() == Integer.class) {
                            // Integer division to kilobytes, e.g. 5,000 bytes shows "Downloaded
                            // 4Kb".
                            dlDialog.setMessage("Downloaded " + ((Integer) data).intValue() / 1024 + "Kb");
                        } else if (data.getClass() == String.class) {
                            dlDialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Only the last path segment is kept and looked up in the app's files
                            // directory, e.g. "/dl/app-release.apk" becomes the files directory
                            // plus "/app-release.apk".
                            String filePath = getFilesDir() + "/" + ((String) data).substring(((String) data).lastIndexOf('/') + 1);
                            // The installer is launched only for a package with this app's name
                            // and the same signer set as the installed app.
                            if (!hasSameSigner(filePath)) {
                                Log.e("Exception: downloaded package does not match the installed application signature");
                                return;
                            }
                            // The installer reads the file through the app's file provider.
                            intent.setDataAndType(FileProvider.getUriForFile(thisActivity, getPackageName() + ".fileprovider", new File(filePath)), "application/vnd.android.package-archive");
                            // Without the read grant the installer could not open the content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                            // Finishes so the installer takes over the screen.
                            finish();
                        } else {
                            Log.e("Exception: " + ((Exception) data).getMessage());
                            dlDialog.dismiss();
                        }
                    }
                });
            } else if (shakeDetectorEnabled && obj == AimShakeDetector.getInstance(getApplicationContext())) {
                // A detected shake produces a debug report; this activity supplies its data
                // through addUriData and addStringData.
                AimDebugReportManager.getInstance(getApplicationContext()).generateReport();
            }
        }
    }

    /**
     * Compares signing certificates as sets, so order and duplicates do not matter; it returns
     * false if the archive cannot be parsed, has no signatures, declares another package name, or
     * the installed package cannot be found.
     */
    private boolean hasSameSigner(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Equal only when both sides contain exactly the same certificates, e.g. an archive
            // with one extra signer fails.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected void hideEPGFeed() {
        // Override to hide the EPG field
    }

    protected void hidePlayoutFeed() {
        // Override to hide the playout feed
    }

    /**
     * Returns true for an empty subset; each element, duplicates included, must be found in the
     * superset.
     */
    protected boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string))
                return false;
        }
        return true;
    }

    protected void updatePlayoutItemDisplay(PlayoutItem item) {
        // Override to populate the playout item display
    }

    protected void updateEPGItemDisplay(EPGItem item) {
        // Override to populate EPG Feed
    }

    public void downloadUpdatedApk(final JSONObject jsonObject) {
        // The observer is added before the download starts so no progress or completion
        // notification is missed.
        apkDownloadManager = new APKDownloadManager(this, null);
        apkDownloadManager.addObserver(this);
        apkDownloadManager.setUpdateProgress(true);
        apkDownloadManager.setOverwriteExisting(true);

        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    String downloadUrl = jsonObject.getString("DownloadUrl");
                    // getString throws when a key is absent, so a missing DownloadUrl skips the
                    // dialog entirely, while a missing Notes still leaves the dialog shown.
                    apkDownloadManager.startDownload(downloadUrl);

                    // Instantiate variable
                    dlDialog = new ProgressDialog(thisActivity);
                    dlDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dlDialog.setIndeterminate(true);
                    dlDialog.setTitle("Downloading new version...");
                    dlDialog.setMessage("Connecting...");

                    // Cancelling stops the download and exits the application, as the update is
                    // not optional here.
                    dlDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            apkDownloadManager.cancelDownload(downloadUrl);
                            dialog.dismiss();
                            app.exit();
                        }
                    });
                    dlDialog.show();

                    String notes = jsonObject.getString("Notes");
                    if (notes != null) {
                        Toast.makeText(thisActivity, "Update info: \n" + notes, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException je) {
                }
            }
        });
    }

    protected void showActionBar(boolean value) {
        // Stored for onCreate, which reads the flag, so it has to be set before onCreate runs.
        showActionBar = value;
    }

    // ************************ Dialogs
    protected void showNetworkErrorDialog() {
        try {
            MessageDialogFragment diag = new MessageDialogFragment();
            diag.init(getString(R.string.fatal_network_error_title_text), getString(R.string.fatal_network_error_text), true);
            diag.setButtonText(getString(R.string.fatal_network_error_settings_button_text), getString(R.string.fatal_network_error_exit_button_text));
            diag.setCancelable(false);
            // The tag passed to show() is what onDialogPositiveClick and onDialogNegativeClick
            // match, so both places must use the same string.
            diag.show(getSupportFragmentManager(), "NoNetwork");
        } catch (Exception e) {
        }
    }

    protected void showForceUpdateDialog() {
        try {
            MessageDialogFragment diag = new MessageDialogFragment();
            // Config title and message are used only when both exist; otherwise the bundled
            // strings are used.
            if (app.config.hasValue("app", "forceUpdateMessageTitle") && app.config.hasValue("app", "forceUpdateMessage")) {
                diag.init(app.config.getValue("app", "forceUpdateMessageTitle"), app.config.getValue("app", "forceUpdateMessage"), true);
            } else {
                diag.init(getString(R.string.update_title_text), getString(R.string.update_message_text), true);
            }
            diag.setButtonText(getString(R.string.update_update_button_text), getString(R.string.update_cancel_button_text));
            diag.setCancelable(false);
            diag.show(getSupportFragmentManager(), "ForceUpdateDialogFragment");
        } catch (Exception e) {
        }
    }

    protected void showDisabledDialog() {
        try {
            MessageDialogFragment diag = new MessageDialogFragment();
            if (app.config.hasValue("app", "disableAppMessageTitle") && app.config.hasValue("app", "disableAppMessage")) {
                // The third init argument is true only when a disable URL is configured, matching
                // the negative-click handler that opens it.
                diag.init(app.config.getValue("app", "disableAppMessageTitle"), app.config.getValue("app", "disableAppMessage"), app.config.hasValue("app", "disableAppUrl"));
            } else {
                diag.init(getString(R.string.disable_title_text), getString(R.string.disable_message_text), app.config.hasValue("app", "disableAppUrl"));
            }
            diag.setButtonText(getString(R.string.disable_info_button_text), getString(R.string.disable_cancel_button_text));
            diag.setCancelable(false);
            diag.show(getSupportFragmentManager(), "DisableDialogFragment");
        } catch (Exception e) {
        }
    }

    protected void showTimeoutDialog() {
        try {
            MessageDialogFragment diag = new MessageDialogFragment();
            if (app.config.hasValue("app", "timeoutAppMessageTitle") && app.config.hasValue("app", "timeoutAppMessage")) {
                diag.init(app.config.getValue("app", "timeoutAppMessageTitle"), app.config.getValue("app", "timeoutAppMessage"), false);
            } else {
                diag.init(getString(R.string.timeout_title_text), getString(R.string.timeout_message_text), false);
            }
            // A null second label leaves only the exit button, which is handled by the positive
            // click.
            diag.setButtonText(getString(R.string.timeout_exit_button_text), null);
            diag.setCancelable(false);
            diag.show(getSupportFragmentManager(), "TimeoutDialogFragment");
        } catch (Exception e) {
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Tags are compared ignoring case; a tag not listed here is ignored.
        if (dialog.getTag().equalsIgnoreCase("NoNetwork")) {
            // Opens wireless settings and then exits, so the result under this request code is not
            // awaited by this activity.
            startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), NETWORK_SETTINGS_ACTIVITY_RESULT_CODE);
            app.exit();
            finish();
        } else if (dialog.getTag().equalsIgnoreCase("ForceUpdateDialogFragment")) {
            Toast.makeText(thisActivity, Build.MANUFACTURER, Toast.LENGTH_LONG).show();
            // The store link depends on the device manufacturer; a missing store app only shows a
            // toast, and the app is cleaned up and finished either way.
            if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
                String url = "http://www.amazon.com/gp/mas/dl/android?p=" + thisActivity.getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException anfe) {
                    Toast.makeText(thisActivity, "Couldn't launch the Amazon App Store", Toast.LENGTH_LONG).show();
                }
            } else {
                String url = "market://details?id=" + thisActivity.getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException anfe) {
                    Toast.makeText(thisActivity, "Couldn't launch the Google Play", Toast.LENGTH_LONG).show();
                }
            }
            // clean() is used instead of exit() after sending the user to the store.
            app.clean();
            finish();
        } else if (dialog.getTag().equalsIgnoreCase("DisableDialogFragment")) {
            app.clean();
            finish();
        } else if (dialog.getTag().equalsIgnoreCase("TimeoutDialogFragment")) {
            app.exit();
            finish();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        if (dialog.getTag().equalsIgnoreCase("NoNetwork")) {
            app.exit();
            finish();
        } else if (dialog.getTag().equalsIgnoreCase("ForceUpdateDialogFragment")) {
            app.clean();
            finish();
        } else if (dialog.getTag().equalsIgnoreCase("DisableDialogFragment")) {
            // Only values starting with "http" are opened; a missing value or failed launch still
            // cleans up and finishes.
            String disabledURL = app.config.getValue("app", "disableAppUrl");
            if (disabledURL != null && disabledURL.startsWith("http")) {
                String url = disabledURL;
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (Exception e) {

                }
            }
            app.clean();
            finish();
        }
    }

    // ************************ Dialogs

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    @Override
    public ArrayList<Uri> addUriData(String jsonData) {

        //create ArrayList of Uri for any uri data
        ArrayList<Uri> uriList = new ArrayList<>();

        //take and add screenshot of the current screen
        Uri uri = DebugReportUtils.takeScreenshot(thisActivity);

        if (uri != null)
            uriList.add(uri);

        return uriList;
    }

    @Override
    public String addStringData(String jsonData) {
        // Returns the report JSON unchanged, adding no text of its own.
        return jsonData;
    }
}
