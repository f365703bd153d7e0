/*
 * Gathers unsent media consumption records and, for the time span they cover, the stored activity,
 * connectivity and device battery events. It converts all of them into one serialisable
 * consumption payload and passes that payload to the uploader's postAnalytics under the "core" and
 * "consumption_data" names. Each store is read under its own lock from SyncLocks. The span comes
 * from the first and last consumption timestamps, so the event queries depend on the order in
 * which the consumption store returns rows. When there is no unsent consumption, no payload is
 * built and call returns false.
 */
package app.sync2;

import analytics.storage.BatteryHistoryDb;
import analytics.storage.ConsumptionStore;
import analytics.storage.EventDatabase;
import analytics.storage.SyncLocks;
import app.common.AppInfo;
import app.common.SdkDateUtils;
import app.context.SdkEnvironment;
import app.network.ApiUtils;
import app.sync.upload.AnalyticsUploader;
import app.sync.upload.ConsumptionSyncCallback;
import com.norrilor.serendipity.api.consumption.Consumption;
import com.norrilor.serendipity.internal.consumption.model.ContainerConsumption;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestServiceLayer;
import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumption;
import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumptionActivity;
import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumptionBattery;
import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumptionConnectivity;
import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumptionEntity;
import com.norrilor.serendipity.internal.storage.model.ActivityEvent;
import com.norrilor.serendipity.internal.storage.model.ConnectivityEvent;
import com.norrilor.serendipity.internal.storage.model.ContainerDeviceEvent;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ConsumptionTask implements Callable {

    public final AnalyticsUploader uploader;

    public ConsumptionTask(AnalyticsUploader uploader) {
        this.uploader = uploader;
    }

    /** Returns true when a consumption upload was started. */
    @Override
    public Object call() {
        // The environment object is used here only to supply the context for the store and
        // database constructors.
        SdkEnvironment sdkEnvironment = new SdkEnvironment(uploader.context, uploader.config);
        RetrofitConsumption retrofitConsumption = new RetrofitConsumption();

        List<ContainerConsumption> containerConsumptions;
        synchronized (SyncLocks.CONSUMPTIONS) {
            containerConsumptions = new ConsumptionStore(sdkEnvironment.context).getUnsentConsumptions();
        }

        // Setting the payload to null marks the nothing-to-send case; the null check further down
        // decides whether anything is posted.
        if (!ApiUtils.isNotEmpty(containerConsumptions)) {
            retrofitConsumption = null;
        } else {
            List<RetrofitConsumptionEntity> retrofitConsumptionEntities = new ArrayList<>(
                    containerConsumptions.size());

            JsonParser parser = new JsonParser();
            for (ContainerConsumption containerConsumption : containerConsumptions) {
                // Only PLAY maps to "commenceMedia"; every other action value becomes
                // "ceaseMedia".
                String consumptionAction = containerConsumption.getAction().equals(Consumption.Action.PLAY) ?
                        "commenceMedia" : "ceaseMedia";

                // The delivery enum name is lower-cased. The metadata is parsed back from its
                // string form with Gson, so its toString must produce a JSON object, or parse or
                // getAsJsonObject throws and the whole task fails.
                RetrofitConsumptionEntity retrofitConsumptionEntity = new RetrofitConsumptionEntity(containerConsumption
                        .getDelivery().name().toLowerCase(),
                        containerConsumption.getMediaAssetId(),
                        containerConsumption.getPlayHeadPosition(),
                        consumptionAction,
                        containerConsumption.getMediaAssetDuration(),
                        parser.parse(containerConsumption.getMetaData().toString()).getAsJsonObject(),
                        SdkDateUtils.formatMillis(containerConsumption.getTimestamp()),
                        containerConsumption.getConsumptionId());
                retrofitConsumptionEntity.setConsumptionId(containerConsumption.getConsumptionId());

                retrofitConsumptionEntities.add(retrofitConsumptionEntity);
            }

            retrofitConsumption.setConsumptionEntities(retrofitConsumptionEntities);

            // The window is taken from the first and last list elements, not from a min/max scan.
            // For example, timestamps [1000, 5000, 3000] give the range 1000..3000, so the window
            // matches the true span only if the store returns consumptions in ascending time
            // order.
            long consumptionDateStart = containerConsumptions.get(0).getTimestamp();
            long consumptionDateEnd = containerConsumptions.get(containerConsumptions.size() - 1).getTimestamp();

            List<ActivityEvent> activityEvents;
            // The activity and connectivity reads take SyncLocks.EVENTS in two separate blocks, so
            // other code holding that lock can run between them.
            synchronized (SyncLocks.EVENTS) {
                activityEvents = new EventDatabase(sdkEnvironment.context)
                        .getActivityEvents(consumptionDateStart, consumptionDateEnd);
            }

            List<RetrofitConsumptionActivity> retrofitConsumptionActivities = new ArrayList<>(
                    activityEvents.size());

            for (ActivityEvent activityEvent : activityEvents) {

                // The same formatted event timestamp is passed for both of the first two
                // constructor arguments, followed by the event subtype.
                final RetrofitConsumptionActivity retrofitConsumptionActivity = new RetrofitConsumptionActivity(
                        SdkDateUtils.formatMillis(activityEvent.getTimestamp()),
                        SdkDateUtils.formatMillis(activityEvent.getTimestamp()),
                        activityEvent.getSubtype());

                retrofitConsumptionActivities.add(retrofitConsumptionActivity);
            }

            retrofitConsumption.setActivityList(retrofitConsumptionActivities);

            List<ConnectivityEvent> connectivityEvents;
            synchronized (SyncLocks.EVENTS) {
                connectivityEvents = new EventDatabase(sdkEnvironment.context)
                        .getConnectivityEvents(consumptionDateStart, consumptionDateEnd);
            }

            List<RetrofitConsumptionConnectivity> retrofitConsumptionConnectivityEvents = new ArrayList<>(
                    connectivityEvents.size());

            for (ConnectivityEvent connectivityEvent : connectivityEvents) {
                // Connectivity entries are built the same way as activity entries: the formatted
                // timestamp twice, then the subtype.
                final RetrofitConsumptionConnectivity retrofitConsumptionConnectivityEvent =
                        new RetrofitConsumptionConnectivity(
                                SdkDateUtils.formatMillis(connectivityEvent.getTimestamp()),
                                SdkDateUtils.formatMillis(connectivityEvent.getTimestamp()),
                                connectivityEvent.getSubtype());

                retrofitConsumptionConnectivityEvents.add(retrofitConsumptionConnectivityEvent);
            }

            retrofitConsumption.setConnectivityList(retrofitConsumptionConnectivityEvents);

            List<ContainerDeviceEvent> deviceEvents;
            // Battery history uses its own lock, DEVICE_EVENTS, and the same start and end window
            // as the other event queries.
            synchronized (SyncLocks.DEVICE_EVENTS) {
                deviceEvents = new BatteryHistoryDb(sdkEnvironment.context)
                        .getDeviceEvents(consumptionDateStart, consumptionDateEnd);
            }

            List<RetrofitConsumptionBattery> consumptionBatteryList = new ArrayList<>(
                    deviceEvents.size());

            for (ContainerDeviceEvent event : deviceEvents) {
                // The battery status is sent as text through String.valueOf, while the percentage
                // keeps the type returned by getBatteryPercentage.
                final RetrofitConsumptionBattery retrofitConsumptionBattery = new RetrofitConsumptionBattery(
                        SdkDateUtils.formatMillis(event.getTimestamp()),
                        event.getBatteryPercentage(),
                        String.valueOf(event.getBatteryStatus()));

                consumptionBatteryList.add(retrofitConsumptionBattery);
            }

            retrofitConsumption.setBatteryList(consumptionBatteryList);
        }

        // The payload is non-null only when at least one unsent consumption was found, even if all
        // three event lists came back empty.
        if (retrofitConsumption != null) {
            RequestServiceLayer requestServiceLayer = new RequestServiceLayer(uploader.frameworkData.getClientId(),
                    uploader.frameworkData.getFrameworkId(),
                    AppInfo.getAppLabel(uploader.context, uploader.frameworkData),
                    AppInfo.getAppVersion(uploader.context),
                    uploader.config.getConfigVersion(),
                    uploader.config.getConfigRevision());

            requestServiceLayer.setData_consumptions(retrofitConsumption);

            // The callback receives the whole payload object, including the entities that carry
            // each consumption id.
            ConsumptionSyncCallback consumptionSyncCallback = new ConsumptionSyncCallback(uploader, retrofitConsumption);
            // The upload is handed to postAnalytics; returning true means only that it was handed
            // off, not that it was delivered.
            uploader.postAnalytics(requestServiceLayer, consumptionSyncCallback, "core", "consumption_data");

            return true;
        } else {
            return false;
        }
    }
}
