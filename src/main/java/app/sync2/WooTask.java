/*
 * Reads the unsent WOO records under their lock and, when there are any, sends them in one request
 * through the shared web API client without waiting for the result. The request also carries the
 * client, framework, config and app identity, plus the formatted WOO generation timestamp held in
 * preferences. The method returns true once the call is queued and false when nothing is unsent.
 * The outcome of the upload is left to the callbacks.
 */
package app.sync2;

import analytics.storage.SyncLocks;
import analytics.storage.WooDatabase;
import app.common.AppInfo;
import app.common.SdkDateUtils;
import app.network.ApiUtils;
import app.sync.upload.AnalyticsUploader;
import app.sync.upload.TaskSyncCallback;
import app.sync.upload.WoosCallback;
import app.webapi.WebApiClient;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestWoo;
import com.norrilor.serendipity.internal.servicelayer.serialisable.woo.RetrofitWoO;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Call;

public class WooTask implements Callable {

    public final AnalyticsUploader uploader;

    public WooTask(AnalyticsUploader uploader) {
        this.uploader = uploader;
    }

    /** Returns true when a WOO upload was started. */
    @SuppressWarnings("unchecked")
    @Override
    public Object call() {
        List<RetrofitWoO> wooRequests;
        synchronized (SyncLocks.WOOS) {
            wooRequests = new WooDatabase(uploader.context).getUnsentWoos();
        }

        if (ApiUtils.isNotEmpty(wooRequests)) {
            // If WOO_GENERATION_TIMESTAMP was never stored, the default 0 is formatted and sent as
            // the generation time.
            RequestWoo requestWoo = new RequestWoo(uploader.frameworkData.getClientId(),
                    uploader.frameworkData.getFrameworkId(),
                    wooRequests,
                    uploader.config.getConfigVersion(),
                    uploader.config.getConfigRevision(),
                    AppInfo.getAppLabel(uploader.context, uploader.frameworkData),
                    AppInfo.getAppVersion(uploader.context),
                    SdkDateUtils.formatMillis(uploader.config.preferences.getLong("WOO_GENERATION_TIMESTAMP", 0L)));

            // The sync callback keeps the same list that goes into the request.
            final TaskSyncCallback wooSync = new TaskSyncCallback(uploader, wooRequests);

            Call<Object> call = WebApiClient.getInstance(uploader.config).webApi.sendWoos(uploader.frameworkData.getAuthenticationToken(), requestWoo);

            // The URL is taken from the built call and passed to WoosCallback together with the
            // sync callback.
            final String url = call.request().url().toString();

            new Gson().toJson(requestWoo);

            // enqueue does not block, so the true returned below reflects only that the call was
            // queued.
            call.enqueue(new WoosCallback(uploader, wooSync, url));

            return true;
        } else {
            return false;
        }
    }
}
