/*
 * The order of calls matters. init reads the global config and builds the client, and
 * startUserFeed then requests the user record. update runs when the feed notifies: it detaches and
 * stops the feed, then attaches the email hash as an identity alias. trackStationPlay and
 * trackOnDemandPlay turn an item into "radio" properties and pass them to trackPageView, which
 * adds user, ISP and geo data before sending a page event. Exceptions in the identity and tracking
 * calls are logged and swallowed inside them.
 */
package com.bratebex.listen.model.welredor;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.APIManager;
import com.welredor.android.Alias;
import com.welredor.android.EventProperties;
import com.welredor.android.PageTracker;
import com.welredor.android.Welredor;
import com.renvolia.framework.analytics.AnalyticsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * Singleton that builds the Welredor client from global config, loads the user's email hash from
 * the Shepherd user feed and sends play events as page views. Every public tracking call is a
 * no-op until init() has set enabled and built the client.
 */
public class WelredorManager implements Observer {
    private static final String TAG = WelredorManager.class.getSimpleName();
    /**
     * Name of the query parameter under which the encoded segments are appended to a URL.
     */
    private static final String WELREDOR_URL_PARAM = "aw_0_1st.octave_welredor";
    /**
     * Created lazily by getInstance; the constructor is private, so callers share this one
     * instance.
     */
    private static WelredorManager instance = null;

    private ListenMainApplication app;
    private Welredor welredor;
    private ShepherdUserFeed shepherdUserFeed = new ShepherdUserFeed();
    /**
     * Set only by init, when the config turns tracking on and supplies both workspace values;
     * every call also checks welredor, because the client can still be null.
     */
    private boolean enabled = false;


    private WelredorManager() {
        this.app = ListenMainApplication.getInstance();
    }

    public static WelredorManager getInstance() {
        if (instance == null) {
            instance = new WelredorManager();
        }
        return instance;
    }

    public void init() {
        Log.d(TAG, "init()");
        // Tracking turns on only when the value for the base app ID is exactly "true"; a missing
        // value or any other value leaves enabled false and welredor null.
        String welredorEnabled = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "welredorEnabled");
        if (welredorEnabled != null && welredorEnabled.equals("true")) {
            String workspaceId = app.globalConfigFeed.getValue("welredor", "workspaceId");
            String workspaceApiKey = app.globalConfigFeed.getValue("welredor", "workspaceApiKey");
            if (workspaceId != null && workspaceApiKey != null) {
                // enabled is set before the client is built, so if UUID.fromString throws on a
                // malformed ID or key, enabled stays true with welredor null, and the other
                // methods still skip their work through the null check.
                enabled = true;
                // Logged-in users get a client without an identity because setIdentity later
                // supplies aliases from the user record; without an advertising ID there is no
                // identity to set either.
                if (app.isUserLoggedIn() || app.androidAdvertisingID == null) {
                    welredor = new Welredor.Builder()
                            .context(app)
                            .workspaceId(UUID.fromString(workspaceId))
                            .apiKey(UUID.fromString(workspaceApiKey))
                            .build();

                } else { // user not logged in: identify by advertising ID
                    welredor = new Welredor.Builder()
                            .context(app)
                            .workspaceId(UUID.fromString(workspaceId))
                            .apiKey(UUID.fromString(workspaceApiKey))
                            .identity(app.androidAdvertisingID)
                            .build();
                }
            }
        }
    }

    public void startUserFeed() {
        shepherdUserFeed.setMaxLoadErrors(0);
        shepherdUserFeed.setUpdateInterval(-1);
        // The observer is registered before startFeed, so the feed's first notification reaches
        // update.
        shepherdUserFeed.addObserver(this);

        String shepherdApiUrl = app.globalConfigFeed.getValue("all", "shepherdApiUrl");
        // For example, a shepherdApiUrl of "base" and a backend ID of "42" give "base/users/42".
        shepherdUserFeed.setUrl(shepherdApiUrl + "/users/" + app.getBackendUserId());
        shepherdUserFeed.startFeed();
    }

    public void stopUserFeed() {
        // Unregistering before stopping keeps any later notification from the feed from reaching
        // update.
        shepherdUserFeed.deleteObserver(this);
        shepherdUserFeed.stopFeed();
    }

    public void setIdentity() {
        Log.d(TAG, "setIdentity()");
        try {
            if (enabled && welredor != null) {
                String hash = shepherdUserFeed.getHash();
                Log.d(TAG, "hash: " + hash);
                // Both a loaded hash and a logged-in user are needed; without either, no identity
                // is set and only the error log is written.
                if (hash != null && app.isUserLoggedIn()) {
                    ArrayList<Alias> list = new ArrayList<Alias>();
                    // A null backend ID becomes an empty internal alias, so the list still holds
                    // both aliases.
                    list.add(Alias.create("internal", (app.getBackendUserId() != null ? app.getBackendUserId() : "")));
                    list.add(Alias.create("email_sha256", hash));
                    welredor.setIdentity(list);
                } else {
                    Log.e(TAG, "Email hash is null");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }

    public void resetIdentity() {
        // This only logs; the client's identity is left as it was set.
        Log.d(TAG, "resetIdentity()");
    }

    public void trackStationPlay(StationListItem stationListItem) {
        Log.d(TAG, "trackStationPlay()");
        try {
            // A null item or disabled tracking sends nothing; a null station code or show becomes
            // "", so the event keeps the same keys.
            if (enabled && welredor != null && stationListItem != null) {
                Log.d(TAG, "stationListItem: " + stationListItem.toString());
                EventProperties stationEventProperties = new EventProperties.Builder()
                        .with("app_code", APIManager.getBaseAppId())
                        .with("station_code", stationListItem.stationCode != null ? stationListItem.stationCode : "")
                        .with("show_name", stationListItem.getShow() != null ? stationListItem.getShow() : "")
                        .build();
                Log.d(TAG, "stationEventProperties: " + stationEventProperties.toString());
                trackPageView(stationEventProperties);
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }

    public void trackOnDemandPlay(AudibleOnDemandItem audibleOnDemandItem) {
        Log.d(TAG, "trackStationPlay()");
        try {
            // Works like the station case, with an extra episode_name taken from the item's title.
            if (enabled && welredor != null && audibleOnDemandItem != null) {
                Log.d(TAG, "audibleOnDemandItem: " + audibleOnDemandItem.toString());
                EventProperties audibleEventProperties = new EventProperties.Builder()
                        .with("app_code", APIManager.getBaseAppId())
                        .with("station_code", audibleOnDemandItem.stationCode != null ? audibleOnDemandItem.stationCode : "")
                        .with("show_name", audibleOnDemandItem.show != null ? audibleOnDemandItem.show : "")
                        .with("episode_name", audibleOnDemandItem.title != null ? audibleOnDemandItem.title : "")
                        .build();
                Log.d(TAG, "audibleEventProperties: " + audibleEventProperties.toString());
                trackPageView(audibleEventProperties);
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }

    private void trackPageView(EventProperties audibleEventProperties) {
        Log.d(TAG, "trackPageView()");
        try {
            if (enabled && welredor != null) {
                // Uri.encode returns null for a null carrier name, and the next check replaces
                // that with "None".
                String mobile_carrier = Uri.encode(AnalyticsUtils.getCarrierName(app.getApplicationContext()));
                if (mobile_carrier == null) {
                    mobile_carrier = "None";
                }
                EventProperties userEventProperties = null;
                // Age, gender and both premium flags are sent only after the user feed has parsed
                // a record; otherwise is_premium is reported as false and age and gender are left
                // out.
                if (shepherdUserFeed.isUserInfoLoaded()) {
                    userEventProperties = new EventProperties.Builder()
                            .with("age", shepherdUserFeed.getAge())
                            .with("gender", shepherdUserFeed.getGender())
                            .with("is_premium", shepherdUserFeed.isPremium())
                            .with("used_premium_trial", shepherdUserFeed.isPremiumTrialUsed())
                            .with("os", Build.VERSION.RELEASE)
                            .with("mobile_carrier", mobile_carrier)
                            .build();
                } else {
                    userEventProperties = new EventProperties.Builder()
                            .with("is_premium", false)
                            .with("os", Build.VERSION.RELEASE)
                            .with("mobile_carrier", mobile_carrier)
                            .build();
                }
                Log.d(TAG, "userEventProperties: " + userEventProperties.toString());
                // The event nests the user and item properties under "user" and "radio", beside
                // the ISP and geo info.
                EventProperties radioEventProperties = new EventProperties.Builder()
                        .with("isp_info", EventProperties.getISP_INFO())
                        .with("geo_info", EventProperties.getGEO_INFO())
                        .with("user", userEventProperties)
                        .with("radio", audibleEventProperties)
                        .build();
                // The app name from resources is used as the page name; the tracker is closed
                // right after the call, and a failed close is only printed.
                PageTracker tracker = welredor.trackPage(radioEventProperties, app.getString(R.string.app_name), null, null);
                try {
                    tracker.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Returns null when tracking is off. It returns "" when there are no segments, otherwise a
     * query fragment with a leading "&" to append to an existing URL. For example, segments [12,
     * 34] give "&aw_0_1st.octave_welredor=%5B12%2C34%5D".
     */
    public String getSegmentsParameterEncoded() {
        Log.d(TAG, "getSegmentsParameterEncoded()");
        StringBuilder segmentsParameter = new StringBuilder();
        if (enabled && welredor != null) {
            final String segmentsString = encodeNumericalSegments(welredor.getCurrentSegments());
            // A null from the encoder means there are no segments; then nothing is appended and ""
            // is returned instead of null.
            if (segmentsString != null) {
                segmentsParameter.append("&");
                segmentsParameter.append(WELREDOR_URL_PARAM);
                segmentsParameter.append('=');
                segmentsParameter.append(segmentsString);
                Log.d(TAG, "segmentsParameter: " + segmentsParameter.toString());
            }
            return segmentsParameter.toString();
        }
        return null;
    }

    public String encodeNumericalSegments(List<Integer> segments) {
        // The output shape depends on the count: [] gives null, and [7] gives "7" with no
        // brackets. [12, 34] becomes "[12, 34]", loses its whitespace to "[12,34]" and is encoded
        // as "%5B12%2C34%5D".
        switch (segments.size()) {
            case 0:
                return null;
            case 1:
                return Uri.encode(String.valueOf(segments.get(0)));
            default:
                return Uri.encode(segments.toString().replaceAll("\\s", ""));
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        Log.d(TAG, "update()");
        // Only this feed's notifications count. The feed notifies with either a User or an
        // exception, and both cases stop the feed, so a failed load is not retried here and
        // setIdentity works from whatever record was last parsed.
        if (observable == shepherdUserFeed) {
            Log.d(TAG, "observable == shepherdUserFeed");
            stopUserFeed();
            // set identity with newly received email hash
            setIdentity();
        }
    }
}
