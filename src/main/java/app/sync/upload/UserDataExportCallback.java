/*
 * Handles the result of a user-data export request. A 2xx response passes the export id from the
 * body to the listener's onSuccess. An error status or transport failure reports NETWORK_ERROR and
 * logs an APIError under "export", with 499 when no response arrived.
 */
package app.sync.upload;

import app.common.SdkDateUtils;
import app.network.ApiUtils;
import app.storage.AppPreferences;

import android.content.Context;

import com.norrilor.serendipity.api.userdata.UserDataError;
import com.norrilor.serendipity.api.userdata.UserDataListener;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseExport;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserDataExportCallback implements Callback<ResponseExport> {
    public final long startNanos;
    public final UserDataListener listener;
    public final AppPreferences settings;
    public final Context context;

    public UserDataExportCallback(FrameworkInitialiser initialiser, long startNanos, UserDataListener listener, AppPreferences settings, Context context) {
        this.startNanos = startNanos;
        this.listener = listener;
        this.settings = settings;
        this.context = context;
    }

    @Override
    public void onResponse(Call<ResponseExport> call, Response<ResponseExport> response) {
        if (response.isSuccessful()) {
            ResponseExport exportResponse = response.body();
            // The body is used directly, so a successful response must carry one or this throws
            // NullPointerException.
            listener.onSuccess(exportResponse.getExportId());
        } else {
            int statusCode = response.code();
            ApiUtils.getErrorBodyString(response);
            // Any non-2xx status, for example 500, reaches the listener only as NETWORK_ERROR; the
            // code itself survives only in the journey event.
            listener.onError(UserDataError.NETWORK_ERROR, "Network error");
            settings.updateJourneyEvent(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("export", statusCode, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
        }
    }

    @Override
    public void onFailure(Call<ResponseExport> call, Throwable t) {
        listener.onError(UserDataError.NETWORK_ERROR, "Network error");
        settings.updateJourneyEvent(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("export", 499, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
    }
}
