/*
 * Turns an incoming push data map into a notification action that is shown now, scheduled, or
 * dropped. handlePush pulls nested JSON out of the map, parses it with Gson into a
 * CvcqlActionParent, and runs a chain of checks: registration, consent, profile match, expiry,
 * language version, action version, profile version and location access. Each failed check hands
 * the action to AppPreferences.removeContainerAction with a numeric status and ends processing. A
 * valid action is handled by kind: calendar and woo actions get an absolute time, are stored with
 * addContainerAction and passed to showNotification, while journey actions are stored and may
 * refresh geofences. showNotification either broadcasts the action to the app's own package or
 * gives it to NotificationPoster.
 */
package app.profile.payload;

import app.woo.generation.SignalAnalyzer;
import analytics.storage.ProfileDatabase;
import analytics.storage.SyncLocks;
import analytics.storage.WooDatabase;
import app.common.AppConstants;
import app.common.SdkDateUtils;
import app.common.LocationPermissions;
import app.network.ApiUtils;
import app.notification.NotificationPoster;
import app.profile.ProfileDefaults;
import app.profile.eval.ProfileEvaluator;
import app.storage.AppPreferences;
import geofence.GeofenceManager;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlActionParent;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlCalendarAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlNotification;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlPayload;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfileAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlRange;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlWooAction;
import com.norrilor.serendipity.internal.cvcql.profile.ContainerProfile;
import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;
import com.norrilor.serendipity.internal.lifecycle.woo.Woo;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageHandler {

    public static final int ZERO = 0;
    /**
     * Both fields are set once in the constructor and shared by handlePush and showNotification;
     * store supplies the gating flags, the action list and the notification-type preference.
     */
    public final Context context;
    public final AppPreferences store;

    public PushMessageHandler(Context context, AppPreferences appPreferences) {
        this.context = context;
        this.store = appPreferences;
    }

    /**
     * Returns silently when the map has no "pinpoint.jsonBody" key, when that value is blank, or
     * when the parsed body has no "serendipity" member. Malformed JSON in the body, or a
     * non-string "serendipity" value, surfaces as a JSONException to the caller instead of being
     * caught here.
     */
    public final void handlePush(Map<String, String> values) throws JSONException {
        if (!values.containsKey("pinpoint.jsonBody")) {
            return;
        }

        String jsonBody = values.get("pinpoint.jsonBody");

        if (!ApiUtils.isNotBlank(jsonBody)) {
            return;
        }

        JSONObject pinpointBody = new JSONObject(jsonBody);

        if (!pinpointBody.has("serendipity")) {
            return;
        }

        String serendipityJson = pinpointBody.getString("serendipity");

        // The "serendipity" member is itself a JSON string, so it is parsed a second time with
        // Gson into the action model.
        CvcqlActionParent profileActionParent = new Gson().fromJson(serendipityJson, CvcqlActionParent.class);
        profileActionParent.toString();

        CvcqlProfileAction cvcqlProfileAction = profileActionParent.getProfileAction();

        boolean validPayload;
        final ContainerAction containerAction;
        ProfileEvaluator profileEvaluator;

        // Registration is checked before consent, and both failures report the same status 621, so
        // the status alone does not tell which check failed.
        if (!this.store.isFrameworkRegistered()) {
            this.store.removeContainerAction(context, new ContainerAction(cvcqlProfileAction, CvcqlAction.Type.UNKNOWN, 621, System.currentTimeMillis()));

            validPayload = false;
        } else if (!this.store.isUserConsentGranted()) {
            this.store.removeContainerAction(context, new ContainerAction(cvcqlProfileAction, CvcqlAction.Type.UNKNOWN, 621, System.currentTimeMillis()));

            validPayload = false;
        } else {
            // The evaluator is built here only so its context can open the profile database below.
            profileEvaluator = new ProfileEvaluator(this.context, this.store);
            String profileName = cvcqlProfileAction.getProfileName();
            Pair<ProfileTrilean, ContainerProfile> profilePair;
            // An action without a profile name applies to everyone
            if (!ApiUtils.isNotBlank(profileName)) {
                // A null profile in the pair also makes the minimum-profile-version check further
                // down pass, since that check runs only when a profile was found.
                profilePair = new Pair<>(ProfileTrilean.TRUE, null);
            } else {
                // The lookup holds SyncLocks.PROFILE_LOCK, so it cannot run while other code that
                // holds the same lock is working on the profile store.
                synchronized (SyncLocks.PROFILE_LOCK) {
                    profilePair = new ProfileDatabase(profileEvaluator.context).findProfile(profileName);
                }
            }

            cvcqlProfileAction.getProfileName();

            Objects.toString(profilePair.first);

            // Only a TRUE result lets the action go on; FALSE and INDETERMINATE are both rejected
            // with 610.
            if (profilePair.first.equals(ProfileTrilean.FALSE) ||
                profilePair.first.equals(ProfileTrilean.INDETERMINATE)) {
                cvcqlProfileAction.getProfileName();

                this.store.removeContainerAction(context, new ContainerAction(cvcqlProfileAction, CvcqlAction.Type.UNKNOWN, 610, System.currentTimeMillis()));
                validPayload = false;
            } else if (SdkDateUtils.parseDateTimeMillis(cvcqlProfileAction.getExpires()) < System.currentTimeMillis()) {
                cvcqlProfileAction.getActionId();

                this.store.removeContainerAction(context, new ContainerAction(cvcqlProfileAction, CvcqlAction.Type.UNKNOWN, 412, System.currentTimeMillis()));
                validPayload = false;
            } else {
                String cvcqlVersion = cvcqlProfileAction.getCvcqlVersion();
                int defaultValue = ProfileDefaults.DEFAULT_VALUE;
                boolean validVersion = false;

                // Only versions 1.0 and 1.1 are accepted
                if (ApiUtils.isNotBlank(cvcqlVersion)) {
                    try {
                        // Reads single characters at positions 0 and 2. For example "1.1" gives 1
                        // and 1 and passes, "1.2" fails because 2 is not below 2, and "2.0" fails
                        // on the major digit. A non-digit such as "1.x" throws
                        // NumberFormatException, and a one-character string such as "1" throws
                        // IndexOutOfBoundsException. Both are caught and leave validVersion false.
                        // The character at position 1 is never checked.
                        if ((Integer.parseInt(String.valueOf(cvcqlVersion.charAt(0))) == 1)
                            && (Integer.parseInt(String.valueOf(cvcqlVersion.charAt(2))) < 2)) {
                            validVersion = true;
                        }
                    } catch (NumberFormatException ignore) {
                        int level = AppConstants.SHORT_DELAY_MS;
                    } catch (IndexOutOfBoundsException ignore) {
                        int level = AppConstants.SHORT_DELAY_MS;
                    }
                }

                if (!validVersion) {
                    cvcqlProfileAction.getCvcqlVersion();

                    this.store.removeContainerAction(context, new ContainerAction(cvcqlProfileAction, CvcqlAction.Type.UNKNOWN, 612, System.currentTimeMillis()));

                    validPayload = false;
                } else if (cvcqlProfileAction.getActionVersion() > 1) {
                    cvcqlProfileAction.getActionVersion();

                    this.store.removeContainerAction(context, new ContainerAction(cvcqlProfileAction, CvcqlAction.Type.UNKNOWN, 613, System.currentTimeMillis()));

                    validPayload = false;
                } else if (profilePair.second != null && profilePair.second.getProfileVersion() < cvcqlProfileAction.getMinProfileVersion()) {
                    profilePair.second.getProfileVersion();

                    cvcqlProfileAction.getMinProfileVersion();

                    this.store.removeContainerAction(context, new ContainerAction(cvcqlProfileAction, CvcqlAction.Type.UNKNOWN, 611, System.currentTimeMillis()));
                    validPayload = false;
                } else if (!cvcqlProfileAction.getCvcqlNotification().isJourneyAction() || new LocationPermissions().hasLocationAccess(this.context)) {
                    validPayload = true;
                } else {
                    this.store.removeContainerAction(context, new ContainerAction(cvcqlProfileAction, CvcqlAction.Type.UNKNOWN, 620, System.currentTimeMillis()));
                    validPayload = false;
                }
            }
        }

        // Kinds are tried in the order calendar, journey, woo. A valid action that reports none of
        // these is neither stored nor removed.
        if (validPayload) {
            CvcqlNotification cvcqlNotification = cvcqlProfileAction.getCvcqlNotification();

            if (cvcqlNotification.isCalendarAction()) {
                CvcqlCalendarAction calendarAction = cvcqlNotification.getCalendarAction();

                calendarAction.getAbsolute();
                CvcqlPayload payload = cvcqlNotification.getPayload();

                payload.getTitle();
                payload.getMessage();
                payload.getUri();
                Objects.toString(payload.getNotificationType());

                CvcqlAction.Type actionType = CvcqlAction.Type.CALENDAR;
                String currentDate = calendarAction.getAbsolute();

                // The formatter is the shared static instance from SdkDateUtils, and its time zone
                // is set to UTC on that shared object before parsing.
                SimpleDateFormat isoFormat = SdkDateUtils.ISO_FORMAT_ALT;
                isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date isoDate;
                try {
                    // An absolute date that cannot be parsed does not reject the action: the
                    // current time is used instead, so the notification is due immediately.
                    isoDate = isoFormat.parse(currentDate);
                } catch (ParseException input) {
                    int dateError = AppConstants.SHORT_DELAY_MS;
                    isoDate = new Date();
                }

                containerAction = new ContainerAction(cvcqlProfileAction, actionType, isoDate.getTime(), true, System.currentTimeMillis());

                // The action is stored before showNotification runs, so it is already in the store
                // even if showing it fails later.
                this.store.addContainerAction(this.context, containerAction);
                showNotification(containerAction);
            } else if (cvcqlNotification.isJourneyAction()) {
                String journeyValue = cvcqlNotification.getJourneyAction().getSetId();

                // A blank set id and an unknown set id both end with status 640.
                if (!ApiUtils.isNotBlank(journeyValue)) {
                    this.store.removeContainerAction(context, new ContainerAction(cvcqlProfileAction, CvcqlAction.Type.UNKNOWN, 640, System.currentTimeMillis()));
                } else if ("home".equals(journeyValue) || "work".equals(journeyValue) || this.store.hasEntry(this.context, journeyValue)) {
                    final CvcqlPayload payload = cvcqlNotification.getPayload();
                    payload.getTitle();
                    payload.getMessage();
                    payload.getUri();
                    Objects.toString(payload.getNotificationType());

                    // Journey actions are stored with a timestamp of 0 and are not shown here.
                    // Geofences are rebuilt from the stored location-enter value only when that
                    // value is present.
                    this.store.addContainerAction(this.context, new ContainerAction(cvcqlProfileAction, CvcqlAction.Type.JOURNEY, 0L, true, System.currentTimeMillis()));

                    if (this.store.getLocationEnter() != null) {
                        final GeofenceManager geofencingHelper = new GeofenceManager();
                        geofencingHelper.updateGeofences(this.context, this.store, this.store.getLocationEnter());
                    }
                } else {
                    this.store.removeContainerAction(context, new ContainerAction(cvcqlProfileAction, CvcqlAction.Type.UNKNOWN, 640, System.currentTimeMillis()));
                }
            } else if (cvcqlNotification.isWooAction()) {
                cvcqlNotification.getWooAction().getDisplayDate();
                cvcqlNotification.getPayload().getTitle();
                cvcqlNotification.getPayload().getMessage();

                Object analyzerLock = SignalAnalyzer.LOCK;
                final List<Woo> woos;
                // Woos are loaded under SyncLocks.WOO_LOCK; an empty or missing list leads
                // straight to status 630 below.
                synchronized (SyncLocks.WOO_LOCK) {
                    woos = new WooDatabase(this.context).loadWoos();
                }

                final ContainerAction actionContainer;

                if (ApiUtils.isNotEmpty(woos)) {
                    CvcqlWooAction wooAction = cvcqlNotification.getWooAction();

                    // With ranges present, the time comes from the first woo that falls in a
                    // range. Without ranges, it comes from the woo picked by index.
                    if (ApiUtils.isNotEmpty(wooAction.getRanges())) {
                        int offsetSeconds = wooAction.getOffset();
                        int startTime = 0;
                        Woo time = null;

                        // The first woo falling inside any range wins; anything but "end" is measured from the start
                        rangeSearch:
                        for (CvcqlRange wooKey : wooAction.getRanges()) {
                            for (final Woo woo : woos) {
                                switch (wooAction.getStartEnd()) {
                                    case "start":
                                    default:
                                        if (woo.getStart() >= wooKey.getStart() && woo.getStart() <= wooKey.getEnd()) {
                                            time = woo;
                                            // Example: an offset of 600 and a woo starting at
                                            // 28800 inside the range 25200 to 32400 give startTime
                                            // 29400 seconds. That value is added to the start of
                                            // the display date.
                                            startTime = offsetSeconds + woo.getStart();
                                            break rangeSearch;
                                        }
                                        break;
                                    case "end":
                                        if (woo.getEnd() >= wooKey.getStart() && woo.getEnd() <= wooKey.getEnd()) {
                                            time = woo;
                                            startTime = offsetSeconds + woo.getEnd();
                                            break rangeSearch;
                                        }
                                        break;
                                }
                            }
                        }

                        if (time == null) {
                            actionContainer = null;
                        } else {
                            time.toString();

                            final Date actionTime = SdkDateUtils.addSecondsToStartOfDay(wooAction.getDisplayDate(), startTime);
                            Objects.toString(actionTime);

                            // A time up to five minutes in the past is still accepted. With the
                            // clock at 12:00, a computed 11:56 is kept, while 11:54 gives a null
                            // container and status 630.
                            if (actionTime.getTime() < System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5L)) {
                                actionContainer = null;
                            } else {
                                final CvcqlPayload payload = cvcqlNotification.getPayload();
                                payload.getUri();
                                Objects.toString(payload.getNotificationType());

                                actionContainer = new ContainerAction(cvcqlProfileAction, CvcqlAction.Type.WOO, actionTime.getTime(), true, System.currentTimeMillis());
                            }
                        }
                    } else {
                        Woo time;

                        // Example with three woos: index -1 picks woos.get(2), index 1 picks
                        // woos.get(1), and index 5 falls back to woos.get(0).
                        final int index = wooAction.getIndex();
                        switch (index) {
                            case -1:
                                time = woos.get(woos.size() - 1);
                                break;
                            case 0:
                                time = woos.get(0);
                                break;
                            default:
                                // A negative index other than -1 also reaches this branch and
                                // falls back to the first woo, like an index past the end.
                                if (index >= 0 && index <= woos.size() - 1) {
                                    time = woos.get(index);
                                } else {
                                    time = woos.get(0);
                                }
                                break;
                        }

                        time.toString();
                        int startTime = wooAction.getOffset();

                        String directionValue = wooAction.getStartEnd();
                        // "start" maps to 1, "end" maps to 0, and any other value keeps -1. Only 0
                        // selects the woo's end, so unknown values measure from the start, as in
                        // the range branch.
                        int direction = -1;
                        switch (directionValue) {
                            case "start":
                                direction = 1;
                                break;
                            case "end":
                                direction = 0;
                                break;
                        }

                        switch (direction) {
                            case 0:
                                startTime += time.getEnd();
                                break;
                            default:
                                startTime += time.getStart();
                                break;
                        }

                        final Date notificationTime = SdkDateUtils.addSecondsToStartOfDay(wooAction.getDisplayDate(), startTime);
                        Objects.toString(notificationTime);
                        // This uses the same five-minute grace as the range branch, with the
                        // comparison reversed to keep times at or after the cutoff.
                        if (notificationTime.getTime() >= System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5L)) {
                            final CvcqlPayload payload = cvcqlNotification.getPayload();
                            payload.getUri();
                            Objects.toString(payload.getNotificationType());

                            actionContainer = new ContainerAction(cvcqlProfileAction, CvcqlAction.Type.WOO, notificationTime.getTime(), true, System.currentTimeMillis());
                        } else {
                            actionContainer = null;
                        }
                    }
                } else {
                    actionContainer = null;
                }

                // A null container comes from any of three cases: no woos, no woo inside any
                // range, or a time older than the grace window. It is reported with type WOO and
                // status 630, unlike the earlier rejections, which use UNKNOWN.
                if (actionContainer == null) {
                    this.store.removeContainerAction(context, new ContainerAction(cvcqlProfileAction, CvcqlAction.Type.WOO, 630, System.currentTimeMillis()));
                } else {
                    this.store.addContainerAction(this.context, actionContainer);
                    showNotification(actionContainer);
                }
            }
        }
    }

    /**
     * Shows the action as a notification, or broadcasts it to the app when notifications are external.
     */
    public void showNotification(ContainerAction actionContainer) {
        actionContainer.toString();

        // A missing preference falls back to "NOTIFICATION_INTERNAL", and any value that is not
        // "NOTIFICATION_EXTERNAL" also takes the internal path through the default label.
        String notificationType = this.store.preferences.getString("NOTIFICATION_TYPE", "NOTIFICATION_INTERNAL");
        switch (notificationType) {
            case "NOTIFICATION_EXTERNAL":
                final Intent intent = new Intent("com.norrilor.serendipity.NOTIFICATION");
                // setPackage limits the broadcast to receivers in this app's own package. The app
                // then gets the action's SerendipityNotification as an extra instead of a posted
                // notification.
                intent.setPackage(this.context.getPackageName());
                intent.putExtra("EXTRA_SERENDIPITY_NOTIFICATION", actionContainer.getSerendipityNotification());
                this.context.sendBroadcast(intent);
                break;
            case "NOTIFICATION_INTERNAL":
            default:
                NotificationPoster notificationPoster = new NotificationPoster(this.context, this.store);
                actionContainer.toString();
                actionContainer.getAbsoluteTimestamp();
                System.currentTimeMillis();
                TimeUnit.MINUTES.toMillis(2L);

                // Notification types at ordinal 2 and 3 need their image loaded before showing
                int ordinal = actionContainer.getNotificationType().ordinal();
                // The poster is called directly when the type needs no image or a bitmap is
                // already attached; otherwise the image is loaded first.
                if ((ordinal != 2 && ordinal != 3) || actionContainer.getBitmap() != null) {
                    notificationPoster.dispatchAction(actionContainer);
                } else {
                    try {
                        notificationPoster.loadImageAndShow(actionContainer);
                    } catch (IOException ex) {
                        int level = AppConstants.SHORT_DELAY_MS;
                        // If the image cannot be loaded, the action is not shown. Status 499 is
                        // reported for its id only when the poster judges the timestamp due soon;
                        // otherwise nothing is reported.
                        if (notificationPoster.isDueSoon(actionContainer.getAbsoluteTimestamp())) {
                            notificationPoster.statusReporter.updateActionStatus(notificationPoster.context, actionContainer.getActionId(), 499);
                        }
                    }
                }
                break;
        }
    }
}
