package app.sdk.internal.core.tasks;

import android.content.Context;

import app.framework.tasks.SdkState;
import app.profile.payload.PushMessageHandler;
import app.storage.AppPreferences;
import app.network.ApiUtils;

import java.util.Map;

import org.json.JSONException;

/**
 * Runnable that stores the cloud messaging token and passes the push parameters on to the push
 * message handler.
 */
public class MessageReceivedTask implements Runnable {

  public final Context context;
  public final String token;
  public final Map params;

  public MessageReceivedTask(SdkState sdkState, Context context, String token, Map params) {
    this.context = context;
    this.token = token;
    this.params = params;
  }

  @Override
  public void run() {
    AppPreferences storage = new AppPreferences(context);

    // A blank token leaves any previously stored token in place. The push payload may still be
    // handled below.
    if (ApiUtils.isNotBlank(token)) {
      storage.preferences.new Editor().putString("CLOUD_MESSAGING_TOKEN", token).apply();
    }

    // The token is only uploaded for a registered framework whose user consented.
    if (storage.isFrameworkRegistered() && storage.isUserConsentGranted()) {
      PushMessageHandler handler = new PushMessageHandler(context, storage);
      try {
        handler.handlePush(params);
      } catch (JSONException e) {
        // The upload is skipped when the payload cannot be built.
      }
    }
  }
}
