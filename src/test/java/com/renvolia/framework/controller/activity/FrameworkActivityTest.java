package com.renvolia.framework.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.renvolia.framework.R;
import com.renvolia.framework.controller.FrameworkStart;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.okhttp3.Feed;

import localserver.ConfigBackend;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class FrameworkActivityTest {

    /** A screen of the app: a content frame for fragments and the volume bar. */
    public static class TestActivity extends AimFragmentActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            SeekBar volume = new SeekBar(this);
            volume.setId(R.id.skVolume);
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.lytContentFrame);
            root.addView(volume);
            root.addView(content);
            setContentView(root);
        }
    }

    private MainApplication app;

    @Before
    public void setUp() {
        // before the feeds' shared HTTP client is made, so it trusts the local server
        LocalServer.start();
        ConfigBackend.reset();
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** The next test class finds the server as it started. */
    @After
    public void resetServer() {
        ConfigBackend.reset();
    }

    @Test
    public void volumeKeysStoreTheVolumeAndMoveTheBar() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        app.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));

        assertEquals(5, app.settings.getInt("volume"));
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.skVolume)).getProgress());
    }

    public static class FirstFragment extends Fragment {
    }

    public static class SecondFragment extends Fragment {
    }

    @Test
    public void swapsFragmentsIntoTheContentFrame() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // the activity names the fragment on show by its class, so callers use that as the tag
        String firstTag = FirstFragment.class.toString();
        Fragment first = new FirstFragment();

        assertTrue(activity.changeFragment(0, firstTag, first, true, null, null, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, activity.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame));
        assertFalse(activity.changeFragment(0, firstTag, new FirstFragment(), true, null, null, false));

        Fragment second = new SecondFragment();
        assertTrue(activity.changeFragment(0, SecondFragment.class.toString(), second, true, null, null, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(second, activity.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame));
        assertFalse(first.isAdded());
    }

    @Test
    public void tracksWhetherTheAppIsInTheForeground() {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        assertTrue(MainApplication.isForeground());
        assertFalse(Feed.background);

        controller.pause().stop();
        assertFalse(MainApplication.isForeground());
        assertTrue(Feed.background);

        controller.start();
        assertTrue(MainApplication.isForeground());
        assertFalse(Feed.background);
    }

    /** The alert of the dialog fragment the activity shows under the tag. */
    private static AlertDialog shownDialog(TestActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void forceUpdateDialogShowsTheConfigTextAndOpensTheStore() throws Exception {
        ConfigBackend.setConfig(LocalServer.dataString("config/partner_app_android_config_9_0.xml")
                .replace("<forceUpdate>false", "<forceUpdate>true").replace("9.0.0</forceUpdateMin", "10.0</forceUpdateMin"));
        assertEquals(MainApplication.InitStatus.STATUS_FORCE_UPDATE, FrameworkStart.init(app));
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();

        controller.get().showForceUpdateDialog();
        shownDialog(controller.get(), "ForceUpdateDialogFragment");
        // the screen made again, as after a rotation, shows the same dialog
        TestActivity activity = controller.recreate().get();
        AlertDialog alert = shownDialog(activity, "ForceUpdateDialogFragment");
        assertEquals("Please update the app to carry on listening.", shadowOf(alert).getMessage().toString());
        assertEquals(activity.getString(R.string.update_cancel_button_text), alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timeoutDialogsExitClosesTheApp() throws Exception {
        assertEquals(MainApplication.InitStatus.STATUS_INITIALISED, FrameworkStart.init(app));
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        activity.showTimeoutDialog();
        AlertDialog alert = shownDialog(activity, "TimeoutDialogFragment");
        assertEquals("Exit", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(app.exiting);
    }
}
