/*
 * Reads the unsent analytics records from local storage and, when there are any, sends them in one
 * request through the shared web API client without waiting for the result. The request also
 * carries the client and framework ids, the config version and revision, and the app label and
 * version. The database read holds the analytics lock, so it cannot overlap other code that
 * synchronises on the same lock object. The boolean result says only whether a send was queued;
 * the callback deals with success or failure later and receives the same record list.
 */
package app.sync2;

import analytics.storage.AnalyticsDatabase;
import analytics.storage.SyncLocks;
import app.common.AppInfo;
import app.network.ApiUtils;
import app.sync.upload.AnalyticsCallback;
import app.sync.upload.AnalyticsUploader;
import app.sync.upload.EventSyncCallback;
import app.webapi.WebApiClient;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestAnalytics;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.AnalyticsModel;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Call;

public class AnalyticsTask implements Callable {

    public final AnalyticsUploader uploader;

    public AnalyticsTask(AnalyticsUploader uploader) {
        this.uploader = uploader;
    }

    /** Returns true when an analytics upload was started. */
    @Override
    public Object call() {
        List<AnalyticsModel> metrics;
        // Only the read is inside the lock; building and sending the request happen after it is
        // released.
        synchronized (SyncLocks.ANALYTICS) {
            metrics = new AnalyticsDatabase(uploader.context).getUnsentAnalytics();
        }

        if (ApiUtils.isNotEmpty(metrics)) {
            RequestAnalytics requestAnalytics = new RequestAnalytics(uploader.frameworkData.getClientId(),
                    uploader.frameworkData.getFrameworkId(),
                    metrics,
                    uploader.config.getConfigVersion(),
                    uploader.config.getConfigRevision(),
                    AppInfo.getAppLabel(uploader.context, uploader.frameworkData),
                    AppInfo.getAppVersion(uploader.context));

            // The callback gets the exact list placed in the request, not a new query, so it
            // refers to the records that were actually sent.
            final EventSyncCallback eventSyncCallback = new EventSyncCallback(uploader, metrics);

            Call<Object> call = WebApiClient.getInstance(uploader.config).webApi.sendFrameworkAnalytics(uploader.frameworkData.getAuthenticationToken(), requestAnalytics);

            // The URL is read from the built call before it is enqueued and is passed to the
            // callback.
            final String url = call.request().url().toString();

            new Gson().toJson(requestAnalytics);

            // enqueue returns at once, so returning true means the call was queued, not that it
            // succeeded.
            call.enqueue(new AnalyticsCallback(uploader, eventSyncCallback, url));
            return true;
        } else {
            // When the list is empty, as judged by ApiUtils.isNotEmpty, no request is built and
            // nothing is sent.
            return false;
        }
    }
}
