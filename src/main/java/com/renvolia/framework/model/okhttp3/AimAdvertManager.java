/*
 * Chooses a pre-roll advert from the AIM advert feed, runs it before live streaming or on-demand
 * playback, and reports its progress. A start method either reloads the feed or looks up an
 * already loaded ad unit by ID or type. The feed then calls update() with a JSONArray when ads
 * load, a String once the advert audio is downloaded, or anything else on failure. update() hands
 * the audio URL to MainApplication, starts playback and stops observing the feed. Player audio
 * events then drive the tracking requests, analytics and listener callbacks until the pre-roll
 * stops. The feed must be set before its URL, its timeouts or any start call.
 */
package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public class AimAdvertManager extends Observable implements Observer, AudioEventListener {

    private static final String TAG = "AimAdvertManager";

    // Instance
    private static AimAdvertManager instance;

    // App
    private MainApplication app = MainApplication.getInstance();

    /**
     * Supplies the ad units and downloads advert audio; this manager observes it only while a
     * pre-roll is being set up.
     */
    private AimAdvertFeed aimAdvertFeed;

    /**
     * Built by the application on the first tracking call and reused by every later tracking
     * thread.
     */
    private OkHttpClient client;

    /**
     * At most one of the ID and the type is non-null at a time, because each setter clears the
     * other; update() prefers the ID when choosing how to look up the advert.
     */
    private String preRollAdUnitId;
    private String preRollAdType;
    /**
     * The advert currently run as pre-roll; tracking and listener callbacks read it, so every path
     * sets it before its audio is requested.
     */
    private AimAdvert preRollAdvert;

    /**
     * Decides whether the pre-roll ends by starting on-demand playback or the live stream, and
     * which pre-roll URL is set or cleared.
     */
    private boolean onDemand = false;

    /**
     * Only getAdvert honours this flag; the type lookups and the list lookups always check
     * validity.
     */
    private boolean checkAdValidity = true;

    // Listener
    private AimAdvertManagerListener listener;

    // Protected constructor for singleton
    protected AimAdvertManager() {
    }

    // Singleton
    public static AimAdvertManager getInstance() {
        // Created lazily on the first call; every caller then shares this one instance with its
        // feed, selectors and pre-roll state.
        if (instance == null) {
            instance = new AimAdvertManager();
        }
        return instance;
    }

    /**
     * Must be called before setAdvertFeedUrl, setAdvertFeedTimeout or any start method, since they
     * all skip the feed while it is null.
     */
    public void setAdvertFeed(AimAdvertFeed aimAdvertFeed) {
        Log.d(TAG, "setAdvertFeed()");
        this.aimAdvertFeed = aimAdvertFeed;
    }

    /**
     * Fills the URL template's tokens and hands the result to the feed. The country starts as the
     * locale's, then is replaced by the SIM country if that has two letters, else by the network
     * country if that has two letters; for example, locale US with SIM code gb gives #COUNTRY# =
     * gb. With no adUnitIds value or no advertising ID info, the matching tokens stay in the URL
     * unchanged.
     */
    public void setAdvertFeedUrl(String aimAdvertsUrl, String adUnitIds) {
        Log.d(TAG, "setAdvertFeed(" + aimAdvertsUrl + ")");
        String country = Locale.getDefault().getCountry();
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String networkCountry = telephonyManager.getSimCountryIso();
            if (networkCountry != null && networkCountry.length() == 2) {
                country = networkCountry;
            } else {
                networkCountry = telephonyManager.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    country = networkCountry;
                }
            }
        }
        if (adUnitIds != null) {
            aimAdvertsUrl = aimAdvertsUrl.replace("#AD_UNIT_IDS#", adUnitIds);
        }
        aimAdvertsUrl = aimAdvertsUrl.replace("#COUNTRY#", country.toLowerCase());
        aimAdvertsUrl = aimAdvertsUrl.replace("#BUNDLE_ID#", app.getPackageName());
        AdvertisingIdClient.Info adInfo = app.getAndroidAdvertisingId();
        String maid = "";
        String limitAdTracking = "";
        if (adInfo != null) {
            maid = adInfo.getId();
            boolean isLatEnabled = adInfo.isLimitAdTrackingEnabled();
            limitAdTracking = String.valueOf(isLatEnabled);
            aimAdvertsUrl = aimAdvertsUrl.replace("#AAID#", maid);
            aimAdvertsUrl = aimAdvertsUrl.replace("#AAID_LIMIT_TRACKING#", limitAdTracking);
        }
        Log.d(TAG, "aimAdvertsUrl: " + aimAdvertsUrl);
        // The built URL is only logged and then dropped if setAdvertFeed() was not called first.
        if (aimAdvertFeed != null) {
            aimAdvertFeed.setUrl(aimAdvertsUrl);
        } else {
            Log.e(TAG, "AIM Adverts feed not set up");
        }
    }

    public String getAdvertFeedUrl() {
        if (aimAdvertFeed != null) {
            return aimAdvertFeed.getUrl();
        }
        return null;
    }

    /**
     * The ads timeout covers loading, reading and connecting for the feed request, and the audio
     * timeout covers the same three for the advert audio download; with no feed, nothing is
     * stored.
     */
    public void setAdvertFeedTimeout(int adsTimeout, int audioTimeout) {
        if (aimAdvertFeed != null) {
            aimAdvertFeed.setLoadTimeout(adsTimeout);
            aimAdvertFeed.setReadTimeout(adsTimeout);
            aimAdvertFeed.setConnectTimeout(adsTimeout);
            aimAdvertFeed.setAimAdvertAudioLoadTimeout(audioTimeout);
            aimAdvertFeed.setAimAdvertAudioReadTimeout(audioTimeout);
            aimAdvertFeed.setAimAdvertAudioConnectTimeout(audioTimeout);
        }
    }

    /**
     * Notified when a pre-roll begins and ends: audio adverts trigger this from player events, and
     * image adverts from update() and the timed hide.
     */
    public interface AimAdvertManagerListener {

        void onPreRollStarted(AimAdvert aimAdvert);

        void onPreRollStopped(AimAdvert aimAdvert);
    }

    public void setListener(AimAdvertManagerListener listener) {
        Log.d(TAG, "setListener()");
        this.listener = listener;
    }

    /**
     * Selecting by ID clears any type, so update() looks the advert up by ID.
     */
    public void setPreRollAdUnitId(String id) {
        Log.d(TAG, "setPreRollAdUnitId()");
        this.preRollAdUnitId = id;
        this.preRollAdType = null;
    }

    public void setPreRollAdType(String type) {
        Log.d(TAG, "setPreRollAdType()");
        this.preRollAdType = type;
        this.preRollAdUnitId = null;
    }

    public boolean isCheckAdValidity() {
        return checkAdValidity;
    }

    public void setCheckAdValidity(boolean checkAdValidity) {
        this.checkAdValidity = checkAdValidity;
    }

    /**
     * Reloads the feed and waits for update(). The stop ends any feed run already in progress
     * before this manager subscribes. With no feed, the stream starts at once with no pre-roll.
     */
    public void startStreamingWithPreRoll() {
        Log.d(TAG, "startStreamingWithPreRoll()");
        onDemand = false;
        if (aimAdvertFeed != null) {
            aimAdvertFeed.stopFeed();
            aimAdvertFeed.addObserver(this);
            aimAdvertFeed.setBackgroundUpdate(true);
            aimAdvertFeed.startFeed();
        } else {
            MainApplication.getInstance().startStreaming();
        }
    }

    /**
     * Uses ad units already loaded in the feed instead of reloading it. With a playable advert,
     * only the audio download is requested, and update() later receives its URL as a String.
     */
    public void startStreamingWithPreRollId(String id) {
        if (app == null) {
            return;
        }
        Log.d(TAG, "startStreamingWithPreRoll(String preRollAdUnitId)");
        onDemand = false;
        setPreRollAdUnitId(id);
        AimAdvert ad = getAdvert(id);
        Log.d(TAG, "ad: " + ad);
        if (ad != null && ad.getAudioUrl() != null && aimAdvertFeed != null) {
            this.preRollAdvert = ad;
            Log.d(TAG, "ad.getAudioUrl(): " + ad.getAudioUrl());
            aimAdvertFeed.addObserver(this);
            aimAdvertFeed.requestAudio(ad.getAudioUrl());
        } else {
            Log.d(TAG, "No pre-roll ad for station " + (app.currentStation != null ? app.currentStation.getValue("id") : ""));
            // Clears any previous pre-roll URL, so the stream starts without one.
            app.setPreRollUrl(null);
            Log.d(TAG, "app.startStreaming();");
            app.startStreaming();
        }
    }

    public void startStreamingWithPreRollType(String type) {
        Log.d(TAG, "startStreamingWithPreRoll(String preRollAdUnitId)");
        onDemand = false;
        setPreRollAdType(type);
        // A non-null advert here means the feed is set, because getAdvertByType returns null when
        // there is no feed.
        AimAdvert ad = getAdvertByType(preRollAdType);
        Log.d(TAG, "ad: " + ad);
        if (ad != null && ad.getAudioUrl() != null) {
            this.preRollAdvert = ad;
            Log.d(TAG, "ad.getAudioUrl(): " + ad.getAudioUrl());
            aimAdvertFeed.addObserver(this);
            aimAdvertFeed.requestAudio(ad.getAudioUrl());
        } else {
            Log.d(TAG, "No pre-roll ad for station " + app.currentStation.getValue("id"));
            app.setPreRollUrl(null);
            Log.d(TAG, "app.startStreaming();");
            app.startStreaming();
        }
    }

    /**
     * Same as the streaming variant, except that the feed is not put into background update and
     * playback goes through startOnDemand.
     */
    public void startOnDemandWithPreRoll() {
        Log.d(TAG, "startOnDemandWithPreRoll()");
        onDemand = true;
        if (aimAdvertFeed != null) {
            aimAdvertFeed.stopFeed();
            aimAdvertFeed.addObserver(this);
            aimAdvertFeed.startFeed();
        } else {
            MainApplication.getInstance().startOnDemand();
        }
    }

    /**
     * Like startStreamingWithPreRollId but for on-demand content. It requests audio without
     * checking the feed itself and relies on getAdvert returning null when no feed is set.
     */
    public void startOnDemandWithPreRollId(String id) {
        Log.d(TAG, "startOnDemandWithPreRollId(String preRollAdUnitId)");
        onDemand = true;
        setPreRollAdUnitId(id);
        AimAdvert ad = getAdvert(id);
        Log.d(TAG, "ad: " + ad);
        if (ad != null && ad.getAudioUrl() != null) {
            this.preRollAdvert = ad;
            Log.d(TAG, "ad.getAudioUrl(): " + ad.getAudioUrl());
            aimAdvertFeed.addObserver(this);
            aimAdvertFeed.requestAudio(ad.getAudioUrl());
        } else {
            Log.d(TAG, "No pre-roll ad for station " + (app.currentStation != null ? app.currentStation.getValue("id") : ""));
            app.setPreRollOnDemandUrl(null);
            Log.d(TAG, "app.startOnDemand();");
            app.startOnDemand();
        }
    }

    public void startOnDemandWithPreRollType(String type) {
        Log.d(TAG, "startOnDemandWithPreRoll(String preRollAdUnitId)");
        onDemand = true;
        setPreRollAdType(type);
        AimAdvert ad = getAdvertByType(preRollAdType);
        Log.d(TAG, "ad: " + ad);
        if (ad != null && ad.getAudioUrl() != null) {
            this.preRollAdvert = ad;
            Log.d(TAG, "ad.getAudioUrl(): " + ad.getAudioUrl());
            aimAdvertFeed.addObserver(this);
            aimAdvertFeed.requestAudio(ad.getAudioUrl());
        } else {
            Log.d(TAG, "No pre-roll ad for station " + (app.currentStation != null ? app.currentStation.getValue("id") : ""));
            app.setPreRollOnDemandUrl(null);
            Log.d(TAG, "app.startOnDemand();");
            app.startOnDemand();
        }
    }

    /**
     * Scans units whose ID matches and returns the first advert that passes isValid with the
     * feed's ad settings, or simply the first advert when checkAdValidity is false. A matching
     * unit with no valid advert does not end the scan, so a later unit with the same ID can still
     * supply one; null means none was found or there is no feed.
     */
    public AimAdvert getAdvert(String adUnitId) {
        Log.d(TAG, "getAdvert(" + adUnitId + ")");
        if (aimAdvertFeed != null) {
            for (AimAdvertAdUnit aimAdUnit : aimAdvertFeed.getAdUnits()) {
                if (aimAdUnit.getId().equals(adUnitId)) {
                    for (AimAdvert aimAd : aimAdUnit.getAdverts()) {
                        if (checkAdValidity) {
                            if (aimAd.isValid(aimAdvertFeed.adSettings, true)) {
                                Log.d(TAG, "Valid ad found: " + aimAd.getId());
                                return aimAd;
                            }
                        } else {
                            Log.d(TAG, "Valid ad found: " + aimAd.getId());
                            return aimAd;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Like getAdvert, but matches the unit type and always applies the validity check.
     */
    public AimAdvert getAdvertByType(String type) {
        Log.d(TAG, "getAdvertByType(" + type + ")");
        if (aimAdvertFeed != null) {
            for (AimAdvertAdUnit aimAdUnit : aimAdvertFeed.getAdUnits()) {
                if (aimAdUnit.getType().equals(type)) {
                    for (AimAdvert aimAd : aimAdUnit.getAdverts()) {
                        if (aimAd.isValid(aimAdvertFeed.adSettings, true)) {
                            Log.d(TAG, "Valid ad found: " + aimAd.getId());
                            return aimAd;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the valid adverts of the first unit with this ID only. The result is an empty list
     * when that unit has no valid advert, and null when no unit matches or there is no feed.
     */
    public ArrayList<AimAdvert> getAdverts(String adUnitId) {
        Log.d(TAG, "getAdverts(" + adUnitId + ")");
        if (aimAdvertFeed != null) {
            for (AimAdvertAdUnit aimAdUnit : aimAdvertFeed.getAdUnits()) {
                if (aimAdUnit.getId().equals(adUnitId)) {
                    ArrayList<AimAdvert> list = aimAdUnit.getAdverts();
                    ArrayList<AimAdvert> returnList = new ArrayList<>();
                    for (AimAdvert aimAd : list) {
                        if (aimAd.isValid(aimAdvertFeed.adSettings, true)) {
                            Log.d(TAG, "Valid ad found: " + aimAd.getId());
                            returnList.add(aimAd);
                        }
                    }
                    return returnList;
                }
            }
        }
        return null;
    }

    /**
     * Same as getAdverts, but keyed on unit type.
     */
    public ArrayList<AimAdvert> getAdvertsByType(String type) {
        Log.d(TAG, "getAdvertsByType(" + type + ")");
        if (aimAdvertFeed != null) {
            for (AimAdvertAdUnit aimAdUnit : aimAdvertFeed.getAdUnits()) {
                if (aimAdUnit.getType().equals(type)) {
                    ArrayList<AimAdvert> list = aimAdUnit.getAdverts();
                    ArrayList<AimAdvert> returnList = new ArrayList<>();
                    for (AimAdvert aimAd : list) {
                        if (aimAd.isValid(aimAdvertFeed.adSettings, true)) {
                            Log.d(TAG, "Valid ad found: " + aimAd.getId());
                            returnList.add(aimAd);
                        }
                    }
                    return returnList;
                }
            }
        }
        return null;
    }

    /**
     * Feed callback that drives the pre-roll. A JSONArray means the ad list loaded, a String is
     * the downloaded advert audio URL, and anything else is a load failure. Any current stream or
     * on-demand playback is stopped first, so the pre-roll can play before the content.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Register for audio message
        // Set audio
        // Call the start
        if (observable == aimAdvertFeed) {
            Log.d(TAG, "AIM Adverts updated");
            if (app.isPlaying()) {
                app.stopStreaming();
            }
            if (app.isOnDemandPlaying()) {
                app.stopOnDemand();
            }
            // The exact class is compared, so any payload that is not exactly JSONArray or String
            // goes to the failure branch.
            if (data != null && data.getClass() == JSONArray.class) {
                AimAdvert ad;
                if (preRollAdUnitId != null) {
                    Log.d(TAG, "Getting ads for " + preRollAdUnitId + " ad unit ID");
                    ad = getAdvert(preRollAdUnitId);
                } else {
                    Log.d(TAG, "Getting ads for " + preRollAdType);
                    ad = getAdvertByType(preRollAdType);
                }
                Log.d(TAG, "ad: " + ad);
                if (ad != null) {
                    preRollAdvert = ad;
                    Log.d(TAG, "ad.hasAudio(): " + ad.hasAudio());
                    // An audio advert returns while still observing the feed, so playback only
                    // starts on the later String callback.
                    if (ad.hasAudio()) {
                        Log.d(TAG, "ad.getAudioUrl(): " + ad.getAudioUrl());
                        aimAdvertFeed.requestAudio(ad.getAudioUrl());
                        return;
                    } else if (ad.hasImage() || ad.getCompanion() != null) {
                        // An image or companion advert has no audio, so the pre-roll start is
                        // reported now and a timed hide ends it. For example, a display time of 15
                        // posts preRollBannerHide 15000 ms later, while the content starts at
                        // once.
                        if (app != null && app.handler != null) {
                            preRollStarted();
                            Integer displayTimeSecs = Integer.valueOf(ad.getDisplayTime());
                            Log.d(TAG, "displayTimeSecs: " + displayTimeSecs);
                            app.handler.postDelayed(preRollBannerHide, displayTimeSecs * 1000);
                            if (onDemand) {
                                app.startOnDemand();
                            } else {
                                app.startStreaming();
                            }
                            // After this, later feed notifications no longer reach update().
                            aimAdvertFeed.deleteObserver(this);
                            return;
                        }
                    }
                } else {
                    // Clears the pre-roll URL for the current mode, so playback starts without an
                    // advert.
                    if (onDemand) {
                        Log.d(TAG, "No pre-roll ad for on demand content");
                        app.setPreRollOnDemandUrl(null);
                    } else {
                        Log.d(TAG, "No pre-roll ad for station " + app.currentStation.getValue("id"));
                        app.setPreRollUrl(null);
                    }

                }
            } else if (data != null && data.getClass() == String.class) {
                // Registering with both the app and Chromecast players lets their pre-roll
                // quartile and stop events reach audioEventReceived. The URL is stored before
                // playback is started below.
                String audioUrl = (String) data;
                Log.d(TAG, "AIM Adverts audio loaded (" + audioUrl + ")");
                app.addAudioEventListener(this);
                AimChromecast.getInstance().addAudioEventListener(this);
                if (onDemand) {
                    app.setPreRollOnDemandUrl(audioUrl);
                } else {
                    app.setPreRollUrl(audioUrl);
                }
            } else {
                // A null or unexpected payload clears the pre-roll URL, so the content still
                // starts.
                Log.e(TAG, "AIM Adverts audio failed to load");
                if (onDemand) {
                    app.setPreRollOnDemandUrl(null);
                } else {
                    app.setPreRollUrl(null);
                }
            }
        }
        // Every path that did not return ends here, including an advert with neither audio nor
        // image and notifications from other observables. Playback starts in the current mode and
        // the manager stops observing the feed.
        Log.d(TAG, "app.startStreaming();");
        if (onDemand) {
            app.startOnDemand();
        } else {
            app.startStreaming();
        }
        aimAdvertFeed.deleteObserver(this);
    }

    /**
     * Sends only plain impression events, through the typed overload.
     */
    @Deprecated
    public void sendTrackingEvents(final ArrayList<AimAdvertTrackingEvent> trackingEvents) {
        Log.d(TAG, "sendTrackingEvents()");
        sendTrackingEvents(trackingEvents, TRACKING_IMPRESSION_TYPE);
    }

    /**
     * Runs on a new thread for each call because each request blocks. Only events whose type
     * equals the given type (ignoring case) and that have a URL are requested; for example,
     * impression.midpoint also matches IMPRESSION.MIDPOINT. A GET is sent for each such event in
     * list order. Non-200 codes are only logged, and an IOException ends that request silently
     * while the loop moves on.
     */
    public void sendTrackingEvents(final ArrayList<AimAdvertTrackingEvent> trackingEvents, final String type) {
        Log.d(TAG, "sendTrackingEvents()");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (trackingEvents != null) {
                    // Built lazily on the first tracking thread and kept in the shared field for
                    // later threads.
                    if (client == null) {
                        client = app.buildClient();
                    }
                    for (AimAdvertTrackingEvent trackingEvent : trackingEvents) {
                        if (trackingEvent.getType() != null &&
                                trackingEvent.getType().equalsIgnoreCase(type) &&
                                trackingEvent.getUrl() != null) {
                            Log.d(TAG, "Request: " + trackingEvent.getUrl());
                            Request request = new Request.Builder()
                                    .url(trackingEvent.getUrl())
                                    .build();
                            try {
                                Response response = client.newCall(request).execute();
                                if (response.code() == 200) {
                                    Log.d(TAG, "Response: " + response.code());
                                } else {
                                    Log.e(TAG, "Response: " + response.code());
                                }
                                response.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Maps the player's pre-roll states to tracking types; other states are ignored. preRollAdvert
     * is set before the audio is requested, so it is present when these events arrive.
     */
    @Override
    public void audioEventReceived(AudioEvent audioEvent) {
        Log.d(TAG, "audioEventReceived()");
        Log.d(TAG, "state: " + audioEvent.state.name());
        Log.d(TAG, "type: " + audioEvent.type.name());
        switch (audioEvent.state) {
            case PRE_ROLL_STARTED:
                preRollStarted();
                break;
            case PRE_ROLL_1ST_QUARTILE:
                sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_1ST_QUARTILE_TYPE);
                break;
            case PRE_ROLL_MIDPOINT:
                sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_MIDPOINT_TYPE);
                break;
            case PRE_ROLL_3RD_QUARTILE:
                sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_3RD_QUARTILE_TYPE);
                break;
            case PRE_ROLL_COMPLETE:
                sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_COMPLETE_TYPE);
                break;
            case PRE_ROLL_STOPPED:
                preRollStopped();
                break;
        }
    }

    /**
     * Reports the pre-roll's appearance: analytics when the advert has an ID, then impression and
     * impression.start on separate threads, so their order is not fixed, plus the companion's
     * impressions. Listener exceptions are caught and logged, so a listener that throws does not
     * stop the caller.
     */
    private void preRollStarted() {
        Log.d(TAG, "preRollStarted()");
        if (preRollAdvert.getId() != null) {
            Log.d(TAG, "sendAnalyticsAdvertAppear(" + preRollAdvert.getId() + ")");
            app.analytics.sendAnalyticsAdvertAppear(preRollAdvert.getId());
        }

        // Impression
        sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_TYPE);

        // Impression start
        sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_START_TYPE);

        if (preRollAdvert.getCompanion() != null) {
            sendTrackingEvents(preRollAdvert.getCompanion().getTrackingEvents(), TRACKING_IMPRESSION_TYPE);
        }

        try {
            if (listener != null) {
                listener.onPreRollStarted(preRollAdvert);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Unregisters from both players so later audio events are no longer tracked for this advert,
     * then tells the listener.
     */
    private void preRollStopped() {
        Log.d(TAG, "preRollStopped()");
        app.removeAudioEventListener(this);
        AimChromecast.getInstance().removeAudioEventListener(this);

        try {
            if (listener != null) {
                listener.onPreRollStopped(preRollAdvert);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Ends an image or companion pre-roll after its display time, since no audio stop event will
     * do so.
     */
    private Runnable preRollBannerHide = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "preRollBannerHide()");
            preRollStopped();
        }
    };

    /**
     * Tracking event types, matched case-insensitively against each event's type in
     * sendTrackingEvents.
     */
    public static final String TRACKING_IMPRESSION_TYPE = "impression";
    public static final String TRACKING_IMPRESSION_START_TYPE = "impression.start";
    public static final String TRACKING_IMPRESSION_1ST_QUARTILE_TYPE = "impression.firstQuartile";
    public static final String TRACKING_IMPRESSION_MIDPOINT_TYPE = "impression.midpoint";
    public static final String TRACKING_IMPRESSION_3RD_QUARTILE_TYPE = "impression.thirdQuartile";
    public static final String TRACKING_IMPRESSION_COMPLETE_TYPE = "impression.complete";

    public static final String TRACKING_CLICK_TYPE = "click";

}
