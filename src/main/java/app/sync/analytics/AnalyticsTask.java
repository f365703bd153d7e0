/*
 * Writes one analytics record per day for the days before endTime, as many as the whole days that
 * separate startTime and endTime, and at most ten. For each day, call() reads from AppPreferences
 * the per-day counters and API errors keyed by day of year, the consumption stats, a journey count
 * and the install age. It joins these with the permission, device, battery and user metadata from
 * getOperativeSystemStats into an AnalyticsModel, serialises that with the AnalyticsContext's Gson
 * and inserts it through the store. As a Callable it can be submitted to an executor, and it
 * returns true once all days are written.
 */
package app.sync.analytics;

import app.analytics.container.ContainerAnalytics;
import app.analytics.container.ContainerAnalyticsCount;
import app.common.SdkDateUtils;
import app.common.LocationPermissions;
import app.storage.AppPreferences;
import app.network.ApiUtils;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.AnalyticsModel;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.BatteryConsumption;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.ConsumptionStats;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.CoreAlgo;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.Device;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.FrequentLocationHistogram;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.FwOps;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.OperativeSystemStats;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.OpportunityStats;
import com.norrilor.serendipity.internal.storage.model.ContainerClassification;
import com.norrilor.serendipity.internal.storage.model.ContainerDeviceEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTask implements Callable<Boolean> {

    public final Context context;
    public final AppPreferences store;

    /**
     * startTime only bounds the number of days; endTime is where the backward walk starts and is
     * stamped on every record.
     */
    public final long startTime;
    public final long endTime;

    public AnalyticsTask(Context context, AppPreferences store, long startTime, long endTime){
        this.context = context;
        this.store = store;

        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public Boolean call() {

        AnalyticsContext analyticsContext = new AnalyticsContext(this.context, this.store);

        long era = startTime;
        long period = endTime;

        // Both ends are moved to 23:59:59.999 of their local day so that their difference is a
        // whole number of days. Example: a startTime on the 3rd at 08:00 and an endTime on the 7th
        // at 14:00 give 4 days.
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(period);

        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MILLISECOND, 999);

        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(era);

        startCal.set(Calendar.HOUR_OF_DAY, 23);
        startCal.set(Calendar.MINUTE, 59);
        startCal.set(Calendar.SECOND, 59);
        startCal.set(Calendar.MILLISECOND, 999);

        // At most 10 days are reported per run
        long diffMaxDays = Math.min(
                10L,
                TimeUnit.MILLISECONDS.toDays(endCal.getTimeInMillis() - startCal.getTimeInMillis()));

        long epoch = endTime;

        // epoch is stepped back one day before use, so the day of endTime itself is not reported;
        // with the example above, the 6th, 5th, 4th and 3rd are written. A zero or negative day
        // count writes nothing.
        for (int day = 0; day < diffMaxDays; day++) {

            epoch -= TimeUnit.DAYS.toMillis(1);

            // The day of year keys the per-day counters and API errors read from the store.
            int chunkId = SdkDateUtils.getDayOfYear(epoch);

            // The day bounds set the window for battery history and consumption stats, and the
            // second bound is the record's timestamp.
            Pair<Long,Long> dayCalendar = SdkDateUtils.getDayBounds(epoch);

            long acornStartTimestamp = dayCalendar.first;
            long acornEndTimestamp = dayCalendar.second;

            HashMap<String, Integer> frequentLocations = new HashMap<>();

            // The cluster count is narrowed to int for the histogram.
            long clusterCount = analyticsContext.store.getClusterCount(analyticsContext.context);

            FrequentLocationHistogram frequentLocationHistogram =
                    new FrequentLocationHistogram((int) clusterCount, 0, frequentLocations);

            ArrayList<ContainerClassification> containerClassifications = new ArrayList<>();

            ContainerAnalyticsCount analyticsCountForDay =
                    analyticsContext.store.getAnalyticsCount(analyticsContext.context, chunkId);

            List<APIError> errors = analyticsContext.store.getApiErrors(analyticsContext.context, chunkId);

            FwOps fwOps = new FwOps(analyticsCountForDay.configCount,
                    analyticsCountForDay.poiCount,
                    analyticsCountForDay.authFailCount,
                    errors);

            OperativeSystemStats operativeSystemStats = getOperativeSystemStats(
                    analyticsContext.context,
                    analyticsContext.store,
                    acornStartTimestamp,
                    acornEndTimestamp);

            List<ConsumptionStats> consumptionStats = analyticsContext.store.loadConsumptionStats(analyticsContext.context,
                    acornStartTimestamp, acornEndTimestamp);

            // Install age is counted in UTC day numbers, since toDays on epoch millis truncates,
            // so it is the difference between the install's day number and the reported day's.
            long startTimestampCheck = analyticsContext.store.getInstallTimestamp();

            long startDayCheck = TimeUnit.MILLISECONDS.toDays(startTimestampCheck);
            long endDayCheck = TimeUnit.MILLISECONDS.toDays(epoch);

            int days;
            days = (int) (endDayCheck - startDayCheck);

            int maximumDays = analyticsContext.store.getWeeklySchedule();

            int precachedJourneys;

            // Precached journeys are only reported once the install is older than the schedule length
            if (days >= maximumDays) {
                // Example: with an install 20 days old and a schedule of 7, 20 >= 7, so the
                // journeys counted up to the day's second bound are reported; at 3 days old the
                // value is 0.
                long journeyCountEnd = analyticsContext.store.countJourneysOnDay(analyticsContext.context, acornEndTimestamp);
                int journeyCountStart = 0;
                precachedJourneys = (int) (journeyCountEnd - journeyCountStart);
            } else {
                precachedJourneys = 0;
            }

            String missedAlarms = "0";

            int decimationCount = analyticsCountForDay.decimationCount;
            int locationCount = analyticsCountForDay.locationCount;
            int motionCount = analyticsCountForDay.activityCount;
            int geofenceCount = analyticsCountForDay.geofenceCount;

            int schedulingFailCount = analyticsCountForDay.scheduleFailed;
            int schedulingFailCountConnectivity = analyticsCountForDay.connectivityScheduleFailed;
            int schedulingFailCountMotion = analyticsCountForDay.activityScheduleFailed;
            int schedulingFailCountDevice = analyticsCountForDay.deviceScheduleFailed;

            // The decimation factor comes from the config current at run time, not from the
            // reported day.
            int samplingConfigRate = analyticsContext.store.getConfig().getAnonSamplingConfig().getDecimationFactor();

            CoreAlgo coreAlgo = new CoreAlgo(
                    samplingConfigRate,
                    decimationCount,
                    locationCount,
                    motionCount,
                    geofenceCount,
                    Integer.parseInt(missedAlarms),
                    precachedJourneys,
                    schedulingFailCount,
                    schedulingFailCountConnectivity,
                    schedulingFailCountMotion,
                    schedulingFailCountDevice);

            // The total sums the durations of the day's consumption stats into an int and the
            // sample count is their number; for example, durations 30, 45 and 25 give a total of
            // 100 from 3 samples.
            int opportunityTotal = 0;

            for (ConsumptionStats cStats : consumptionStats) {
                opportunityTotal += cStats.getDuration();
            }

            int opportunitySamples = consumptionStats.size();

            OpportunityStats opportunityStats = new OpportunityStats(
                    0,
                    0,
                    0,
                    0,
                    opportunityTotal,
                    opportunitySamples
            );

            // The model carries the day's second bound and then the task's endTime as formatted
            // timestamps.
            AnalyticsModel analyticsModel = new AnalyticsModel(
                    frequentLocationHistogram,
                    containerClassifications,
                    fwOps,
                    operativeSystemStats,
                    SdkDateUtils.formatMillis(acornEndTimestamp),
                    SdkDateUtils.formatMillis(endTime),
                    consumptionStats,
                    coreAlgo,
                    opportunityStats
            );

            // Each day becomes a new record with a random UUID, the model serialised by the shared
            // Gson, the day's second bound and the current time zone offset.
            analyticsContext.store.insertRecord(
                    analyticsContext.context,
                    new ContainerAnalytics(UUID.randomUUID().toString(),
                            analyticsContext.gson.toJson(analyticsModel, AnalyticsModel.class),
                            acornEndTimestamp,
                            SdkDateUtils.getTimeZoneOffset())
            );
        }

        // Reached once every day has been written; exceptions from the store calls are not caught
        // here and propagate out of call().
        return true;
    }

    /**
     * Collects permission, device, battery and user metadata values as they are at the time of the call.
     */
    public OperativeSystemStats getOperativeSystemStats(Context context, AppPreferences appPreferences, long startTimestamp, long endTimestamp) {

        // Permissions are sent as a list of single-entry maps, motion first and then location.
        ArrayList<Map<String, String>> permissions = new ArrayList<>();
        Map<String, String> permissionsMapLocation = new HashMap<>();
        Map<String, String> permissionsMapMotion = new HashMap<>();

        LocationPermissions locationPermissions = new LocationPermissions();

        // Activity permission is reduced to always or never, while location keeps whatever state
        // string LocationPermissions returns.
        permissionsMapMotion.put("activity", (locationPermissions.isActivityPermissionGranted(context) ? "always" : "never"));
        permissions.add(permissionsMapMotion);

        permissionsMapLocation.put("location", locationPermissions.getLocationPermissionState(context));
        permissions.add(permissionsMapLocation);

        // display_language_locale uses the first locale of the resources configuration when there
        // is one, while device_locale always uses the JVM default.
        String locale = java.util.Locale.getDefault().toString();

        LocaleListCompat localeListCompat =
                ConfigurationCompat.getLocales(context.getResources().getConfiguration());

        if (!localeListCompat.isEmpty()) {
            locale = localeListCompat.get(0).toString();
        }

        HashMap<String, String> deviceData = new HashMap<>();

        // device_name carries the package name.
        deviceData.put("device_name", context.getPackageName());
        deviceData.put("framework_version", "5.1.4");
        deviceData.put("os", "Android");
        deviceData.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        deviceData.put("make", Build.MANUFACTURER);
        deviceData.put("model", Build.MODEL);
        deviceData.put("device_locale", java.util.Locale.getDefault().toString());
        deviceData.put("display_language_locale", locale);

        // Battery readings within the given window become pairs of level and formatted timestamp.
        List<ContainerDeviceEvent> batteryHistory =
                appPreferences.getBatteryHistory(context, startTimestamp, endTimestamp);

        ArrayList<BatteryConsumption> batteryConsumption = new ArrayList<>();

        for (ContainerDeviceEvent consumption : batteryHistory) {

            int batteryLevel = consumption.getBatteryPercentage();
            String timestamp = SdkDateUtils.formatMillis(consumption.getTimestamp());

            BatteryConsumption batteryConsumption1 = new BatteryConsumption(batteryLevel, timestamp);

            batteryConsumption.add(batteryConsumption1);
        }

        Device device = new Device(batteryConsumption);

        // acornCode stays -1 unless a postcode is set and an acorn classification exists for it; a
        // found code is also saved back to the preferences.
        int acornCode = -1;

        String postcode = appPreferences.getUserPostcode();

        if (ApiUtils.isNotBlank(postcode)) {

            ContainerClassification acornClassification =
                    appPreferences.getContainerClassification(context, "acorn", postcode);

            if (acornClassification != null) {
                acornCode = acornClassification.getAcornCode();
                appPreferences.setAcornCode(acornCode);
            }
        }

        String metadataStored = appPreferences.getUserMetadata();

        JSONObject metadata;

        // Missing, blank or unparsable metadata becomes an empty object, so subscription falls
        // back to undefined, as it also does when reading the key throws.
        if (ApiUtils.isNotBlank(metadataStored)) {

            try {
                metadata = new JSONObject(metadataStored);
            } catch (JSONException e) {
                metadata = new JSONObject();
            }

        } else {
            metadata = new JSONObject();
        }

        String subscription = "undefined";

        if (metadata.has("subscription")) {
            try {
                subscription = metadata.getString("subscription");
            } catch (JSONException e) {
                subscription = "undefined";
            }
        }

        String district = appPreferences.getUserDistrict();
        int homeFallback = appPreferences.getUserHomeTimepoint();
        int sdk = 1;

        return new OperativeSystemStats(permissions, deviceData, device, subscription, acornCode, sdk, district, homeFallback);
    }
}
