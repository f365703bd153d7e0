package app.framework.tasks;

import android.content.Context;
import android.os.Build;

import app.sync.upload.FrameworkInitialiser;
import app.sync.upload.FrameworkManager;
import app.sync.upload.RegistrationCallback;
import app.callbacks.ValueHolder;
import app.webapi.WebApiClient;
import app.storage.AppPreferences;
import analytics.storage.SyncLocks;
import app.network.ApiUtils;

import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.internal.servicelayer.enums.FrameworkInitialisationError;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestRegistration;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseRegistration;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;

import retrofit2.Call;

/**
 * Runnable that registers the framework, refreshes it, or re-authenticates it, depending on the
 * stored framework data and token state.
 */
public class InitialiseTask implements Runnable {

  public final Context context;
  public final ClientConfiguration configuration;
  public final AppPreferences storage;

  public InitialiseTask(AppPreferences storage, Context context, ClientConfiguration configuration) {
    this.storage = storage;
    this.context = context;
    this.configuration = configuration;
  }

  @Override
  public void run() {
    final FrameworkManager manager = new FrameworkManager();

    // Expiry is in epoch milliseconds. A missing value reads as 0, so with no stored teapot error
    // initialisation always proceeds.
    long expiry = storage.preferences.getLong("TEAPOT_EXPIRY", 0L);
    boolean teaPotErrorNotExpired = System.currentTimeMillis() < expiry;
    // Initialising waits until a previously received teapot error has expired.
    if (!teaPotErrorNotExpired) {
      final ValueHolder<FrameworkInitialisationError> callback =
        new FrameworkBootstrap.TaskCallback(context, storage) {
          @Override
          public void onResult(FrameworkInitialisationError result) {
            // Fails fast on a null result.
            result.ordinal();
          }
        };
      FrameworkInitialiser initialiser = manager.initialiser;
      SyncLocks.initialise(context);
      context.getSharedPreferences("norrilor_quick_shared_preferences", 0).getBoolean("IS_NEW_INSTALLATION", false);
      context.getSharedPreferences("norrilor_quick_shared_preferences", 0).edit()
        .putBoolean("IS_NEW_INSTALLATION", true).apply();
      AppPreferences preferences = new AppPreferences(context);
      FrameworkData data = preferences.getFrameworkData();
      // With no stored framework data, a fresh registration is sent using data built from the
      // client configuration.
      if (data == null) {
        FrameworkData newData = new FrameworkData(configuration);
        String signature = newData.getClientConfiguration().getSignature();
        String clientId = newData.getClientId();
        String secret = newData.getSecret();
        String appName;
        try {
          appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
          // If the label lookup fails, a fixed name is used so that the registration request is
          // still sent.
          appName = "Android Framework";
        }
        // A null signature is sent as an empty string.
        RequestRegistration registration = new RequestRegistration(clientId, secret, appName, "5.1.4",
          signature == null ? "" : signature, "Android",
          Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);
        Call<ResponseRegistration> call = WebApiClient.getInstance(preferences).service.register(registration);
        long startTime = System.nanoTime();
        // The request runs asynchronously. The callback receives the new data and the start time
        // in nanoseconds.
        call.enqueue(new RegistrationCallback(initialiser, startTime, context, preferences, newData, callback));
      } else if (ApiUtils.isNotBlank(data.getAuthenticationToken()) && preferences.isAuthenticationValid()) {
        initialiser.fetchConfig(context, preferences, data, callback);
      } else {
        initialiser.authenticate(context, preferences, data, callback);
      }
    }
  }
}
