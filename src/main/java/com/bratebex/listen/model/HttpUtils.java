package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends JSON writes to the subscriptions service off the calling thread, with the user's token in
 * the Authorization header as the feeds send it, and reports each answer to the listener.
 */
public class HttpUtils {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public interface ResponseListener {
        void onSuccess(String url, JSONObject body);

        void onFailure(String url, String httpMethod, int statusCode);
    }

    private final OkHttpClient client = new OkHttpClient();
    private ResponseListener listener;

    public void setResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    public void post(String url, String jsonBody) {
        send(request(url).post(RequestBody.create(JSON, jsonBody)).build());
    }

    public void delete(String url) {
        send(request(url).delete().build());
    }

    private Request.Builder request(String url) {
        Request.Builder builder = new Request.Builder().url(url).addHeader("Content-Type", "application/json");
        String token = ListenMainApplication.getInstance().getAuthorizationToken();
        if (token != null) {
            builder.addHeader("Authorization", token);
        }
        return builder;
    }

    /**
     * A 2xx answer with a JSON object body is a success; anything else, and a failed call (code
     * 0), is a failure.
     */
    private void send(final Request request) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpUtils " + request.method() + " " + request.url() + ": " + e.getMessage());
                if (listener != null) listener.onFailure(request.url().toString(), request.method(), 0);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                response.close();
                JSONObject body = null;
                if (response.isSuccessful()) {
                    try {
                        body = new JSONObject(text);
                    } catch (JSONException e) {
                        Log.e("HttpUtils: " + e.getMessage());
                    }
                }
                if (listener == null) return;
                if (body != null) {
                    listener.onSuccess(request.url().toString(), body);
                } else {
                    listener.onFailure(request.url().toString(), request.method(), response.code());
                }
            }
        });
    }
}
