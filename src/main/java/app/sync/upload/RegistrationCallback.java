/*
 * Retrofit callback for the registration request that hands the outcome to a FrameworkInitialiser.
 * A 2xx response goes to onRegisterSuccess, which saves the issued credentials and starts
 * authentication. An error status goes to onRegisterFailure. A transport failure is handled here
 * directly.
 */
package app.sync.upload;

import app.callbacks.ValueHolder;
import app.common.SdkDateUtils;
import app.storage.AppPreferences;

import android.content.Context;

import com.norrilor.serendipity.internal.servicelayer.enums.FrameworkInitialisationError;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseRegistration;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationCallback implements Callback<ResponseRegistration> {

    public final FrameworkInitialiser initialiser;
    public final long startNanos;
    public final Context context;
    public final AppPreferences settings;
    public final FrameworkData frameworkData;
    /**
     * A raw ValueHolder that is passed on through the chain; the config step later casts it to
     * TaskCallback.
     */
    public final ValueHolder callback;

    public RegistrationCallback(FrameworkInitialiser initialiser, long startNanos, Context context, AppPreferences settings, FrameworkData frameworkData, ValueHolder callback) {
        this.initialiser = initialiser;
        this.startNanos = startNanos;
        this.context = context;
        this.settings = settings;
        this.frameworkData = frameworkData;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseRegistration> call, Response<ResponseRegistration> response) {
        if (response.isSuccessful()) {
            initialiser.onRegisterSuccess(context, settings, frameworkData, callback, response);
        } else {
            initialiser.onRegisterFailure(context, settings, callback, response);
        }
    }

    @Override
    public void onFailure(Call<ResponseRegistration> call, Throwable t) {
        // No backoff is set here, because the 418 case can only be seen in a response. 499 stands
        // in as the status for the journey event.
        callback.setValue(FrameworkInitialisationError.REGISTER_FAIL);
        settings.updateJourneyEvent(context, (SdkDateUtils.getDayOfYear(System.currentTimeMillis())), new Gson().toJson(new APIError("registration", 499, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
    }
}
