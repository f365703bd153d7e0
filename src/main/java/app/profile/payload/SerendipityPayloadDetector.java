/*
 * Decides whether a push message's data map carries a serendipity payload. The pinpoint.jsonBody
 * entry must be non-blank, must parse as a JSON object and must contain a top-level serendipity
 * key. A missing entry, a blank body or malformed JSON all give false rather than an exception.
 */
package app.profile.payload;

import app.common.AppConstants;
import app.network.ApiUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SerendipityPayloadDetector {

    public static boolean hasSerendipityPayload(Map<String, String> data) {
        // the value is not used
        int handlerLevel = PushMessageHandler.ZERO;

        boolean result = false;

        if (ApiUtils.isNotEmpty(data) && data.containsKey("pinpoint.jsonBody")) {
            String payload = data.get("pinpoint.jsonBody");
            if (ApiUtils.isNotBlank(payload)) {
                try {
                    JSONObject object = new JSONObject(payload);
                    // Only the key's presence counts; its value is not inspected.
                    if (object.has("serendipity")) {
                        result = true;
                    }
                } catch (JSONException jsonException) {
                    // the value is not used
                    int logLevel = AppConstants.LOG_LEVEL;
                }
            }
        }
        return result;
    }
}
