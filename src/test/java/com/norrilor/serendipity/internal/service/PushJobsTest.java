package com.norrilor.serendipity.internal.service;

import static com.norrilor.serendipity.internal.SdkTestSupport.action;
import static com.norrilor.serendipity.internal.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import analytics.storage.ActionDatabase;
import analytics.storage.WooDatabase;
import app.storage.AppPreferences;

import com.google.android.gms.location.GeofencingRequest;
import com.norrilor.serendipity.api.Serendipity;
import com.norrilor.serendipity.api.SerendipityReceiver;
import com.norrilor.serendipity.api.notification.SerendipityNotification;
import com.norrilor.serendipity.internal.PlayServicesHost;
import com.norrilor.serendipity.internal.SdkTestSupport;
import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;
import com.norrilor.serendipity.internal.lifecycle.woo.Woo;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.receiver.SerendipityAlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Push payloads as the app hands them to the SDK, and the notifications, alarms and taps that
 * follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {PlayServicesHost.ShadowLocationServices.class})
public class PushJobsTest {

    private static final String LATER = "2099-12-31T23:59:59Z";

    private Application app;
    private AppPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetProcessState();
        LocalServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = SdkTestSupport.started(app);
        SdkTestSupport.createChannel(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private boolean push(String serendipity) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("pinpoint.jsonBody", new JSONObject().put("serendipity", serendipity).toString());
        return new Serendipity(app).onMessageReceived(data, "fcm-token-1");
    }

    private static String calendarAt(long millis) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "\"calendar_action\": {\"absolute\": \"" + utc.format(millis) + "\"}";
    }

    private ContainerAction stored(String actionId) throws Exception {
        AtomicReference<ContainerAction> found = new AtomicReference<>();
        await(() -> {
            found.set(new ActionDatabase(app).getAction(actionId));
            return found.get() != null;
        });
        return found.get();
    }

    @Test
    public void dueCalendarActionIsShownAndATapOpensItsLink() throws Exception {
        assertTrue(push(action("cal-now", "", LATER, calendarAt(System.currentTimeMillis() + 60000))));

        await(() -> SdkTestSupport.shown(notifications).size() == 1);
        assertEquals("fcm-token-1", prefs.prefs.getString("CLOUD_MESSAGING_TOKEN", null));
        Notification shown = SdkTestSupport.shown(notifications).get(0);
        assertEquals("Show nearby", shadowOf(shown).getContentTitle());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        ResolveInfo handler = app.getPackageManager().resolveService(tap, 0);
        assertEquals(NotificationActionService.class.getName(), handler.serviceInfo.name);
        Robolectric.buildService(NotificationActionService.class, tap).create().startCommand(0, 1);

        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(new ActionDatabase(app).getAction("cal-now").isActionClicked());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("radio://station/1", opened.getDataString());
    }

    @Test
    public void laterCalendarActionGetsAnAlarmThatSurvivesRebootAndShowsIt() throws Exception {
        long sent = System.currentTimeMillis();
        push(action("cal-later", "", LATER, calendarAt(sent + 125000)));

        ContainerAction later = stored("cal-later");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        await(() -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
        assertEquals(later.getAbsoluteTimestamp(), alarm.getTriggerAtMs());
        assertEquals(SerendipityAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(0, SdkTestSupport.shown(notifications).size());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> shadowOf(alarms).getScheduledAlarms().size() == 2);

        // within two minutes of its time the alarm's action is shown
        Thread.sleep(Math.max(0, sent + 5500 - System.currentTimeMillis()));
        shadowOf(alarms).fireAlarm(alarm);
        await(() -> SdkTestSupport.shown(notifications).size() == 1);
        assertTrue(new ActionDatabase(app).getAction("cal-later").isActionDisplayed());
    }

    @Test
    public void journeyActionFencesItsPlaceAndWooActionIsTimedByTheWindows() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LatLng home = new LatLng(51.5186, -0.1439);
        prefs.saveClusters(app, Collections.singletonList(SdkTestSupport.cluster("home", home, "home")));
        prefs.setLocationEnter(home, System.currentTimeMillis());

        push(action("j-home", "", LATER, "\"journey_action\": {\"set_id\": \"home\", \"direction\": \"inbound\"}"));

        await(() -> PlayServicesHost.calls("addGeofences").size() == 1);
        GeofencingRequest fences = (GeofencingRequest) PlayServicesHost.calls("addGeofences").get(0)[0];
        assertEquals("ACTION:j-home", fences.getGeofences().get(0).getRequestId());
        assertEquals(CvcqlAction.Type.JOURNEY, stored("j-home").getActionType());

        new WooDatabase(app).insertWoos(java.util.Arrays.asList(new Woo(3600, 7200), new Woo(64800, 72000)));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime());
        push(action("w-evening", "", LATER, "\"woo_action\": {\"start_or_end\": \"start\", \"display_date\": \"" + day
                + "\", \"offset\": 600, \"index\": 0, \"ranges\": [{\"start\": 61200, \"end\": 75600}]}"));

        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        tomorrow.add(Calendar.SECOND, 64800 + 600);
        assertEquals(tomorrow.getTimeInMillis(), stored("w-evening").getAbsoluteTimestamp());

        push(action("w-first", "", LATER, "\"woo_action\": {\"start_or_end\": \"start\", \"display_date\": \"" + day
                + "\", \"offset\": 600, \"index\": -2, \"ranges\": []}"));
        assertEquals(tomorrow.getTimeInMillis() - (64800 - 3600) * 1000L, stored("w-first").getAbsoluteTimestamp());
    }

    @Test
    public void rejectedActionsAreKeptWithTheirStatus() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        String soon = calendarAt(System.currentTimeMillis() + 60000);
        push(action("expired", "", "2000-01-01T00:00:00Z", soon));
        push(action("unknown-set", "", LATER, "\"journey_action\": {\"set_id\": \"gyms\", \"direction\": \"inbound\"}"));
        push(action("no-window", "", LATER, "\"woo_action\": {\"start_or_end\": \"end\", \"display_date\": \"2099-01-01\","
                + " \"offset\": 0, \"index\": -1, \"ranges\": []}"));
        push(action("not-member", "studio_visitor", LATER, soon));

        assertEquals(412, stored("expired").getActionError());
        assertEquals(640, stored("unknown-set").getActionError());
        assertEquals(630, stored("no-window").getActionError());
        assertEquals(610, stored("not-member").getActionError());
        assertEquals(0, SdkTestSupport.shown(notifications).size());
    }

    @Test
    public void externalNotificationsGoToTheAppsReceiver() throws Exception {
        prefs.prefs.new Editor().putString("NOTIFICATION_TYPE", "NOTIFICATION_EXTERNAL").apply();
        AtomicReference<SerendipityNotification> raised = new AtomicReference<>();
        app.registerReceiver(new SerendipityReceiver() {
            @Override
            public void onRaiseNotification(Context context, SerendipityNotification notification) {
                raised.set(notification);
            }
        }, new IntentFilter(SerendipityReceiver.ACTION_SERENDIPITY_NOTIFICATION));

        push(action("ext", "", LATER, calendarAt(System.currentTimeMillis() + 60000)));

        await(() -> raised.get() != null);
        assertEquals("Show nearby", raised.get().getTitle());
        assertEquals("radio://station/1", raised.get().getUri());
        assertEquals(0, SdkTestSupport.shown(notifications).size());
    }

    @Test
    public void newPushTokenIsStored() {
        new Serendipity(app).onNewToken("fcm-token-2");

        assertEquals("fcm-token-2", prefs.prefs.getString("CLOUD_MESSAGING_TOKEN", null));
    }
}
