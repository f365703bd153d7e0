/*
 * Takes a snapshot of the device's connectivity, compares it with the snapshot saved by the
 * previous run, and records a change event for each of GPS, Wi-Fi and mobile availability that
 * flipped. The new snapshot is saved to preferences as JSON before any events are written, so the
 * next call compares against it. Each change goes both to the event store through
 * SyncLocks.insertEvents and, as a journey event, to appPreferences.clearJourneyEvents.
 */
package sdk.internal.core.engine.modules.connectivity;

import app.common.AppConstants;
import app.common.BuildConstants;
import app.common.ConnectivityCheck;
import app.common.SdkDateUtils;
import app.storage.AppPreferences;
import analytics.storage.SyncLocks;
import app.network.ApiUtils;
import app.network.KeyValueStore;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norrilor.serendipity.internal.modules.connectivity.model.ContainerConnection;
import com.norrilor.serendipity.internal.storage.model.ConnectivityEvent;
import com.norrilor.serendipity.internal.storage.model.Event;
import com.norrilor.serendipity.internal.storage.model.JourneyEvent;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityRecorder {

    public void record(Context context, AppPreferences appPreferences) {
        final long now = System.currentTimeMillis();
        int defaultValue = ConnectivityCheck.DEFAULT_VALUE;
        ContainerConnection connection;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network is stored as connection type 1 with all three availabilities 0. GPS is
        // not checked in this branch, so it reads 0 even when the provider is on.
        if (null == networkInfo) {
            connection = new ContainerConnection(now, 1, 0, 0, 0, SdkDateUtils.getTimeZoneOffset());
        } else {
            final int networkType = networkInfo.getType();
            int connectionType;
            // Type codes: 10 for mobile, 2 for Wi-Fi, Bluetooth or Ethernet, 5 for WiMAX and 0
            // otherwise; 1 is used only when there is no active network.
            switch (networkType) {
                case ConnectivityManager.TYPE_MOBILE:
                    connectionType = 10;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_ETHERNET:
                    connectionType = 2;
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    connectionType = 5;
                    break;
                default:
                    connectionType = 0;
            }

            int availabilityWiFi;
            NetworkInfo wiFiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Wi-Fi counts only when its state is CONNECTED, whereas mobile counts when it is
            // merely available, so the two flags measure different things.
            if (wiFiInfo != null && wiFiInfo.getState() == NetworkInfo.State.CONNECTED) {
                availabilityWiFi = 1;
            } else {
                availabilityWiFi = 0;
            }

            int availabilityMobile;
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.isAvailable()) {
                availabilityMobile = 1;
            } else {
                availabilityMobile = 0;
            }

            int availabilityGPS;
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // GPS availability means the GPS provider is enabled, not that a fix exists; a missing
            // LocationManager counts as 0.
            boolean isGPSEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isGPSEnabled) {
                availabilityGPS = 1;
            } else {
                availabilityGPS = 0;
            }
            connection = new ContainerConnection(now, connectionType, availabilityWiFi,
                            availabilityMobile, availabilityGPS, SdkDateUtils.getTimeZoneOffset());
        }

        // Starts timing the comparison and persistence below; timeTaken at the end holds the
        // elapsed nanoseconds.
        long nanoStart = System.nanoTime();

        List<Event> events = new ArrayList<>();
        List<JourneyEvent> journeyEvents = new ArrayList<>();

        final String lastConnection = appPreferences.preferences.getString("LAST_CONTAINER_CONNECTION", null);
        ContainerConnection lastContainerConnection;
        // On the first run, or when the saved value is blank, the baseline is a no-network
        // snapshot stamped with the install time, so any availability that is 1 now produces an up
        // event.
        if (ApiUtils.isNotBlank(lastConnection)) {
            lastContainerConnection = new Gson().fromJson(lastConnection, ContainerConnection.class);
        } else {
            long installTimestamp = appPreferences.getInstallTimestamp();
            lastContainerConnection = new ContainerConnection(installTimestamp, 1, 0, 0, 0,
                                            SdkDateUtils.getTimeZoneOffset());
        }

        // The zone offset is read again here, so every event from this run shares this value and
        // the snapshot's timestamp.
        final long timeZoneOffset = SdkDateUtils.getTimeZoneOffset();
        final long timestamp = connection.getTimestamp();

        // Each channel emits one ConnectivityEvent and one JourneyEvent, with down when it is now
        // 0 and up otherwise. For example, GPS going 0→1 gives gps/up and Wi-Fi going 1→0 gives
        // wifi/down; the mobile channel is labelled net.
        if (lastContainerConnection.getAvailabilityGPS() != connection.getAvailabilityGPS()) {
            final String eventValue;
            if (connection.getAvailabilityGPS() == 0) {
                eventValue = "down";
            } else {
                eventValue = "up";
            }
            events.add(new ConnectivityEvent("connectivity", "gps",
                       eventValue, "", timestamp, timeZoneOffset));

            final String journeyValue;
            if (connection.getAvailabilityGPS() == 0) {
                journeyValue = "down";
            } else {
                journeyValue = "up";
            }
            journeyEvents.add(new JourneyEvent("connectivity", "gps",
                            journeyValue, "", "", timestamp, timeZoneOffset));
        }

        if (lastContainerConnection.getAvailabilityWiFi() != connection.getAvailabilityWiFi()) {
            final int expireTime = AppConstants.SHORT_DELAY_MS;
            final String eventValue;
            if (connection.getAvailabilityWiFi() == 0) {
                eventValue = "down";
            } else {
                eventValue = "up";
            }
            events.add(new ConnectivityEvent("connectivity", "wifi",
                            eventValue, "", timestamp, timeZoneOffset));

            final String journeyValue;
            if (connection.getAvailabilityWiFi() == 0) {
                journeyValue = "down";
            } else {
                journeyValue = "up";
            }
            journeyEvents.add(new JourneyEvent("connectivity", "wifi",
                            journeyValue, "", "", timestamp, timeZoneOffset));
        }

        if (lastContainerConnection.getAvailabilityMobile() != connection.getAvailabilityMobile()) {
            final String eventValue;
            if (connection.getAvailabilityMobile() == 0) {
                eventValue = "down";
            } else {
                eventValue = "up";
            }
            events.add(new ConnectivityEvent("connectivity", "net",
                            eventValue, "", timestamp, timeZoneOffset));

            final String journeyValue;
            if (connection.getAvailabilityMobile() == 0) {
                journeyValue = "down";
            } else {
                journeyValue = "up";
            }
            journeyEvents.add(new JourneyEvent("connectivity", "net",
                            journeyValue, "", "", timestamp, timeZoneOffset));
        }
        KeyValueStore preferences = appPreferences.preferences;
        // Saved before the inserts so the baseline moves forward even when no event was produced,
        // and each change is reported once.
        preferences.new Editor().putString("LAST_CONTAINER_CONNECTION",
                        new Gson().toJson(connection, ContainerConnection.class)).apply();
        // Events are written only when at least one channel changed.
        if (ApiUtils.isNotEmpty(events)) {
            SyncLocks.insertEvents(context, events);
        }
        if (ApiUtils.isNotEmpty(journeyEvents)) {
            appPreferences.clearJourneyEvents(context, journeyEvents);
        }
        events.clear();
        journeyEvents.clear();

        int appVersion = BuildConstants.VERSION_CODE;
        long timeTaken = System.nanoTime() - nanoStart;
    }
}
