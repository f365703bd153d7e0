/*
 * Reads the unsent journeys under the journeys lock and, when there are any, wraps them in a
 * service-layer request. The request also carries the client, framework, app and config identity
 * and goes to the uploader's postAnalytics under "core" and "contextual_journeys". A list callback
 * that holds the same journeys goes with it. When nothing is unsent, no request is built and call
 * returns false.
 */
package app.sync2;

import analytics.storage.JourneyDatabase;
import analytics.storage.SyncLocks;
import app.common.AppInfo;
import app.network.ApiUtils;
import app.sync.upload.AnalyticsUploader;
import app.sync.upload.ListSyncCallback;
import com.norrilor.serendipity.internal.journey.Journey;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestServiceLayer;

import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public class JourneysTask implements Callable {

    public final AnalyticsUploader uploader;

    public JourneysTask(AnalyticsUploader uploader) {
        this.uploader = uploader;
    }

    /** Returns true when a journeys upload was started. */
    @Override
    public Object call() {
        List<Journey> journeys;
        synchronized (SyncLocks.JOURNEYS) {
            journeys = new JourneyDatabase(uploader.context).getUnsentJourneys();
        }

        if (ApiUtils.isNotEmpty(journeys)) {
            RequestServiceLayer requestServiceLayer = new RequestServiceLayer(uploader.frameworkData.getClientId(),
                    uploader.frameworkData.getFrameworkId(),
                    AppInfo.getAppLabel(uploader.context, uploader.frameworkData),
                    AppInfo.getAppVersion(uploader.context),
                    uploader.config.getConfigVersion(),
                    uploader.config.getConfigRevision());

            // The journey list is attached through setBimbles, and the same list is given to the
            // callback below.
            requestServiceLayer.setBimbles(journeys);

            final ListSyncCallback journeySyncCallback = new ListSyncCallback(uploader, journeys);
            // Returning true means the request was handed to postAnalytics, not that the server
            // accepted it.
            uploader.postAnalytics(requestServiceLayer, journeySyncCallback, "core", "contextual_journeys");

            return true;
        } else {
            return false;
        }
    }
}
