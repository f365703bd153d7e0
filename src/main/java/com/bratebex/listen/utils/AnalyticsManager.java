/*
 * Wraps Firebase Analytics in a lazily created singleton, and groups the string constants used as
 * event categories, actions, labels, parameter keys and screen paths. Nothing is sent until
 * setFirebaseAnalyticsEnabled receives "true", which creates the FirebaseAnalytics handle from the
 * application context; until then, every send method only writes to Logcat. sendEvent turns an
 * action into an event name plus a bundle holding the category, label and value. sendPageView
 * builds slash-separated screen paths and reports them against the current MainActivity.
 */
package com.bratebex.listen.utils;

import android.os.Bundle;
import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";
    private static AnalyticsManager instance;
    /**
     * Stays null until analytics is enabled, and every method checks it before use. The code shown
     * never sets it back to null, so a later "false" does not stop reporting.
     */
    private FirebaseAnalytics firebaseAnalytics;

    protected AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /**
     * The comparison ignores case, so "TRUE" also enables. A null value or any other text leaves
     * the current state as it is.
     */
    public void setFirebaseAnalyticsEnabled(String enabled) {
        Log.d(TAG, "FA firebaseAnalyticsEnabled: " + enabled);
        if (enabled != null) {
            if (enabled.equalsIgnoreCase("true")) {
                instance.firebaseAnalytics = FirebaseAnalytics.getInstance(ListenMainApplication.getInstance().getApplicationContext());
            }
        }
    }

    /**
     * A user id given before analytics is enabled is dropped, not kept, so this must be called
     * after setFirebaseAnalyticsEnabled.
     */
    public void setFirebaseAnalyticsUserId(String userId) {
        Log.d(TAG, "FA setFirebaseAnalyticsUserId("+userId+")");
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setUserId(userId);
        }
    }

    // Logs an event to Firebase analytics; session events are left to Firebase's defaults
    public void sendEvent(String category, String action, String label, long value) {
        Log.d(TAG, "sendEvent(" + category + ", " + action + ", " + label + ", " + value + ")");
        if (firebaseAnalytics != null) {
            // FIREBASE
            String event = action.replace(" ", "_");
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalyticsParam.CATEGORY, category);
            bundle.putString(FirebaseAnalyticsParam.LABEL, label);
            bundle.putLong(FirebaseAnalyticsParam.VALUE, value);
            // Session start and session duration events are never sent; they are only logged at
            // error level.
            if (!action.equals(Action.SESSION_START) && !action.equals(Action.SESSION_DURATION)) {
                Log.d(TAG, "FA " + event + " " + bundle.toString());
                firebaseAnalytics.logEvent(event, bundle);
            } else {
                Log.e(TAG, "FA Blocking " + event + " as this is handled by default in Firebase Analytics");
            }
        }
    }

    /**
     * Sends nothing unless analytics is enabled and a MainActivity instance exists; the screen is
     * recorded against that activity.
     */
    public void sendPageView(String path) {
        // FIREBASE
        if (firebaseAnalytics != null && MainActivity.getMainActivityInstance() != null) {
            Log.d(TAG, "FA setCurrentScreen(" + MainActivity.getMainActivityInstance().getClass().getSimpleName() +", " + path + ")");
            firebaseAnalytics.setCurrentScreen(MainActivity.getMainActivityInstance(), path, null);
        }
    }

    /**
     * Nothing is inserted between pathScreen and brand, so pathScreen must end with "/". Example:
     * (ScreenUrl.BRAND, "abc") gives "/brand/abc/".
     */
    public void sendPageView(String pathScreen, String brand) {
        sendPageView(new StringBuilder(pathScreen).append(brand).append("/").toString());
    }

    /**
     * Example: ("/brand/", "abc", "shows") gives "/brand/abc/shows/", with each added segment
     * followed by a slash.
     */
    public void sendPageView(String pathScreen, String brand, String categoryName) {
        sendPageView(new StringBuilder(pathScreen).append(brand).append("/").append(categoryName).append("/").toString());
    }

    // Firebase analytics params
    public static class FirebaseAnalyticsParam {
        /**
         * Bundle keys that sendEvent uses for the category, label and value of every event.
         */
        public static final String CATEGORY = "category";
        public static final String LABEL = "label";
        public static final String VALUE = "value";

        /**
         * The protected constructors on these holder classes stop them being created like ordinary
         * objects; they only supply constants.
         */
        protected FirebaseAnalyticsParam() {
        }
    }

    // Firebase screen url
    public static class ScreenUrl {
        /**
         * Base paths for sendPageView. Most of them begin and end with "/" so that segments can be
         * appended. BRAND_SHOWS has no slashes and serves as a segment, and WEB ends in "?url=" so
         * that an address is appended as a query value.
         */
        public static final String HOME = "/home/";
        public static final String HOME_STATIONS = "/home/stations/";
        public static final String STATIONS = "/stations/";
        public static final String CAR_MODE = "/carmode/";
        public static final String SHOWS = "/shows/";
        public static final String BRAND = "/brand/";
        public static final String BRAND_SHOWS = "shows";
        public static final String PODCAST = "/podcast/";
        public static final String SETTINGS = "/settings/";
        public static final String WEB = "/web/?url=";
        public static final String INTERSTITIAL = "/interstitial/";
        public static final String INSTREAM = "/instream/";
        public static final String DRAWER = "/drawer/";
        public static final String SLEEP_TIMER = "/sleeptimer/";
        public static final String QUEUE = "/queue/";
        public static final String LISTEN_AGAIN = "/listenagain/";
        public static final String BOX_SET = "/boxset/";
        public static final String LOGIN = "/login/";
        public static final String LOGIN_PASSWORD = "/login/password/";
        public static final String LOGIN_FORGOT_PASSWORD = "/login/password/forgot/";
        public static final String LOGIN_REGISTER = "/login/register/";
        public static final String LOGIN_CONSENT = "/login/register/consent/";

        protected ScreenUrl() {
        }
    }

    // Firebase Event categories
    public static class Category {
        /**
         * Categories are sent unchanged as bundle values, so their mixed casing, for example
         * "Listen" next to "stream", reaches Firebase as written.
         */
        public static final String LISTEN = "Listen";
        public static final String STREAM = "stream";
        public static final String SESSION = "session";
        public static final String MENU = "menu";
        public static final String EVENT = "event";
        public static final String HARDWARE = "hardware";
        public static final String SEARCH = "Search";
        public static final String SETTINGS = "settings";
        public static final String DRAWER = "drawer";
        public static final String QUEUE = "queue";
        public static final String LISTEN_AGAIN = "listen again";
        public static final String BOX_SET = "box set";
        public static final String STATION_LIST = "station list";
        public static final String LOGIN = "login";
        public static final String PREMIUM_PROMPT = "premium_prompt";
        public static final String PREMIUM_SOURCE = "premium_source";
        public static final String ADVERT = "advert";
        public static final String FEED = "feed";
        public static final String PODCAST = "podcast";
        public static final String SKIP = "skip";

        protected Category() {
        }
    }

    // Firebase Event actions
    public static class Action {
        /**
         * Actions become event names after spaces are replaced. Example: SKIPPED_AT "Skipped
         * Arist_&_Track" becomes "Skipped_Arist_&_Track", while values that already use
         * underscores pass through unchanged.
         */
        public static final String VIEW_EVENT_LOGIN_SCREEN = "view_event_login_screen";
        public static final String VIEW = "view";
        public static final String PLAY_VIDEO = "play_video";
        public static final String CLICK_EVENT_SIGNPOSTING_HOME = "click_event_signposting_homescreen";
        public static final String CLICK_EVENT_SIGNPOSTING_SHOWS = "click_event_signposting_shows";
        public static final String CLICK_CHROMECAST_VIDEO = "click_chromecast_video";
        public static final String STREAM_START = "stream start";
        public static final String STREAM_STOP = "stream stop";
        public static final String STREAM_ERROR = "stream error";
        public static final String STREAM_DURATION = "stream duration";
        public static final String BUTTON = "button";
        public static final String CAR_MODE = "car mode";
        public static final String OPEN = "open";
        public static final String CLOSE = "close";
        public static final String CLOSED = "closed";
        public static final String DRAWER = "drawer";
        public static final String SLEEP_TIMER = "sleep timer";
        public static final String SHOW = "show";
        public static final String SKIP_TYPE = "Skip Type";
        public static final String HEADPHONES = "headphones";
        public static final String STATION = "station";
        public static final String PLAY = "play";
        public static final String SHARE = "share";
        public static final String REGISTERED = "registered";
        public static final String DELETE = "delete";
        public static final String REORDER = "reorder";
        /**
         * sendEvent blocks these two actions, so events using them are only logged.
         */
        public static final String SESSION_START = "session start";
        public static final String SESSION_DURATION = "session duration";
        public static final String LOGGED_IN = "logged in";
        public static final String FORGOT_PASSWORD = "forgot password";
        public static final String AUTO_START = "auto start";
        public static final String SKIP_STATION = "Skip Station";
        public static final String SKIPPED = "skipped";
        public static final String SKIPPED_AT = "Skipped Arist_&_Track";
        public static final String STATION_SKIPPED_AT = "Station Skipped Arist_&_Track";
        public static final String TAB = "tab";
        public static final String PLAYLIST = "playlist";
        public static final String REGION_SELECTION = "region selection";
        public static final String SKIP = "skip";
        public static final String HQ_AUDIO = "hq audio";
        public static final String GENERIC_ONBOARDING = "generic onboarding";
        public static final String CAST = "cast";
        public static final String MESSAGE_STUDIO = "message studio";
        public static final String PLAY_SEARCH = "Play";
        public static final String CLICK = "Click";
        public static final String ROUTES = "routes";
        public static final String SETTINGS_PROMO = "settings promo";
        public static final String ALEX_ACCOUNT_LINK_ENABLED = "alexa account link enabled";
        public static final String TIMEOUT = "timeout";
        public static final String LATER = "later";

        protected Action() {
        }
    }

    // Firebase Event Labels
    public static class Label {
        /**
         * Labels are sent unchanged as bundle values under the label key.
         */
        public static final String ON = "on";
        public static final String OFF = "off";
        public static final String INTERSTITIAL = "interstitial";
        public static final String HOME = "home";
        public static final String PODCASTS = "podcasts";
        public static final String SHOWS = "shows";
        public static final String SETTINGS = "settings";
        public static final String DETECTED = "detected";
        public static final String ANDROID_AUTO = "Android Auto";
        public static final String PAYMENT = "Payment";
        public static final String TRIAL = "Trial";
        public static final String APP_TOP_MENU_SEARCH_BOX = "AppTopMenuSearchBox";
        public static final String APP_SEARCH_STATION = "AppsSearchStation";
        public static final String APP_SEARCH_SHOW_EPISODE = "AppSearchShowEpisode";
        public static final String APP_SEARCH_PODCAST_EPISODE = "AppSearchPodcastEpisode";
        public static final String STATIONS = "stations";
        public static final String CLOSE = "close";
        public static final String OPEN = "open";
        public static final String PLAY_ALL = "play all";
        public static final String INSTREAM = "instream";
        public static final String RCS_SKIP = "RCSSkip";
        public static final String HLS_SKIP = "HLSSkip";
        public static final String LATER = "later";

        protected Label() {
        }
    }
}
