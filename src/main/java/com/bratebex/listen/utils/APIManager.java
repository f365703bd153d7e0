/*
 * Builds every backend request URL, plus default form fields and a subscription JSON body, from
 * static configuration that setters fill in. The public setters store the base URLs and app ID
 * both in static fields and in the application's settings, and each builder reads those fields
 * when it is called, so setters must run before any builder. Most station, show, audible and
 * search URLs combine the current region code and base app ID with query flags, adding
 * premium_user=1 only when the user is premium. The init URL is assembled by private helpers in a
 * fixed order: path segments first, then the query string.
 */
package com.bratebex.listen.utils;

import android.location.Location;
import android.os.Build;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.renvolia.framework.analytics.AnalyticsUtils;
import com.renvolia.framework.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instances: all state is static and shared by every caller, so a setter call changes the
 * URLs that all later builder calls produce.
 */
public class APIManager {

    //////////////
    // VARIABLES

    private static String apiSslUrl;
    /**
     * Search builders append the region code straight after this value, so it is expected to end
     * where a region path segment can follow.
     */
    private static String searchUrl;
    private static String videoEventsUrl;

    /**
     * Stored without the access-key placeholder query, so the subscription builders can add their
     * own query string after it.
     */
    private static String subscriptionsUrl;
    private static String baseAppId;
    private static String appId; // baseAppId + "_and"
    private static String deviceId;
    /**
     * Defaults to GB and is never set to null by the setter, so region path segments always have a
     * value unless the field is changed elsewhere.
     */
    private static String regionCode = "GB";

    /**
     * Sent as the _pp query parameter on every search URL.
     */
    private static final int SEARCH_RESULT_PAGE_SIZE = 100;

    //////////////

    public static void setApiSslUrl(String apiSslUrl) {
        // The static field is updated before persisting, so builders see the new base URL at once
        // even though saving happens afterwards.
        APIManager.apiSslUrl = apiSslUrl;
        ListenMainApplication listenMainApplication = ListenMainApplication.getInstance();
        listenMainApplication.settings.set("apiSslUrl", apiSslUrl);
        listenMainApplication.settings.save();
    }

    public static void setSubscriptionsUrl(String subscriptionsUrl) {
        // The static field drops the literal placeholder query, but the settings store the string
        // as passed, with the placeholder still in it.
        APIManager.subscriptionsUrl = subscriptionsUrl.replace("?access_key=YOUR_ACCESS_KEY", "");
        ListenMainApplication listenMainApplication = ListenMainApplication.getInstance();
        listenMainApplication.settings.set("subscriptionsUrl", subscriptionsUrl);
        listenMainApplication.settings.save();
    }

    public static void setSearchUrl(String searchUrl) {
        APIManager.searchUrl = searchUrl;
        ListenMainApplication listenMainApplication = ListenMainApplication.getInstance();
        listenMainApplication.settings.set("searchUrl", searchUrl);
        listenMainApplication.settings.save();
    }

    public static void setVideoEventsUrl(String videoEventsUrl) {
        APIManager.videoEventsUrl = videoEventsUrl;
        ListenMainApplication listenMainApplication = ListenMainApplication.getInstance();
        listenMainApplication.settings.set("videoEventsUrl", videoEventsUrl);
        listenMainApplication.settings.save();
    }

    public static void setAppId(String appId) {
        // Both forms are kept: the base ID goes into AppCode, source and search parameters, and
        // the suffixed ID goes into device-scoped path segments and the appid form field.
        baseAppId = appId;
        APIManager.appId = appId + "_and";
        ListenMainApplication listenMainApplication = ListenMainApplication.getInstance();
        listenMainApplication.settings.set("baseAppId", baseAppId);
        listenMainApplication.settings.set("appId", APIManager.appId);
        listenMainApplication.settings.save();
    }

    public static void setRegionCode(String regionCode) {
        // A null argument leaves the previous region in place rather than clearing it.
        if (regionCode != null) {
            APIManager.regionCode = regionCode;
        }
    }

    public static String getRegionCode() {
        return regionCode;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getBaseAppId() {
        return baseAppId;
    }

    /**
     * Unlike the URL and app ID setters, the device ID is kept only in memory and is not written
     * to settings.
     */
    public static void setDeviceId(String deviceId) {
        APIManager.deviceId = deviceId;
    }

    /**
     * Produces init/deviceId/appId/location/audioId/advertisingId, then the carrier segment, then
     * ?awsdk=true, for example init/D/A_and/51.5,-0.1/-1/X/mycarrier?awsdk=true.
     */
    public static String getInitUrl(Location location, String audioId) {
        StringBuilder sb = new StringBuilder();
        addInitParameters(sb, location, audioId);
        addCarrierName(sb);
        addOblenoGdpr(sb);
        Log.d("Init URL: " + sb.toString());
        return sb.toString();
    }


    /**
     * Identical to the two-argument form except that a fingerprint and deep-link segment is placed
     * before the carrier segment; the query must be added last, because anything appended after it
     * would fall inside the query string.
     */
    public static String getInitUrl(Location location, String audioId, String deepLink) {
        StringBuilder sb = new StringBuilder();
        addInitParameters(sb, location, audioId);
        addUniversalLinkId(sb, deepLink);
        addCarrierName(sb);
        addOblenoGdpr(sb);
        Log.d("Init URL: " + sb.toString());
        return sb.toString();
    }

    public static String getVerifyUrl(String email) {
        try {
            // The email is form-encoded so characters such as @ or + survive as one path segment;
            // null is returned only if UTF-8 encoding is reported unsupported.
            return apiSslUrl + "verify/" + deviceId + "/" + appId + "/" + URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String getLogoutUrl(String sessionKey) {
        // The logged form shows ... in place of the session key, while the returned URL contains
        // the real key.
        Log.d("Logout URL: " + apiSslUrl + "logout/" + deviceId + "/" + appId + "/...");
        return apiSslUrl + "logout/" + deviceId + "/" + appId + "/" + sessionKey;
    }

    public static String getResetUrl(String resetKey) {
        return apiSslUrl + "reset/" + deviceId + "/" + appId + "/" + resetKey;
    }

    public static String getLoginUrl() {
        Log.d("Login URL: " + apiSslUrl + "login/");
        return apiSslUrl + "login/";
    }


    public static String getRegisterUrl() {
        return apiSslUrl + "register/";
    }

    public static String getSettingsSaveUrl(String sessionKey, boolean promo, boolean show, boolean latest) {
        // The three flags become 1 or 0 in the fixed order promo, show, latest, for example promo
        // true, show false, latest true gives /1/0/1.
        return apiSslUrl + "settings/save/" + deviceId + "/" + appId + "/" + sessionKey + "/" + (promo ? "1" : "0") + "/" + (show ? "1" : "0") + "/" + (latest ? "1" : "0");
    }

    public static String getInstreamUrl(String sessionKey, String stationCode, String audioLength, String oblenoAppKey, String slot, String station, Location location) {
        String slotAppended = "";
        // A null slot or the value -1 leaves the slot segment out entirely, so the station code
        // follows the session key directly.
        if (slot != null && !slot.equals("-1")) {
            slotAppended = slot + "/";
        }
        try {
            // Only the obleno key is form-encoded; the other segments are inserted exactly as
            // given.
            return apiSslUrl + "instream/" + deviceId + "/" + appId + "/" + sessionKey + "/" + slotAppended + stationCode + "/" + audioLength + "/oblenoContext=" + URLEncoder.encode(oblenoAppKey, StandardCharsets.UTF_8.toString()) + "/" + station;
        } catch (Exception e) {
            // If encoding throws, the same URL is built with the raw key instead, so the caller
            // always gets a URL.
            return apiSslUrl + "instream/" + deviceId + "/" + appId + "/" + sessionKey + "/" + slotAppended + stationCode + "/" + audioLength + "/oblenoContext=" + oblenoAppKey + "/" + station;
        }
    }

    // Stations
    public static String getAppStationsUrl() {
        // The radio list for this app is filtered by the base app ID, while the box-set and
        // all-station variants below are filtered only by region and type.
        return apiSslUrl + "stationlist/" + regionCode + "?AppCode=" + baseAppId + "&StationType[]=radio&premium=1";
    }

    public static String getBoxSetStationsUrl() {
        // The space in the box set station type is already written as %20.
        return apiSslUrl + "stationlist/" + regionCode + "?StationType[]=box%20set&premium=1";
    }

    public static String getCurrentStationUrl(String stationCode) {
        return apiSslUrl + "stationlist/" + regionCode + "?StationCode=" + stationCode + "&premium=1";
    }

    public static String getAllStationsUrl() {
        return apiSslUrl + "stationlist/" + regionCode + "?premium=1";
    }

    public static String getAggregatorAllStationsUrl() {
        // The aggregator variants match the plain ones but add include=brand so brand data comes
        // back with each station.
        return apiSslUrl + "stationlist/" + regionCode + "?include=brand&premium=1";
    }

    public static String getAllStationsAndRelatedUrl() {
        // _o=az asks for alphabetical ordering, and stationRelated adds related stations to each
        // entry.
        return apiSslUrl + "stationlist/" + regionCode + "?include=stationRelated&_o=az&premium=1";
    }

    public static String getAggregatorAppStationsUrl() {
        return apiSslUrl + "stationlist/" + regionCode + "?AppCode=" + baseAppId + "&StationType[]=radio&include=brand&premium=1";
    }

    public static String getAggregatorBoxSetStationsUrl() {
        return apiSslUrl + "stationlist/" + regionCode + "?StationType[]=box%20set&include=brand&premium=1";
    }

    public static String getAggregatorCurrentStationUrl(String stationCode) {
        return apiSslUrl + "stationlist/" + regionCode + "?StationCode=" + stationCode + "&include=brand&premium=1";
    }

    public static String getAggregatorAllStationsAndRelatedUrl() {
        if (regionCode == null) {
            return apiSslUrl + "stationlist?include=stationRelated,brand&_o=az&premium=1";
        } else {
            return apiSslUrl + "stationlist/" + regionCode + "?include=stationRelated,brand&_o=az&premium=1";
        }
    }

    // Shows

    public static String getShowsUrl() {
        // The premium check runs on every call, so the URL follows the user's current premium
        // state rather than the state when the app ID was set.
        if (ListenMainApplication.getInstance().isUserPremium()) {
            return apiSslUrl + "shows?AppCode=" + baseAppId + "&premium=1&premium_user=1";
        } else {
            return apiSslUrl + "shows?AppCode=" + baseAppId + "&premium=1";
        }
    }

    public static String getAggregatorShowsUrl() {
        if (ListenMainApplication.getInstance().isUserPremium()) {
            // Unlike the app-scoped shows URL, this one filters by region and asks for the latest
            // shows, with no app code.
            return apiSslUrl + "shows?RegionCode=" + regionCode + "&latest=true&premium=1&premium_user=1";
        } else {
            return apiSslUrl + "shows?RegionCode=" + regionCode + "&latest=true&premium=1";
        }
    }

    public static String getBrandShowsUrl(String brand) {
        if (ListenMainApplication.getInstance().isUserPremium()) {
            return apiSslUrl + "shows?BrandCode=" + brand + "&premium=1&premium_user=1";
        } else {
            return apiSslUrl + "shows?BrandCode=" + brand + "&premium=1";
        }
    }

    // Audibles

    public static String getAudiblesUrl(ShowItem showItem) { // Get first page of audibles
        // The show type is chosen by checking the listen-again show first, then the box set, and
        // using the podcast channel whenever both are null; the first page is always requested.
        if (showItem.listenAgainShow != null) {
            return getListenAgainAudiblesUrl(showItem.listenAgainShow.showId, 1);
        } else if (showItem.boxSet != null) {
            return getBoxSetAudiblesUrl(showItem.boxSet.boxSetId, 1);
        } else {
            return getPodcastAudiblesUrl(showItem.podcastChannel.podcastChannelId, 1);
        }
    }

    /**
     * Each item adds one repeated array parameter of its own type, for example a listen-again show
     * 5 and a podcast 9 give &listenagain.ShowId[]=5&podcast_episode.PodcastChannelId[]=9. An
     * empty list leaves only the region, app code, page and premium flags.
     */
    public static String getAudiblesUrl(List<ShowItem> listenAgainShows) { // Fetching multiple audibles in one go, limited to first page
        StringBuilder sb = new StringBuilder();
        sb.append(apiSslUrl);
        sb.append("audibles?RegionCode=");
        sb.append(regionCode);
        for (ShowItem item : listenAgainShows) {
            if (item.listenAgainShow != null) {
                sb.append("&listenagain.ShowId[]=");
            } else if (item.boxSet != null) {
                sb.append("&boxset_episode.BoxSetId[]=");
            } else {
                sb.append("&podcast_episode.PodcastChannelId[]=");
            }
            sb.append(item.getId());
        }
        sb.append("&ForceAppCode=");
        sb.append(baseAppId);
        sb.append("&_p=1"); // Always get first page
        sb.append("&premium=1");
        if (ListenMainApplication.getInstance().isUserPremium()) {
            sb.append("&premium_user=1");
        }
        return sb.toString();
    }

    public static String getAudiblesUrl(ShowItem showItem, int page) {
        // Uses the same type precedence as the first-page overload but passes the caller's page
        // number through as _p.
        if (showItem.listenAgainShow != null) {
            return getListenAgainAudiblesUrl(showItem.listenAgainShow.showId, page);
        } else if (showItem.boxSet != null) {
            return getBoxSetAudiblesUrl(showItem.boxSet.boxSetId, page);
        } else {
            return getPodcastAudiblesUrl(showItem.podcastChannel.podcastChannelId, page);
        }
    }

    public static String getAudiblesUrl(String type, int showId) {
        return getAudiblesUrl(type, showId, 1);
    }

    public static String getAudiblesUrl(String type, int showId, int page) {
        // Only the exact strings listenagain and boxset_episode are matched; any other type,
        // including a misspelling, is treated as a podcast channel ID.
        if (type.equals("listenagain")) {
            return getListenAgainAudiblesUrl(showId, page);
        } else if (type.equals("boxset_episode")) {
            return getBoxSetAudiblesUrl(showId, page);
        } else {
            return getPodcastAudiblesUrl(showId, page);
        }
    }

    /**
     * Has no ShowId filter and no _p parameter, so every listen-again audible for the region and
     * app is requested with the server's default paging.
     */
    public static String getListenAgainAudiblesUrl() { // No show id and no page
        StringBuilder sb = new StringBuilder();
        sb.append(apiSslUrl);
        sb.append("audibles?RegionCode=");
        sb.append(regionCode);
        sb.append("&type=listenagain&ForceAppCode=");
        sb.append(baseAppId);
        sb.append("&premium=1");
        if (ListenMainApplication.getInstance().isUserPremium()) {
            sb.append("&premium_user=1");
        }
        return sb.toString();
    }

    /**
     * The three single-show builders share one layout and differ only in the type value and the ID
     * parameter name.
     */
    public static String getListenAgainAudiblesUrl(int showId, int page) {
        StringBuilder sb = new StringBuilder();
        sb.append(apiSslUrl);
        sb.append("audibles?RegionCode=");
        sb.append(regionCode);
        sb.append("&type=listenagain&listenagain.ShowId=");
        sb.append(showId);
        sb.append("&ForceAppCode=");
        sb.append(baseAppId);
        sb.append("&_p=");
        sb.append(page);
        sb.append("&premium=1");
        if (ListenMainApplication.getInstance().isUserPremium()) {
            sb.append("&premium_user=1");
        }
        return sb.toString();
    }

    public static String getBoxSetAudiblesUrl(int boxSetId, int page) {
        StringBuilder sb = new StringBuilder();
        sb.append(apiSslUrl);
        sb.append("audibles?RegionCode=");
        sb.append(regionCode);
        sb.append("&type=boxset_episode&boxset_episode.BoxSetId=");
        sb.append(boxSetId);
        sb.append("&ForceAppCode=");
        sb.append(baseAppId);
        sb.append("&_p=");
        sb.append(page);
        sb.append("&premium=1");
        if (ListenMainApplication.getInstance().isUserPremium()) {
            sb.append("&premium_user=1");
        }
        return sb.toString();
    }

    public static String getPodcastAudiblesUrl(int podcastId, int page) {
        StringBuilder sb = new StringBuilder();
        sb.append(apiSslUrl);
        sb.append("audibles?RegionCode=");
        sb.append(regionCode);
        sb.append("&type=podcast_episode&podcast_episode.PodcastChannelId=");
        sb.append(podcastId);
        sb.append("&ForceAppCode=");
        sb.append(baseAppId);
        sb.append("&_p=");
        sb.append(page);
        sb.append("&premium=1");
        if (ListenMainApplication.getInstance().isUserPremium()) {
            sb.append("&premium_user=1");
        }
        return sb.toString();
    }

    public static String getNowPlayingUrl(StationItem currentStation) {
        if (currentStation != null) {
            // Returns null when there is no current station, so callers must check before issuing
            // a request.
            return apiSslUrl + "nowplaying/" + currentStation.getId();
        } else {
            return null;
        }
    }

    public static String getAbrNowPlayingUrl(String swHandle, String oblenoSessionKey) {
        return apiSslUrl + "eventdata/" + swHandle + "/" + oblenoSessionKey;
    }

    public static String getListenUrl(String sessionKey, boolean audioQuality, boolean network, String audioID) {
        ListenMainApplication listenMainApplication = ListenMainApplication.getInstance();
        // Holds the advertising ID segment, or /0 when no advertising ID is available.
        String widevineId = "/0";
        if (listenMainApplication.androidAdvertisingID != null) {
            widevineId = "/" + listenMainApplication.androidAdvertisingID;
        }

        // A null audio ID becomes 0, for example sessionKey S with hq on wifi gives
        // listen/D/A_and/S/hq/wifi/0/0 when no advertising ID is set.
        if (audioID == null) {
            return apiSslUrl + "listen/" + deviceId + "/" + appId + "/" + sessionKey + "/" + (audioQuality ? "hq" : "sq") + "/" + (network ? "wifi" : "cellular") + "/0" + widevineId;
        } else {
            return apiSslUrl + "listen/" + deviceId + "/" + appId + "/" + sessionKey + "/" + (audioQuality ? "hq" : "sq") + "/" + (network ? "wifi" : "cellular") + "/" + audioID + widevineId;
        }
    }

    public static String getBonusSongUrl(String appId, String oblenoSessionKey, String audioId) {
        // Only the app ID "com.android.abr" puts the obleno session key in the path. Note the
        // parameter hides the appId field.
        if (appId.equals("com.android.abr")) {
            // The audio ID is joined directly to bonus with no separator, so bonus and 42 give
            // bonus42.
            return apiSslUrl + "eventdata/" + oblenoSessionKey + "/bonus" + audioId;
        } else {
            return apiSslUrl + "eventdata/bonus" + audioId;
        }
    }

    public static String getAudioPreviewUrl(String audioId) {
        if (audioId != null) {
            // The audio ID here already holds a full URL template, and only the #APP_ID# token is
            // replaced with the base app ID.
            return audioId.replace("#APP_ID#", baseAppId);
        } else {
            return null;
        }
    }

    public static void setDefaultPostValues(Location location, FormBody.Builder formBuilder) {
        // Adds the device ID and suffixed app ID to every form; a location field in lat,lng form
        // is added only when a location is given.
        formBuilder.add("udid", deviceId);
        formBuilder.add("appid", appId);
        if (location != null) {
            formBuilder.add("location", location.getLatitude() + "," + location.getLongitude());
        }
    }

    public static String getMakeTokenUrl(String sso) {
        return apiSslUrl + "makeToken/" + sso + "/" + deviceId;
    }

    public static String getTracklistUrl(String scheduleId) {
        return apiSslUrl + "playlist?ScheduleId=" + scheduleId;
    }

    public static String getTracklistUrl(String stationCode, String dateTime) {
        // _pp=100000 requests all tracks from the given time in a single page.
        return apiSslUrl + "playlist?StationCode=" + stationCode + "&from=" + dateTime + "&_pp=100000";
    }

    public static String getNearStationUrl(double latitude, double longitude, String radiusInMetres) {
        // The radius becomes a path segment, and the coordinates are passed as bracketed query
        // keys.
        return apiSslUrl + "nearbyStations/" + radiusInMetres + "?coordinates[lat]=" + latitude + "&coordinates[lon]=" + longitude;
    }

    public static String getNearStationIPUrl(String ipAddress, String radiusInMetres) {
        return apiSslUrl + "nearbyStations/" + radiusInMetres + "?userIp=" + ipAddress;
    }

    public static String getAuthorizationCodeUrl() {
        return apiSslUrl + "authorizationCode";
    }

    // URL method for Alexa Skill
    public static String getEnableAlexaSkillUrl(String skillId) {
        // This builder and the token URL at the end are fixed absolute URLs and do not depend on
        // apiSslUrl.
        return "https://api.eu.amazonalexa.com/v1/users/~current/skills/" + skillId + "/enablement";
    }

    public static String getSubscriptionsUrl(String entityType) {
        // Type and ID are appended as given; the two-argument form only adds an id parameter.
        return subscriptionsUrl + "?region_code=" + regionCode + "&source=" + baseAppId + "&type=" + entityType;
    }

    public static String getSubscriptionsUrl(String entityType, int entityId) {
        return subscriptionsUrl + "?region_code=" + regionCode + "&source=" + baseAppId + "&type=" + entityType + "&id=" + entityId;
    }

    public static String getSubscriptionsUrl() {
        return subscriptionsUrl;
    }

    public static String getAddSubscriptionBody(String entityType, int entityId, String contentType, int contentId) {
        JSONObject json = new JSONObject();
        try {
            json.put("region_code", regionCode);
            json.put("source", baseAppId);
            json.put("type", entityType);
            // An entity ID of -1 leaves out value, and any other ID is sent as a string, while the
            // content ID inside entity_metadata stays numeric, for example
            // {"type":"show","value":"7","entity_metadata":[{"entity_id":3,...}]}.
            if (entityId != -1) {
                json.put("value", String.valueOf(entityId));
            }
            JSONArray jsonArray = new JSONArray();
            JSONObject innerObject = new JSONObject();
            innerObject.put("entity_id", contentId);
            innerObject.put("entity_type", contentType);
            innerObject.put("entity_region_code", regionCode);
            jsonArray.put(innerObject);
            json.put("entity_metadata", jsonArray);
        } catch (JSONException e) {

        }
        return json.toString();
    }

    public static String getLatestEventsUrl(String scheduleId) {
        // The argument is sent as StationCode even though its parameter name refers to a schedule.
        return apiSslUrl + "latestEvents?StationCode=" + scheduleId;
    }

    public static String getPremiumInfoUrl() {
        return apiSslUrl + "premium/app/" + baseAppId;
    }

    public static String getPremiumStatusUrl() {
        return apiSslUrl + "premiumStatusForUser";
    }

    public static String getSearchStationsUrl(String keyword) {
        // Search builders check whether the app is premium, unlike the show and audible builders,
        // which check whether the user is premium.
        int premium = 0;
        if (ListenMainApplication.getInstance().isAppPremium()) {
            premium = 1;
        }
        return searchUrl + regionCode + "?entity_type=station&query=" + keyword + "&premium=" + premium + "&_pp=" + SEARCH_RESULT_PAGE_SIZE;
    }

    public static String getSearchShowsUrl(String keyword) {
        int premium = 0;
        if (ListenMainApplication.getInstance().isAppPremium()) {
            premium = 1;
        }
        // entity_type is repeated so one request covers both listen-again shows and box sets; the
        // episode search below repeats it the same way.
        return searchUrl + regionCode + "?entity_type=listenagain_show&entity_type=boxset&app_code=" + baseAppId + "&query=" + keyword + "&premium=" + premium + "&_pp=" + SEARCH_RESULT_PAGE_SIZE;
    }

    public static String getSearchShowsEpisodesUrl(String keyword) {
        int premium = 0;
        if (ListenMainApplication.getInstance().isAppPremium()) {
            premium = 1;
        }
        return searchUrl + regionCode + "?entity_type=listenagain&entity_type=boxset_episode&app_code=" + baseAppId + "&query=" + keyword + "&premium=" + premium + "&_pp=" + SEARCH_RESULT_PAGE_SIZE;
    }

    public static String getSearchPodcastsUrl(String keyword) {
        int premium = 0;
        if (ListenMainApplication.getInstance().isAppPremium()) {
            premium = 1;
        }
        return searchUrl + regionCode + "?entity_type=podcast&app_code=" + baseAppId + "&query=" + keyword + "&premium=" + premium + "&_pp=" + SEARCH_RESULT_PAGE_SIZE;
    }

    public static String getSearchPodcastsEpisodesUrl(String keyword) {
        int premium = 0;
        if (ListenMainApplication.getInstance().isAppPremium()) {
            premium = 1;
        }
        return searchUrl + regionCode + "?entity_type=podcast_episode&app_code=" + baseAppId + "&query=" + keyword + "&premium=" + premium + "&_pp=" + SEARCH_RESULT_PAGE_SIZE;
    }

    public static String getVideoEventsUrl() {
        // _o=upcoming with a page size of 100 returns up to 100 upcoming video events for this
        // app.
        return videoEventsUrl + "?appCode=" + baseAppId + "&_o=upcoming&_pp=" + 100;
    }

    //////////////
    // PRIVATE

    private static String fingerPrint() {
        // Joins OS release, platform and locale, with the locale lowercased and underscores turned
        // into hyphens, for example release 13 with locale en_GB gives 13,Android,en-gb, and then
        // hashes that string.
        String raw = String.format("%s,%s,%s",
                String.valueOf(Build.VERSION.RELEASE),
                "Android",
                Locale.getDefault().toString().replace("_", "-").toLowerCase());

        Log.d("LNK fingerprint: [" + raw + "]");

        return md5(raw);
    }

    private static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash depends on how the string
            // encodes on that device.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF stops negative bytes from sign-extending, and single-digit
                // results are zero-padded, so 0x0A becomes 0a and the digest is always 32 hex
                // characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                if (h.length() == 1)
                    hexString.append('0');
                hexString.append(h);
            }

            Log.d("LNK hexString: [" + hexString.toString() + "] " + hexString.length() + "chars");
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returns an empty string when MD5 is unavailable, so the fingerprint segment would then
        // be empty.
        return "";
    }

    private static void addInitParameters(StringBuilder sb, Location location, String audioId) {
        ListenMainApplication listenMainApplication = ListenMainApplication.getInstance();
        sb.append(apiSslUrl);
        sb.append("init/");
        sb.append(deviceId);
        sb.append("/");
        sb.append(appId);
        sb.append("/");
        // With no live location the last saved one is reused, and 0,0 is used if none was ever
        // saved.
        if (location == null) {
            String lastLocation = listenMainApplication.settings.getString("LastLocation");
            if (lastLocation == null) {
                sb.append("0,0");
            } else {
                sb.append(lastLocation);
            }
        } else {
            String latLong = location.getLatitude() + "," + location.getLongitude();
            // Saving the live location here is what lets later init calls without a location fall
            // back to it.
            listenMainApplication.settings.set("LastLocation", latLong);
            listenMainApplication.settings.save();
            sb.append(latLong);
        }
        sb.append("/");
        if (audioId != null) {
            sb.append(audioId);
        } else {
            // Appends the integer -1 as the audio segment when no audio ID is given.
            sb.append(-1);
        }

        sb.append("/");
        // StringBuilder writes a null advertising ID as the text null, so this segment is always
        // present.
        sb.append(listenMainApplication.androidAdvertisingID);
    }

    private static void addCarrierName(StringBuilder sb) {
        try {
            // The slash is appended before the lookup, so the segment exists even when the lookup
            // throws and unknown is written.
            sb.append("/");
            String carrierName = AnalyticsUtils.getCarrierName(ListenMainApplication.getInstance().getApplicationContext());
            if (carrierName != null) {

                android.util.Log.d("ADSWManager", "carrierName: " + carrierName + " (Raw)");
                carrierName = carrierName.toLowerCase();
                android.util.Log.d("ADSWManager", "carrierName: " + carrierName + " (Lower Case)");

                // Form encoding turns spaces into + and encodes a literal + as %2B, so removing +
                // afterwards strips only the former spaces, for example My Carrier becomes
                // my+carrier and then mycarrier.
                carrierName = URLEncoder.encode(carrierName.toLowerCase());
                android.util.Log.d("ADSWManager", "carrierName: " + carrierName + " (URL encoded)");

                carrierName = carrierName.replace(" ", "");
                carrierName = carrierName.replace("%20", "");
                carrierName = carrierName.replace("+", "");
                android.util.Log.d("ADSWManager", "carrierName: " + carrierName + " (No spaces)");

                sb.append(carrierName);
            } else {
                sb.append("unknown");
            }
        } catch (Exception e) {
            Log.e("Exception: " + e.getMessage());
            sb.append("unknown");
        }
    }

    private static void addOblenoGdpr(StringBuilder sb) {
        // Starts the query string, which is why getInitUrl calls this helper last.
        sb.append("?awsdk=true");
    }

    private static void addUniversalLinkId(StringBuilder sb, String deepLink) {
        sb.append("/");
        // The fingerprint and deep link share one segment split by a comma, with 0 standing in
        // when there is no deep link, for example hash,0.
        sb.append(fingerPrint());
        sb.append(",");
        if (deepLink != null) {
            sb.append(deepLink);
        } else {
            sb.append("0");
        }
    }

    public static String getAmazonAccessTokenUrl() {
        return "https://api.amazon.com/auth/o2/token";
    }
}
