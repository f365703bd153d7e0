package app.framework.tasks;

import android.content.Context;

import app.sync.upload.FrameworkInitialiser;
import app.sync.upload.UserDataExportCallback;
import app.webapi.WebApiClient;
import app.storage.AppPreferences;

import com.norrilor.serendipity.api.userdata.UserDataError;
import com.norrilor.serendipity.api.userdata.UserDataListener;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseExport;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;

import retrofit2.Call;

/**
 * Runnable that requests a user data export for the registered framework. Both the result and any
 * errors go to the listener.
 */
public class ExportDataTask implements Runnable {

  public final SdkState sdkState;
  public final UserDataListener listener;
  public final Context context;

  public ExportDataTask(SdkState sdkState, UserDataListener listener, Context context) {
    this.sdkState = sdkState;
    this.listener = listener;
    this.context = context;
  }

  @Override
  public void run() {
    // Without a listener there is nowhere to report, so no request is made.
    if (listener == null) {
      return;
    }

    AppPreferences storage = new AppPreferences(context);

    if (storage.isFrameworkRegistered()) {
      FrameworkInitialiser initialiser = sdkState.core.initialiser;
      FrameworkData data = storage.getFrameworkData();
      // When registered but with no stored data, the error is also NOT_INITIALISED, but with a
      // different message than the unregistered case.
      if (data == null) {
        listener.onError(UserDataError.NOT_INITIALISED, "Initialise not called");
      } else {
        Call<ResponseExport> call = WebApiClient.getInstance(storage).service
          .getFWExportDataId(data.getAuthenticationToken(), data.getClientId(), data.getFrameworkId());
        long startTime = System.nanoTime();
        // The response is handled asynchronously by the callback, which uses the initialiser from
        // the shared SDK state.
        call.enqueue(new UserDataExportCallback(initialiser, startTime, listener, storage, context));
      }
    } else {
      listener.onError(
        UserDataError.NOT_INITIALISED, "Serendipity has not been initialised");
    }
  }
}
