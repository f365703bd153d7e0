/*
 * Links the user's Alexa account to this app's skill and then enables the skill, using one lazily
 * created instance whose credentials are loaded from the global config. For a first link,
 * getAlexaAppToAppIntent opens a consent page, the redirect that comes back is stored with
 * setLink, and linkAppToApp checks its state. It then works on a background thread: it fetches an
 * authorization code from the app's backend, exchanges the redirect code for Amazon tokens, saves
 * the refresh token in settings and posts the enablement request. For an already linked user, init
 * uses the saved refresh token to get a new access token and repeats the enablement with a fresh
 * backend code. Progress and results go to the optional listener, and STATUS becomes SKILL_ENABLED
 * once a response reports ENABLED.
 */
package com.bratebex.listen.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AmazonAccessTokenItem;
import com.bratebex.listen.model.AuthCodeItem;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AlexaAccountManager {

    // Uri to handle received app to app calls
    private Uri link;

    // Alexa skill status
    public int STATUS;
    /**
     * STATUS starts as SKILL_DISABLED in getInstance, and the code shown only ever changes it to
     * SKILL_ENABLED, never back.
     */
    public static final int SKILL_ENABLED = 0;
    public static final int SKILL_DISABLED = 1;

    // App to app linking is only used when the installed Alexa app is newer than this version code
    private int REQUIRED_MINIMUM_VERSION_CODE = 866607211;

    /**
     * These stay null until getInstance finds the global config feed, and they are filled together
     * by initFromConfig.
     */
    private String clientId;
    private String clientSecret;
    private String skillId;
    private String redirectUri;
    private String stage;

    /**
     * Optional: every callback is null-checked. Callbacks from linkAppToApp run on its worker
     * thread, while those from init run on the caller's thread.
     */
    private OnAlexaAppToAppListener listener;

    /**
     * app is read only on the first getInstance call; if it is null then, the config is never
     * loaded by later calls.
     */
    private static ListenMainApplication app;
    private static AlexaAccountManager instance;

    protected AlexaAccountManager() {
    }

    /**
     * Every call, not only the first, retries loading the config while clientId is still null, so
     * a config feed that arrives late is picked up on the next call.
     */
    public static AlexaAccountManager getInstance() {
        if (instance == null) {
            instance = new AlexaAccountManager();
            app = ListenMainApplication.getInstance();
            instance.STATUS = SKILL_DISABLED;
        }
        if (instance.clientId == null && app != null && app.globalConfigFeed != null) {
            instance.initFromConfig();
        }
        return instance;
    }

    /**
     * All five values are looked up under the same base app id, each by its own key name, and are
     * written to the shared instance.
     */
    private void initFromConfig() {
        instance.clientId = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "clientId");
        instance.clientSecret = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "clientSecret");
        instance.skillId = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "skillId");
        instance.redirectUri = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "redirectUri");
        instance.stage = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "stage");
    }

    /**
     * Check if the user has a refresh token saved and an authorization token then request an access token and continue the enabling flow
     */
    public void init () {
        // Does nothing, and fires no callback, unless a refresh token was saved by an earlier link
        // and the user has an authorization token. Every request uses the blocking execute(), so
        // init must be called off the main thread, because Android rejects network calls made
        // there.
        if (app.settings.contains("alexa_refresh_token")) {
            if (ListenMainApplication.getInstance().getAuthorizationToken() != null) {
                if (listener != null) {
                    listener.onAlexaLinkLoading();
                }
                OkHttpClient client = new OkHttpClient();
                Gson converter = new Gson();

                JSONObject json = new JSONObject();
                try {
                    json.put("grant_type", "refresh_token");
                    json.put("refresh_token", app.settings.getString("alexa_refresh_token"));
                    json.put("client_id", clientId);
                    json.put("client_secret", clientSecret);

                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());

                    Request request = new Request.Builder()
                            .addHeader("Content-Type", "application/json")
                            .url(APIManager.getAmazonAccessTokenUrl())
                            .post(requestBody)
                            .build();

                    Response accessTokenResponse = client.newCall(request).execute();
                    // An unsuccessful refresh ends here after closing the response; the listener,
                    // already told about loading, gets no further callback.
                    if (!accessTokenResponse.isSuccessful()) {
                        accessTokenResponse.close();
                        return;
                    }
                    BufferedReader br1 = new BufferedReader(new InputStreamReader(accessTokenResponse.body().byteStream()));
                    AmazonAccessTokenItem amazonAccessTokenItem = converter.fromJson(br1, AmazonAccessTokenItem.class);
                    if (amazonAccessTokenItem == null) {
                        return;
                    }

                    // The refresh token is replaced by the one in the response and saved before
                    // the enablement, so the next init starts from the newest token.
                    app.settings.set("alexa_refresh_token", amazonAccessTokenItem.refresh_token);
                    app.settings.save();

                    OkHttpClient client2 = new OkHttpClient();
                    Gson converter2 = new Gson();

                    // Same backend request as getOAuth2AuthorizationCode: it sends a fixed client
                    // id rather than the configured clientId, authorised by the user's token.
                    RequestBody getAuthCodeRequestBody = new FormBody.Builder()
                            .add("scope", "user:read")
                            .add("client_id", "amazon-alexa-rsk")
                            .add("redirect_uri", redirectUri)
                            .build();

                    String authHeader = ListenMainApplication.getInstance().getAuthorizationToken();
                    Request request2 = new Request.Builder()
                            .url(APIManager.getAuthorizationCodeUrl())
                            .addHeader("Authorization", authHeader)
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .post(getAuthCodeRequestBody)
                            .build();

                    Response response = client2.newCall(request2).execute();
                    BufferedReader br = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                    AuthCodeItem item = converter2.fromJson(br, AuthCodeItem.class);

                    // The backend code becomes the authCode in the enablement body, and the new
                    // Amazon access token becomes the bearer token.
                    checkAlexaSkill(item.oAuth2AuthorizationCode, amazonAccessTokenItem.access_token);
                } catch (IOException |JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setListener(OnAlexaAppToAppListener alexaAppToAppListener) {
        listener = alexaAppToAppListener;
    }

    public void setLink(Uri uri) {
        link = uri;
    }

    public Uri getLink() {
        return link;
    }

    /**
     * A new state is generated on each call and added to both URLs, so that linkAppToApp can match
     * the redirect to this request. When the Alexa app is recent enough, the VIEW intent opens its
     * consent page; otherwise it opens the web authorisation page.
     */
    public Intent getAlexaAppToAppIntent(Context c) {
        String state = StateHelpUtils.generateState();
        if (doesAlexaAppSupportAppToApp(c)) {
            String url = "https://alexa.amazon.com/spa/skill-account-linking-consent?fragment=skill-account-linking-consent&client_id="+ clientId +"&scope=alexa::skills:account_linking&skill_stage="+ stage +"&response_type=code&redirect_uri="+redirectUri+"&state="+ state;
            return getAppToAppIntent(url);
        }
        String url = "https://www.amazon.com/ap/oa?client_id="+clientId+"&scope=alexa::skills:account_linking&response_type=code&redirect_uri="+redirectUri+"&state="+ state;
        return getAppToAppIntent(url);
    }

    public void linkAppToApp() {
        // A null link, or a redirect that carries an error, is ignored without any callback.
        if (link != null && !link.toString().contains("?error=")) {
            if (listener != null) {
                listener.onAlexaLinkLoading();
            }
            // The state is everything after "&state=", and the code is what remains once the
            // redirect prefix and the scope are removed. Example:
            // redirectUri?code=AB12&scope=alexa%3A%3Askills%3Aaccount_linking&state=XY gives the
            // state XY and the code AB12. A link with no "&state=" throws here.
            if (StateHelpUtils.validateState(link.toString().split("&state=")[1])) {
                final String code = link.toString().split("&state=")[0].replace(redirectUri +"?code=", "").replace("&scope=alexa%3A%3Askills%3Aaccount_linking", "");
                Log.d("ALEXA", "code received");
                // The token chain uses blocking calls, so it runs on its own thread; any exception
                // from it, including a runtime one, is reported through onAlexaLinkFailure on that
                // thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            getOAuth2AuthorizationCode(code);
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onAlexaLinkFailure(e);
                            }
                        }
                    }
                }).start();
            } else {
                if (listener != null) {
                    listener.onAlexaLinkFailure(new RuntimeException("Link state is not valid"));
                }
            }
            // The link is cleared once it has been handled, so a repeated call does nothing until
            // setLink supplies a new redirect.
            link = null;
        }
    }

    /**
     * Sends the same enablement request as enableAlexaSkill, but only reports success: null
     * inputs, other statuses and errors produce no callback.
     */
    private void checkAlexaSkill(String authCode, String access_token) {
        if (access_token != null && authCode != null) {

            OkHttpClient client = new OkHttpClient();

            JSONObject json = new JSONObject();

            try {
                // Body shape: {"stage": stage, "accountLinkRequest": {"redirectUri", "authCode",
                // "type": "AUTH_CODE"}}.
                json.put("stage", stage);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("redirectUri", redirectUri);
                jsonObject.put("authCode", authCode);
                jsonObject.put("type", "AUTH_CODE");
                json.put("accountLinkRequest", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());

            Request request = new Request.Builder()
                    .url(APIManager.getEnableAlexaSkillUrl(skillId))
                    .addHeader("Authorization", "Bearer " + access_token)
                    .post(requestBody)
                    .build();

            try {
                Response response = client.newCall(request).execute();

                JSONObject enablementResponse = new JSONObject(response.body().string());
                // getString throws when "status" is missing, and the catch below swallows that.
                String status = enablementResponse.getString("status");

                if (status.equals("ENABLED")) {
                    STATUS = SKILL_ENABLED;
                    if (listener != null) {
                        listener.onAlexaLinkSuccess();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Intent getAppToAppIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Returns false when the package is not installed (NameNotFoundException). From Android P on,
     * the installed version code must be strictly greater than REQUIRED_MINIMUM_VERSION_CODE;
     * below P, any installed version qualifies.
     */
    private Boolean doesAlexaAppSupportAppToApp(Context c) {
        PackageManager pm = c.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo("com.amazon.dee.app", 0);
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.P) {
                return !(packageInfo.versionCode <= REQUIRED_MINIMUM_VERSION_CODE);
            }
           return !(packageInfo == null);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * First step of the worker-thread chain. The backend code obtained here is later used as the
     * authCode for enablement, while the code from the redirect is exchanged for tokens in
     * getAmazonAccessToken.
     */
    private void getOAuth2AuthorizationCode(String code) {
        OkHttpClient client = new OkHttpClient();
        Gson converter = new Gson();

        RequestBody requestBody = new FormBody.Builder()
                .add("scope", "user:read")
                .add("client_id", "amazon-alexa-rsk")
                .add("redirect_uri", redirectUri)
                .build();

        String authHeader = ListenMainApplication.getInstance().getAuthorizationToken();
        Request request = new Request.Builder()
                .url(APIManager.getAuthorizationCodeUrl())
                .addHeader("Authorization", authHeader)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(requestBody)
                .build();

        try {
            Response response = client.newCall(request).execute();
            BufferedReader br = new BufferedReader(new InputStreamReader(response.body().byteStream()));

            AuthCodeItem item = converter.fromJson(br, AuthCodeItem.class);
            // A missing response body or item throws a runtime exception rather than an
            // IOException; it reaches the catch in linkAppToApp's thread instead of the one below.
            getAmazonAccessToken(item.oAuth2AuthorizationCode, code);
        } catch (IOException e) {
            if (listener != null) {
                listener.onAlexaLinkFailure(e);
            }
            e.printStackTrace();
        }
    }

    /**
     * Exchanges the code from the redirect for tokens with the authorization_code grant, then
     * saves the refresh token that init later depends on.
     */
    private void getAmazonAccessToken(String auth, String code) {
        OkHttpClient client = new OkHttpClient();
        Gson converter = new Gson();

        JSONObject json = new JSONObject();
        try {
            json.put("grant_type", "authorization_code");
            json.put("code", code);
            json.put("client_id", clientId);
            json.put("client_secret", clientSecret);
            json.put("redirect_uri", redirectUri);
        } catch (JSONException e) {
            if (listener != null) {
                listener.onAlexaLinkFailure(e);
            }
            e.printStackTrace();
            return;
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());

        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .url(APIManager.getAmazonAccessTokenUrl())
                .post(requestBody)
                .build();

        try {
            Response response = client.newCall(request).execute();
            BufferedReader br = new BufferedReader(new InputStreamReader(response.body().byteStream()));

            AmazonAccessTokenItem amazonAccessTokenItem = converter.fromJson(br, AmazonAccessTokenItem.class);
            app.settings.set("alexa_refresh_token", amazonAccessTokenItem.refresh_token);
            app.settings.save();

            // The access token is used only for this enablement and is not stored; init gets a new
            // one from the refresh token.
            enableAlexaSkill(auth, amazonAccessTokenItem.access_token);
        } catch (IOException e) {
            if (listener != null) {
                listener.onAlexaLinkFailure(e);
            }
            e.printStackTrace();
        }
    }

    /**
     * Unlike checkAlexaSkill, this reports every outcome: null inputs, a status other than
     * ENABLED, or any exception each lead to onAlexaLinkFailure.
     */
    private void enableAlexaSkill(String authCode, String access_token) {
        if (access_token != null && authCode != null) {

            OkHttpClient client = new OkHttpClient();
            JSONObject json = new JSONObject();

            try {
                json.put("stage", stage);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("redirectUri", redirectUri);
                jsonObject.put("authCode", authCode);
                jsonObject.put("type", "AUTH_CODE");
                json.put("accountLinkRequest", jsonObject);
            } catch (JSONException e) {
                if (listener != null) {
                    listener.onAlexaLinkFailure(e);
                }
                e.printStackTrace();
                return;
            }
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());

            Request request = new Request.Builder()
                    .url(APIManager.getEnableAlexaSkillUrl(skillId))
                    .addHeader("Authorization", "Bearer " + access_token)
                    .post(requestBody)
                    .build();

            try {
                Response response = client.newCall(request).execute();

                JSONObject enablementResponse = new JSONObject(response.body().string());
                String status = enablementResponse.getString("status");
                if (status.equals("ENABLED")) {
                    STATUS = SKILL_ENABLED;
                    if (listener != null) {
                        listener.onAlexaLinkSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onAlexaLinkFailure(new RuntimeException("Alexa Linking Failed"));
                    }
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.onAlexaLinkFailure(e);
                }
                e.printStackTrace();
            }
        } else {
            if (listener != null) {
                listener.onAlexaLinkFailure(new RuntimeException("authCode or access token null"));
            }
        }
    }
}
