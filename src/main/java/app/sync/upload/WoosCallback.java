/*
 * Turns the Retrofit outcome of a woos upload into a ResultCallback call. A 2xx response reports
 * success. An error response or a transport failure reports failure and appends an APIError tagged
 * "woos" to the journey events for the current day of the year.
 */
package app.sync.upload;

import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.common.SdkDateUtils;
import app.network.ApiUtils;
import app.callbacks.ResultCallback;

public class WoosCallback implements Callback<Object> {
    public final ResultCallback listener;
    public final AnalyticsUploader uploader;
    public final String source;

    public WoosCallback(AnalyticsUploader uploader, ResultCallback callback, String source) {
        this.uploader = uploader;
        this.listener = callback;
        this.source = source;
    }

    @Override
    public void onResponse(Call<Object> call, Response<Object> response) {
        if (response.isSuccessful()) {

            new Gson().toJson(response.body());
            listener.onSuccess();
        } else {
            // lock down further sends and record the error
            ApiUtils.getErrorBodyString(response);
            // Only the error-response path sets this expiry, and it sets it before the listener
            // runs.
            uploader.config.setLockDownExpiry(21600L);
            listener.onFailure();
            // The listener's storage update happens before the error is logged, so it is not
            // skipped if serialising or saving the APIError throws.
            uploader.config.updateJourneyEvent(uploader.context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("woos", response.code(), SdkDateUtils.formatMillis(System.currentTimeMillis()), 1),APIError.class));
        }
    }

    @Override
    public void onFailure(Call<Object> call, Throwable t) {
        // record the failed request
        listener.onFailure();
        // A transport failure has no status code, so 499 is logged in its place and no lock-down
        // is applied.
        uploader.config.updateJourneyEvent(uploader.context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("woos", 499, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1),APIError.class));
    }
}
