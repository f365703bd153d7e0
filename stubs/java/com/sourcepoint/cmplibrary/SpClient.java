// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.SpClient: the app's consent callbacks.
package com.sourcepoint.cmplibrary;

import android.view.View;

import com.sourcepoint.cmplibrary.model.exposed.ActionType;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;

import org.json.JSONObject;

public interface SpClient {

    void onMessageReady(JSONObject message);

    void onError(Throwable error);

    void onConsentReady(SPConsents consents);

    void onAction(View view, ActionType actionType);

    void onUIFinished(View view);

    void onUIReady(View view);
}
