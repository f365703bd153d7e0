/*
 * Turns geofence transition broadcasts into stored geospatial events and dispatches journey
 * notifications for geofences whose request id starts with "ACTION:". The main thread looks up
 * POIs by request id under poiLock to obtain geohashes and loads the active JOURNEY actions under
 * actionLock. For each triggering geofence it adds a GeofenceEvent and a JourneyEvent. It then
 * stores the events through SyncLocks.insertEvents and updates the geofence statistics. Two more
 * threads record connectivity and battery state.
 */
package com.norrilor.serendipity.internal.receiver;

import device.battery.DeviceBatteryRecorder;
import sdk.internal.core.engine.modules.connectivity.ConnectivityRecorder;
import app.notification.NotificationPoster;
import app.profile.eval.ProfileEvaluator;
import app.storage.AppPreferences;
import analytics.storage.ActionDatabase;
import analytics.storage.PoiDatabase;
import analytics.storage.ProfileDatabase;
import analytics.storage.SyncLocks;
import app.network.ApiUtils;
import app.common.SdkDateUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfileAction;
import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;
import com.norrilor.serendipity.internal.modules.poi.model.ContainerPOI;
import com.norrilor.serendipity.internal.storage.model.Event;
import com.norrilor.serendipity.internal.storage.model.GeofenceEvent;
import com.norrilor.serendipity.internal.storage.model.JourneyEvent;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeofenceReceiver extends BroadcastReceiver {

  public static final String logTag = "GeofenceReceiver";

  /**
   * Receives geofence transitions, stores them as events and posts matching journey notifications.
   */
  @Override
  public void onReceive(final Context context, final Intent intent) {

    // The preferences are created on the receiving thread and shared with the worker threads.
    final AppPreferences prefs = new AppPreferences(context.getApplicationContext());

    new Thread(new Runnable() {
      @Override
      public void run() {

        Context appContext = context.getApplicationContext();
        AppPreferences appPrefs = prefs;

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // On an error, nothing is recorded or notified. The connectivity and battery threads still
        // start, because they are launched separately below.
        if (geofencingEvent.hasError()) {
          return;
        }

        List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();
        // A set removes duplicate ids before the database query.
        Set<String> requestIds = new HashSet<>();

        for (Geofence thisGeofence : triggeredGeofences) {

          String requestId = thisGeofence.getRequestId();
          requestIds.add(requestId);
        }

        Map<String, ContainerPOI> poiContainer;

        if (!requestIds.isEmpty()) {

          String[] poiIds = requestIds.toArray(new String[]{});

          synchronized (SyncLocks.poiLock) {
            poiContainer = new PoiDatabase(appContext).getPoisByIds(poiIds);
          }

        } else {
          // With no ids, an empty map makes every later lookup fall through to the other branches.
          poiContainer = new HashMap<>();
        }

        Location triggeringLocation = geofencingEvent.getTriggeringLocation();
        // Events use the time of the triggering location rather than the time the broadcast
        // arrived.
        long timestamp = triggeringLocation.getTime();
        long logTimestamp = SdkDateUtils.getTimeZoneOffset();

        ArrayList<Event> eventsContainer = new ArrayList<>();
        ArrayList<JourneyEvent> journeyEventContainer = new ArrayList<>();

        int trigger = geofencingEvent.getGeofenceTransition();
        String event;

        // Only entry and exit are handled; any other transition leaves both containers empty, so
        // nothing is stored.
        if (trigger == Geofence.GEOFENCE_TRANSITION_ENTER || trigger == Geofence.GEOFENCE_TRANSITION_EXIT) {

          switch (trigger) {

            case Geofence.GEOFENCE_TRANSITION_ENTER:
              event = "entry";
              break;

            case Geofence.GEOFENCE_TRANSITION_EXIT:
              event = "exit";
              break;

            default:
              event = "the Geofence service is not available now";
              break;
          }

          CvcqlAction.Type type = CvcqlAction.Type.JOURNEY;
          long todayMilli = System.currentTimeMillis();
          List<ContainerAction> actions;

          synchronized (SyncLocks.actionLock) {
            // Actions active now are loaded once and reused for every geofence in the loop.
            actions = new ActionDatabase(appContext).getActiveActions(type, todayMilli);
          }

          NotificationPoster notificationPoster = new NotificationPoster(appContext, appPrefs);
          ProfileEvaluator profileEvaluator = new ProfileEvaluator(appContext, appPrefs);
          Gson gson = new Gson();

          for (Geofence thisGeofence : geofencingEvent.getTriggeringGeofences()) {

            String poiId = thisGeofence.getRequestId();
            String geohash;

            // A request id found among the stored POIs takes precedence over the "ACTION:" prefix.
            if (poiContainer.containsKey(poiId)) {

              ContainerPOI poiContainerInstance = poiContainer.get(poiId);
              geohash = poiContainerInstance.getGeohash();

            } else if (poiId.startsWith("ACTION:")) {

              // The request id is "ACTION:" followed by the id of a journey action
              geohash = "";

              // replace removes every occurrence of the prefix, so "ACTION:42" becomes "42".
              String bounded_actionId = poiId.replace("ACTION:", "");

              for (ContainerAction thisAction : actions) {

                if (bounded_actionId.equals(thisAction.getActionId())) {

                  String localActionStr = thisAction.getSerialised();
                  CvcqlProfileAction localProfileAction = gson.fromJson(localActionStr, CvcqlProfileAction.class);

                  String direction = localProfileAction.getCvcqlNotification().getJourneyAction().getDirection();

                  boolean crossingEntry = false;
                  boolean crossingExit = false;

                  // Outbound journeys fire on exit, all others on entry
                  if (direction.equals("outbound")) {
                    // For example, an outbound action fires on exit, while an inbound action on
                    // the same exit is skipped.
                    crossingExit = (trigger == Geofence.GEOFENCE_TRANSITION_EXIT);
                  } else {
                    crossingEntry = (trigger == Geofence.GEOFENCE_TRANSITION_ENTER);
                  }

                  if (!(crossingEntry || crossingExit)) {
                    continue;
                  }

                  String profileName = thisAction.getProfileName();
                  ProfileTrilean profileState;

                  // A blank profile name means the action has no profile restriction and always
                  // passes.
                  if (!ApiUtils.isNotBlank(profileName)) {
                    profileState = ProfileTrilean.TRUE;
                  } else {
                    synchronized (SyncLocks.profileLock) {
                      profileState = new ProfileDatabase(profileEvaluator.context).findBelongs(profileName);
                    }
                  }

                  // Only TRUE lets the action through; FALSE and INDETERMINATE both skip it.
                  boolean denyAction = profileState.equals(ProfileTrilean.FALSE);
                  boolean ignoreAction = profileState.equals(ProfileTrilean.INDETERMINATE);

                  if (denyAction || ignoreAction) {
                    continue;
                  }

                  // Notification types with ordinals 2 and 3 need their image loaded first
                  int notificationType = thisAction.getNotificationType().ordinal();

                  // When an image type already has its bitmap, it is dispatched directly without
                  // reloading.
                  if ((notificationType != 2 && notificationType != 3) || thisAction.getBitmap() != null) {
                    notificationPoster.dispatchAction(thisAction);
                  } else {

                    try {

                      notificationPoster.loadImageAndShow(thisAction);

                    } catch (IOException e1) {

                      // When loading the image fails, status 499 is reported only if the action is
                      // due soon; otherwise the failure is silent.
                      if (notificationPoster.isDueSoon(thisAction.getAbsoluteTimestamp())) {
                        notificationPoster.statusReporter.reportStatus(notificationPoster.context, thisAction.getActionId(), 499);
                      }
                    }
                  }

                  // Only the first matching action is processed
                  break;
                }

              }

            } else {
              geohash = "";
            }

            // An event is added for every triggering geofence, whether or not an action matched.
            // The geohash is empty for action ids and unknown ids, and the coordinates are fixed
            // at zero.
            eventsContainer.add(new GeofenceEvent("geospatial", "public", event, poiId, geohash, 0.0, 0.0, 0.0, timestamp, logTimestamp));
            journeyEventContainer.add(new JourneyEvent("geospatial", "public", event, poiId, geohash, timestamp, logTimestamp));
          }
        }

        // Let's store the data
        if (ApiUtils.isNotEmpty(journeyEventContainer)) {
          appPrefs.clearJourneyEvents(appContext, journeyEventContainer);
        }

        if (ApiUtils.isNotEmpty(eventsContainer)) {

          SyncLocks.insertEvents(appContext, eventsContainer);

          // Update statistics screen
          int todayDate = SdkDateUtils.getDayOfYear(System.currentTimeMillis());
          // The count is one per triggering geofence, taken from the events just stored.
          appPrefs.updateStatistics(appContext, todayDate, eventsContainer.size(), "count_geofence");
        }

        journeyEventContainer.clear();
        eventsContainer.clear();
      }
    }).start();

    // Connectivity and battery are recorded even when the geofencing event had an error.
    new Thread(new Runnable() {
      @Override
      public void run() {
        new ConnectivityRecorder().record(context.getApplicationContext(), prefs);
      }
    }).start();

    new Thread(new Runnable() {
      @Override
      public void run() {
        new DeviceBatteryRecorder().record(context.getApplicationContext(), prefs);
      }
    }).start();
  }
}
