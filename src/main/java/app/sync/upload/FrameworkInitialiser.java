/*
 * Runs the asynchronous start-up chain against the web API. A successful registration, reported
 * through RegistrationCallback, leads to authentication, and a successful authentication leads to
 * a config fetch. Each step passes the same FrameworkData, AppPreferences and ValueHolder along.
 * Each success saves what the server returned into settings before the next call starts, so later
 * steps read the new credentials and token. A failing step stops the chain, writes an
 * initialisation error into the holder and records an APIError journey event for today's day of
 * year, with 499 when no HTTP status exists. Only the config step signals completion, through
 * TaskCallback.onSuccess.
 */
package app.sync.upload;

import app.callbacks.ValueHolder;
import app.common.SdkDateUtils;
import app.framework.tasks.FrameworkBootstrap.TaskCallback;
import app.network.ApiUtils;
import app.storage.AppPreferences;
import app.webapi.WebApiClient;

import android.content.Context;

import com.norrilor.serendipity.internal.servicelayer.enums.FrameworkInitialisationError;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestAuthentication;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestConfig;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseAuthentication;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseConfig;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseRegistration;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.google.gson.Gson;

import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FrameworkInitialiser {

    public static final String TAG;

    static {
        TAG = "c";
    }

    public FrameworkInitialiser() {
    }

    /**
     * Builds the auth request from the client id, framework id and password in frameworkData, plus
     * the config version and revision in settings. It then enqueues the request, so the result
     * arrives later on Retrofit's callback, not as a return value. A 2xx response goes to
     * onAuthSuccess, which continues with fetchConfig. Any other status, or a transport failure,
     * ends the chain with AUTHENTICATION_FAIL.
     */
    public final void authenticate(final Context context, final AppPreferences settings, final FrameworkData frameworkData, final ValueHolder<FrameworkInitialisationError> callback) {
        final long startNanos;
        final RequestAuthentication requestAuth = new RequestAuthentication(frameworkData.getClientId(), frameworkData.getFrameworkId(), frameworkData.getPassword(), settings.getConfigVersion(), settings.getConfigRevision());
        Call<ResponseAuthentication> call = WebApiClient.getInstance(settings).webApi.auth(requestAuth);

        startNanos = System.nanoTime();
        call.enqueue(new Callback<ResponseAuthentication>() {
            @Override
            public void onResponse(Call<ResponseAuthentication> call, Response<ResponseAuthentication> response) {
                if (response.isSuccessful()) {
                    onAuthSuccess(context, settings, frameworkData, callback, response);
                } else {
                    onAuthFailure(context, settings, callback, response);
                }
            }

            @Override
            public void onFailure(Call<ResponseAuthentication> call, Throwable t) {
                // No response arrived, so 499 stands in as the logged status. The "count_auth"
                // counter is saved for today just as on an error status.
                callback.setValue(FrameworkInitialisationError.AUTHENTICATION_FAIL);
                settings.saveStatus(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), "count_auth");
                settings.updateJourneyEvent(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("authorisation", 499, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
            }
        });
    }

    /**
     * The token and its lifetime are written into frameworkData and also saved into settings
     * before fetchConfig runs. fetchConfig reads the token from frameworkData, while the
     * synchronous calls in FrameworkManager read it back from settings.
     */
    private void onAuthSuccess(Context context, AppPreferences settings, FrameworkData frameworkData, ValueHolder<FrameworkInitialisationError> callback, Response<ResponseAuthentication> response) {
        ResponseAuthentication authResponse = response.body();
        frameworkData.setAuthenticationToken(authResponse.getAuthenticationToken());
        frameworkData.setExpiresIn(authResponse.getExpiresIn());
        settings.setTokenExpiry(authResponse.getExpiresIn());
        settings.saveFrameworkData(frameworkData);
        fetchConfig(context, settings, frameworkData, callback);
    }

    /**
     * Only the HTTP status code, for example 401, reaches the logged APIError; the string built
     * from the error body is not kept.
     */
    private void onAuthFailure(Context context, AppPreferences settings, ValueHolder<FrameworkInitialisationError> callback, Response<ResponseAuthentication> response) {
        int statusCode = response.code();
        ApiUtils.getErrorBodyString(response);
        callback.setValue(FrameworkInitialisationError.AUTHENTICATION_FAIL);
        settings.saveStatus(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), "count_auth");
        settings.updateJourneyEvent(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("authorisation", statusCode, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
    }

    /**
     * Sends the config request with the token held in frameworkData, so it must run after
     * authentication has set that token. Unlike FrameworkManager.fetchConfig, the "count_config"
     * counter is saved only when the response is successful.
     */
    public final void fetchConfig(final Context context, final AppPreferences settings, final FrameworkData frameworkData, final ValueHolder<FrameworkInitialisationError> callback) {
        final long startNanos;
        final RequestConfig requestConfig = new RequestConfig(frameworkData.getClientId(), frameworkData.getFrameworkId(), settings.getConfigVersion());
        Call<ResponseConfig> call = WebApiClient.getInstance(settings).webApi.getConfig(frameworkData.getAuthenticationToken(), requestConfig);
        startNanos = System.nanoTime();
        call.enqueue(new Callback<ResponseConfig>() {
            @Override
            public void onResponse(Call<ResponseConfig> call, Response<ResponseConfig> response) {
                if (response.isSuccessful()) {
                    settings.saveStatus(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), "count_config");
                    onConfigSuccess(context, settings, callback, response);
                } else {
                    onConfigFailure(context, settings, callback, response);
                }
            }

            @Override
            public void onFailure(Call<ResponseConfig> call, Throwable t) {
                callback.setValue(FrameworkInitialisationError.GET_CONFIG_FAIL);
                settings.updateJourneyEvent(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("config", 499, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
            }
        });
    }

    /**
     * The config is stored, the framework is marked registered and the install time is stamped
     * before the callback fires, so whatever the TaskCallback triggers sees the registered state.
     * The cast requires the holder handed to the chain to be a TaskCallback; any other ValueHolder
     * throws ClassCastException here.
     */
    private void onConfigSuccess(Context context, AppPreferences settings, ValueHolder<FrameworkInitialisationError> callback, Response<ResponseConfig> response) {
        ResponseConfig configResponse = response.body();
        settings.saveConfig(configResponse);
        settings.setFrameworkRegistered(true);
        settings.setInstalledEpoch(System.currentTimeMillis());
        // Registration, authentication and config are done: let the initialisation callback continue
        ((TaskCallback) callback).onSuccess();
    }

    /**
     * An error status ends the chain with GET_CONFIG_FAIL and logs the real status code under
     * "config".
     */
    private void onConfigFailure(Context context, AppPreferences settings, ValueHolder<FrameworkInitialisationError> callback, Response<ResponseConfig> response) {
        int statusCode = response.code();
        ApiUtils.getErrorBodyString(response);
        callback.setValue(FrameworkInitialisationError.GET_CONFIG_FAIL);
        settings.updateJourneyEvent(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("config", statusCode, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
    }

    /**
     * Stores the server-issued framework id and password, then clears any backoff left by an
     * earlier 418 failure by setting it to 0. Authentication then starts with the updated
     * frameworkData, so the new credentials are used at once.
     */
    void onRegisterSuccess(Context context, AppPreferences settings, FrameworkData frameworkData, ValueHolder<FrameworkInitialisationError> callback, Response<ResponseRegistration> response) {
        ResponseRegistration registrationResponse = response.body();
        frameworkData.setFrameworkId(registrationResponse.getFrameworkID());
        frameworkData.setPassword(registrationResponse.getFrameworkPassword());
        settings.saveFrameworkData(frameworkData);
        settings.setRegistrationBackoff(0L);
        authenticate(context, settings, frameworkData, callback);
    }

    /**
     * The journey event is logged for every error status before the error is chosen. 418 maps to
     * TEAPOT and sets a backoff; every other status maps to REGISTER_FAIL.
     */
    void onRegisterFailure(Context context, AppPreferences settings, ValueHolder<FrameworkInitialisationError> callback, Response<ResponseRegistration> response) {
        int statusCode = response.code();
        ApiUtils.getErrorBodyString(response);
        settings.updateJourneyEvent(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("registration", statusCode, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
        FrameworkInitialisationError error;
        if (statusCode == 418) {
            // 418: hold off the next registration attempt by a random interval
            settings.setRegistrationBackoff(new Random().nextInt(10800) + 10800);
            error = FrameworkInitialisationError.TEAPOT;
        } else {
            error = FrameworkInitialisationError.REGISTER_FAIL;
        }
        callback.setValue(error);
    }

}
