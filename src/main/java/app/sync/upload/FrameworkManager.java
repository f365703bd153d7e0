/*
 * Offers blocking versions of the authentication and config calls, plus a postcode code lookup;
 * each waits in Call.execute on the calling thread. All three network methods read credentials
 * from the FrameworkData saved in settings. Each reports success only for a 2xx response. An error
 * status sets a lockdown expiry of 21600 and logs an APIError with the real code. An IOException
 * logs an APIError with 499 and leaves the lockdown untouched. refresh and isPoiFetchAllowed use
 * the lockdown and token checks in settings to decide whether to reach the server,
 * reauthenticating first when the token is not valid.
 */
package app.sync.upload;

import app.common.ConnectivityCheck;
import app.common.SdkDateUtils;
import app.network.ApiUtils;
import app.storage.AppPreferences;
import app.webapi.WebApiClient;

import android.content.Context;
import android.util.Pair;

import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestAuthentication;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestConfig;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseAuthentication;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseConfig;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseRalderen;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class FrameworkManager {

    public static final int DEFAULT;

    public final FrameworkInitialiser initialiser = new FrameworkInitialiser();

    static {
        DEFAULT = 0;
    }

    /**
     * Counts "count_config" before sending, so failed attempts are counted too. Returns true only
     * when a 2xx body has been passed to saveConfig. It returns false on an error status or an
     * IOException.
     */
    public static boolean fetchConfig(final Context context, final AppPreferences settings) {
        long startNanos;
        Response<ResponseConfig> response;
        boolean status = false;
        settings.saveStatus(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), "count_config");
        FrameworkData frameworkData = settings.getFrameworkData();
        final RequestConfig requestConfig = new RequestConfig(frameworkData.getClientId(), frameworkData.getFrameworkId(), settings.getConfigVersion());
        Call<ResponseConfig> call = WebApiClient.getInstance(settings).webApi.getConfig(frameworkData.getAuthenticationToken(), requestConfig);
        startNanos = System.nanoTime();
        try {
            // Blocks until a response arrives or an IOException is thrown.
            response = call.execute();
            if (response.isSuccessful()) {
                ResponseConfig configResponse = response.body();
                settings.saveConfig(configResponse);
                status = true;
            } else {
                int statusCode = response.code();
                ApiUtils.getErrorBodyString(response);
                settings.setLockDownExpiry(21600L);
                settings.updateJourneyEvent(context, (SdkDateUtils.getDayOfYear(System.currentTimeMillis())), new Gson().toJson(new APIError("CONFIG", statusCode, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
            }
        } catch (IOException e) {
            settings.updateJourneyEvent(context, (SdkDateUtils.getDayOfYear(System.currentTimeMillis())), new Gson().toJson(new APIError("CONFIG", 499, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
        }
        return status;
    }

    /**
     * Takes no credentials as arguments; it reads them from settings. On success it writes the new
     * token and expiry into that FrameworkData and saves it, so callers holding an older copy must
     * reload getFrameworkData, as refresh does.
     */
    public static boolean reauthenticate(final Context context, final AppPreferences settings) {
        long startNanos;
        Response<ResponseAuthentication> response;
        boolean status = false;
        FrameworkData frameworkData = settings.getFrameworkData();
        final RequestAuthentication requestAuth = new RequestAuthentication(frameworkData.getClientId(), frameworkData.getFrameworkId(), frameworkData.getPassword(), settings.getConfigVersion(), settings.getConfigRevision());
        Call<ResponseAuthentication> call = WebApiClient.getInstance(settings).webApi.auth(requestAuth);

        startNanos = System.nanoTime();
        try {
            response = call.execute();
            if (response.isSuccessful()) {
                ResponseAuthentication authResponse = response.body();
                frameworkData.setAuthenticationToken(authResponse.getAuthenticationToken());
                frameworkData.setExpiresIn(authResponse.getExpiresIn());
                settings.setTokenExpiry(authResponse.getExpiresIn());
                settings.saveFrameworkData(frameworkData);
                status = true;
            } else {
                int statusCode = response.code();
                ApiUtils.getErrorBodyString(response);
                settings.setLockDownExpiry(21600L);
                settings.updateJourneyEvent(context, (SdkDateUtils.getDayOfYear(System.currentTimeMillis())), new Gson().toJson(new APIError("authorisation", statusCode, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
            }
        } catch (IOException e) {
            settings.updateJourneyEvent(context, (SdkDateUtils.getDayOfYear(System.currentTimeMillis())), new Gson().toJson(new APIError("authorisation", 499, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
        }
        return status;
    }

    /**
     * Holds AnalyticsUploader.LOCK across the whole check, authenticate and upload sequence, so
     * other code locking on it cannot interleave. Nothing runs while offline or locked down. A
     * failed reauthentication returns before any tasks run.
     */
    public void refresh(Context context, AppPreferences settings) {
        AnalyticsUploader analyticsUploader = new AnalyticsUploader(context, settings);
        synchronized (AnalyticsUploader.LOCK) {
            if (ConnectivityCheck.isConnected(analyticsUploader.context) && !analyticsUploader.config.isLockedDown()) {
                // authenticate if auth_token is not valid
                if (!analyticsUploader.config.isTokenValid()) {
                    if (!reauthenticate(analyticsUploader.context, analyticsUploader.config)) {
                        return;
                    }
                    // update framework data
                    analyticsUploader.frameworkData = analyticsUploader.config.getFrameworkData();
                }
                // Upload the data here
                analyticsUploader.runTasks();
            }
        }
    }

    /**
     * Client points may be fetched while no lockdown holds and a valid token is held or renewed.
     */
    public static boolean isPoiFetchAllowed(final Context context, final AppPreferences settings) {
        // Short-circuit order matters: no request is made while locked down, and the blocking
        // reauthenticate call runs only when the stored token is not valid.
        return !settings.isLockedDown() && (settings.isTokenValid() || reauthenticate(context, settings));
    }

    /**
     * Returns a pair of a success flag and the response body; the body stays null whenever the
     * flag is false. When ApiUtils.isNotEmpty rejects the postcode list, it returns (false, null)
     * at once, with no request and no journey event.
     */
    public static Pair<Boolean, ResponseRalderen> fetchRalderenCodes(final Context context, final AppPreferences settings, final String countryCode, final List<String> postcodes) {
        long startNanos;
        Response<ResponseRalderen> response;
        boolean status = false;
        ResponseRalderen ralderenResponse = null;
        if (!ApiUtils.isNotEmpty(postcodes)) {
            return new Pair<>(status, ralderenResponse);
        }
        FrameworkData frameworkData = settings.getFrameworkData();
        Call<ResponseRalderen> call = WebApiClient.getInstance(settings).webApi.getRalderenCodes(frameworkData.getAuthenticationToken(), frameworkData.getClientId(), 1, countryCode, postcodes);
        startNanos = System.nanoTime();
        try {
            response = call.execute();
            if (response.isSuccessful()) {
                ralderenResponse = response.body();
                status = true;
            } else {
                int statusCode = response.code();
                ApiUtils.getErrorBodyString(response);
                // As in the other calls, an error status sets a lockdown expiry of 21600 before
                // logging under "ralderen".
                settings.setLockDownExpiry(21600L);
                settings.updateJourneyEvent(context, (SdkDateUtils.getDayOfYear(System.currentTimeMillis())), new Gson().toJson(new APIError("ralderen", statusCode, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
            }
        } catch (IOException e) {
            settings.updateJourneyEvent(context, (SdkDateUtils.getDayOfYear(System.currentTimeMillis())), new Gson().toJson(new APIError("ralderen", 499, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
        }
        return new Pair<>(status, ralderenResponse);
    }
}
