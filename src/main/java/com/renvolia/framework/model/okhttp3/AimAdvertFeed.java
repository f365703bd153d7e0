/*
 * Loads an advert configuration feed of ad units, keeps it both as raw JSON and as parsed
 * AimAdvertAdUnit objects, and notifies observers when it changes. load configures the inherited
 * feed and falls back to a bundled resource when loading fails, and handleError loads that same
 * resource. The JSON-based isAdvertValid applies AimAdvert.isValid's schedule, gap and
 * daily-throttle rules with the same per-advert Settings key names, so both read and write one set
 * of counters when they use the same Settings. requestAudio drives a separate AudioFeed and
 * forwards its resulting path, or null, to this feed's observers.
 */
package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.util.Log;

import com.renvolia.framework.model.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AimAdvertFeed extends JSONFeed implements Observer {

    private static final String TAG = "AimAdvertFeed";

    /**
     * Raw adUnits array from the last successful parse, read by the deprecated lookup methods;
     * null until then.
     */
    private JSONArray adUnitsJSON;
    /**
     * Set by load and used by handleError to choose the bundled fallback configuration.
     */
    private int advertCacheResourceId;

    /**
     * Parsed form of the same adUnits array, rebuilt in place on each parse.
     */
    private ArrayList<AimAdvertAdUnit> adUnits;

    /**
     * Separate feed used only by requestAudio, which applies the millisecond timeouts from the
     * fields below to it.
     */
    private AudioFeed audioFeed;
    private static final int AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS = 5000;
    private static final int AIM_ADVERT_AUDIO_READ_TIMEOUT_MS = 5000;
    private static final int AIM_ADVERT_AUDIO_LOAD_TIMEOUT_MS = 5000;
    private int aimAdvertAudioConnectTimeout = AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS;
    private int aimAdvertAudioReadTimeout = AIM_ADVERT_AUDIO_READ_TIMEOUT_MS;
    private int aimAdvertAudioLoadTimeout = AIM_ADVERT_AUDIO_LOAD_TIMEOUT_MS;

    private static final int AIM_ADVERT_CONNECTION_TIMEOUT_MS = 3000;
    private static final int AIM_ADVERT_READ_TIMEOUT_MS = 3000;
    private static final int AIM_ADVERT_LOAD_TIMEOUT_MS = 3000;

    /**
     * Per-advert display times and counters, stored under the name "AimAdvertSettings" and read
     * and written by isAdvertValid.
     */
    public Settings adSettings;
    private static final int DEFAULT_DAILY_THROTTLE = 100;
    private static final long DEFAULT_MINIMUM_AD_GAP = 0;
    private static final int DAY_MS = 1000 * 60 * 60 * 24;

    /**
     * Sets the configuration feed's connect, read and load timeouts to 3000 ms each; the audio
     * timeouts keep their 5000 ms defaults until requestAudio applies them.
     */
    public AimAdvertFeed() {
        adUnitsJSON = null;
        adUnits = new ArrayList<>();
        audioFeed = new AudioFeed();
        adSettings = new Settings();

        setConnectTimeout(AIM_ADVERT_CONNECTION_TIMEOUT_MS);
        setReadTimeout(AIM_ADVERT_READ_TIMEOUT_MS);
        setLoadTimeout(AIM_ADVERT_LOAD_TIMEOUT_MS);
    }

    /**
     * Also loads the stored advert settings, so display counters from earlier runs apply before
     * the first validity check.
     */
    public AimAdvertFeed(Context context) {
        this();

        adSettings.load(context, "AimAdvertSettings");
    }

    //
    // SETTERS
    //

    public void setAimAdvertAudioConnectTimeout(int aimAdvertAudioConnectTimeout) {
        // Takes effect at the next requestAudio call, which is where the value is passed to the
        // audio feed.
        this.aimAdvertAudioConnectTimeout = aimAdvertAudioConnectTimeout;
    }

    public void setAimAdvertAudioReadTimeout(int aimAdvertAudioReadTimeout) {
        this.aimAdvertAudioReadTimeout = aimAdvertAudioReadTimeout;
    }

    public void setAimAdvertAudioLoadTimeout(int aimAdvertAudioLoadTimeout) {
        this.aimAdvertAudioLoadTimeout = aimAdvertAudioLoadTimeout;
    }

    //
    // JSONFEED
    //

    @Override
    public void parseData(JSONObject feedJSONObject) {
        // The raw array is stored before parsing, and observers receive it rather than the parsed
        // list. A feed without an adUnits array is logged and leaves earlier data untouched, with
        // no notification.
        try {
            adUnitsJSON = feedJSONObject.getJSONArray("adUnits");
            parseAdUnits(feedJSONObject);
            setChanged();
            notifyObservers(adUnitsJSON);
        } catch (JSONException e) {
            Log.e("AD", "JSONException: " + e.getMessage());
        }
    }

    @Override
    public void handleError(int err) {

        // Load cached adverts
        loadFromResourceSingleThread(context, advertCacheResourceId);

    }

    /**
     * Initialise the feed settings without loading.
     *
     * @param context The app context.
     */
    public void init(Context context) {

        // Same setup as load, except that no URL or cached resource is recorded and nothing is
        // fetched.
        adSettings.load(context, "AimAdvertSettings");

        this.context = context;

        setUpdateInterval(-1);

        setMaxLoadErrors(0);

        setCache(context, true);

        setHostType("advertHost");

    }

    /**
     * Load from remote config.
     *
     * @param context             The app context.
     * @param configUrl           Remote config URL.
     * @param advertCacheResource Resource ID of cached config.
     * @return Always true.
     */
    public boolean load(Context context, String configUrl, int advertCacheResource) {

        adSettings.load(context, "AimAdvertSettings");

        this.context = context;

        // Local cache
        this.advertCacheResourceId = advertCacheResource;

        setUpdateInterval(-1);

        setMaxLoadErrors(0);

        setCache(context, true);

        // Set remote config host
        setHostType("advertHost");

        // The URL has to be set before the inherited load() below; when that call returns false,
        // the bundled resource is loaded on this thread instead.
        setUrl(configUrl);

        // Load remote config
        if (!load()) {
            // Load cached adverts
            loadFromResourceSingleThread(context, advertCacheResource);
        }

        return true;
    }

    //
    // ADs
    //

    private void parseAdUnits(JSONObject adJO) {
        try {

            // AdUnits
            JSONArray adUnitsJA = adJO.getJSONArray("adUnits");
            // Clearing first makes a reload replace the ad units instead of appending to them; if
            // one entry fails to parse, the units added before it stay and the rest are dropped.
            adUnits.clear();

            // Add AdUnits to list
            for (int i = 0; i < adUnitsJA.length(); i++) {
                adUnits.add(new AimAdvertAdUnit(adUnitsJA.getJSONObject(i)));
            }

        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }

    public ArrayList<AimAdvertAdUnit> getAdUnits() {
        return adUnits;
    }

    /**
     * Returns the valid adverts of the first unit whose type matches: an empty array if none of
     * them are valid, and null if no unit matches or nothing is loaded. Units without a type or
     * adverts key throw and are skipped.
     */
    @Deprecated
    public JSONArray getAdvertsByType(String type) {
        if (type != null) {
            if (adUnitsJSON != null) {
                for (int i = 0; i < adUnitsJSON.length(); i++) {
                    try {
                        if (adUnitsJSON.getJSONObject(i).getString("type").equals(type)) {
                            JSONArray ads = adUnitsJSON.getJSONObject(i).getJSONArray("adverts");
                            return getValidAds(ads);
                        }
                    } catch (JSONException e) {
                        // Ignore
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike getAdvertsByType, a matching unit with no valid adverts does not end the search, so a
     * later unit of the same type can still supply one. With n valid adverts, Random.nextInt(n)
     * picks an index from 0 to n-1.
     */
    @Deprecated
    public JSONObject getRandomAdvertByType(String type) {
        if (type != null) {
            if (adUnitsJSON != null) {
                for (int i = 0; i < adUnitsJSON.length(); i++) {
                    try {
                        if (adUnitsJSON.getJSONObject(i).getString("type").equals(type)) {
                            JSONArray ads = adUnitsJSON.getJSONObject(i).getJSONArray("adverts");
                            ads = getValidAds(ads);
                            if (ads != null && ads.length() > 0) {
                                if (ads.length() == 1) {
                                    return ads.getJSONObject(0);
                                } else {
                                    return ads.getJSONObject(new Random().nextInt(ads.length()));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Ignore
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as getAdvertsByType, matched on each unit's id field instead.
     */
    @Deprecated
    public JSONArray getAdvertsById(String id) {
        if (id != null) {
            if (adUnitsJSON != null) {
                for (int i = 0; i < adUnitsJSON.length(); i++) {
                    try {
                        if (adUnitsJSON.getJSONObject(i).getString("id").equals(id)) {
                            JSONArray ads = adUnitsJSON.getJSONObject(i).getJSONArray("adverts");
                            return getValidAds(ads);
                        }
                    } catch (JSONException e) {
                        // Ignore
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same selection as getRandomAdvertByType, matched on each unit's id field instead.
     */
    @Deprecated
    public JSONObject getRandomAdvertById(String id) {
        if (id != null) {
            if (adUnitsJSON != null) {
                for (int i = 0; i < adUnitsJSON.length(); i++) {
                    try {
                        if (adUnitsJSON.getJSONObject(i).getString("id").equals(id)) {
                            JSONArray ads = adUnitsJSON.getJSONObject(i).getJSONArray("adverts");
                            ads = getValidAds(ads);
                            if (ads != null && ads.length() > 0) {
                                if (ads.length() == 1) {
                                    return ads.getJSONObject(0);
                                } else {
                                    return ads.getJSONObject(new Random().nextInt(ads.length()));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Ignore
                    }
                }
            }
        }
        return null;
    }

    /**
     * Filters with setDisplayTime false, so listing valid adverts records no display; entries that
     * are not JSON objects are logged and left out. Returns an empty array for null or empty
     * input.
     */
    @Deprecated
    public JSONArray getValidAds(JSONArray adArray) {
        JSONArray validAds = new JSONArray();
        if (adArray != null && adArray.length() > 0) {
            for (int i = 0; i < adArray.length(); i++) {
                try {
                    JSONObject ad = adArray.getJSONObject(i);
                    if (isAdvertValid(ad, false)) {
                        validAds.put(ad);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return validAds;
    }

    /**
     * Stores the current time in epoch seconds under the advert id plus "LastDisplayTime"; an
     * advert without an id stores nothing.
     */
    private void setAdvertDisplayTime(JSONObject advertJSONObject) {
        if (advertJSONObject != null) {
            try {
                // Ad ID
                String adId = advertJSONObject.getString("id");
                // Set last displayed time
                adSettings.set(adId + "LastDisplayTime", new Date().getTime() / 1000);
                adSettings.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks validity and, when the advert is valid, records a display.
     */
    public boolean isAdvertValid(JSONObject advertJSONObject) {
        return isAdvertValid(advertJSONObject, true);
    }

    /**
     * Mirrors AimAdvert.isValid for raw JSON, with one difference: dates are read together, so
     * when endDate is missing getString throws and neither is checked.
     */
    public boolean isAdvertValid(JSONObject advertJSONObject, boolean setDisplayTime) {

        boolean isValid = true;

        if (advertJSONObject != null) {
            try {
                Date now = new Date();

                String adId = advertJSONObject.getString("id");

                // No of displays today
                long noOfDisplaysToday = adSettings.getLong(adId + "NoOfDisplaysToday");

                // Kept per advert, so one advert's display does not carry another's count over.
                long lastDisplayedDay = adSettings.getLong(adId + "LastDisplayDay");

                // Days since the epoch
                long today = now.getTime() / DAY_MS;

                // Set up formatter
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
                df.setTimeZone(TimeZone.getTimeZone("utc"));

                // Now before start date (dates are only checked when endDate is present)
                try {
                    String startDate = advertJSONObject.has("startDate") ? advertJSONObject.getString("startDate") : null;
                    String endDate = advertJSONObject.getString("endDate");
                    if (startDate != null && now.before(df.parse(startDate))) {
                        isValid = false;
                    }
                    // Now after end date
                    if (endDate != null && now.after(df.parse(endDate))) {
                        isValid = false;
                    }
                } catch (Exception e) {
                    // Ignore
                }

                // Check time
                try {
                    // Optional fields are read with throwing getters, so an absent time or days
                    // key throws JSONException and that check is skipped instead of failing the
                    // advert.
                    JSONObject time = advertJSONObject.getJSONObject("time");
                    if (time != null) {
                        if (!isTimeValid(time)) {
                            isValid = false;
                        }
                    }
                } catch (JSONException e) {
                    // Ignore
                }

                // Check days
                try {
                    String days = advertJSONObject.getString("days");
                    if (days != null) {
                        if (!isDayValid(days)) {
                            isValid = false;
                        }
                    }
                } catch (JSONException e) {
                    // Ignore
                }

                // Check minimum ad gap
                if (isValid) {
                    try {
                        // Gap in seconds, as in AimAdvert.isValid: a last display at 1000 with a
                        // gap of 300 rejects the advert until second 1300.
                        long minimumAdGap = advertJSONObject.has("minimumAdGap") ? Long.valueOf(advertJSONObject.getString("minimumAdGap")) : DEFAULT_MINIMUM_AD_GAP;
                        long lastDisplayTime = adSettings.getLong(adId + "LastDisplayTime");
                        if (lastDisplayTime != -1) {
                            if ((now.getTime() / 1000) < lastDisplayTime + minimumAdGap) {
                                isValid = false;
                            }
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }

                // Check daily throttle
                if (isValid) {
                    try {
                        int dailyThrottleMax = advertJSONObject.has("dailyThrottle") ? Integer.valueOf(advertJSONObject.getString("dailyThrottle")) : DEFAULT_DAILY_THROTTLE;
                        // The count restarts when no count or day is stored or the stored UTC day
                        // number differs from today's; the increment then counts the display being
                        // checked, so with a throttle of 2 and 2 stored displays the result is 3
                        // and the advert is rejected.
                        if (noOfDisplaysToday == -1 || lastDisplayedDay == -1 || lastDisplayedDay != today) {
                            noOfDisplaysToday = 0;
                        }
                        noOfDisplaysToday++;
                        if (noOfDisplaysToday > dailyThrottleMax) {
                            isValid = false;
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }

                // Records the display time, count and day only when asked, so filtering through
                // getValidAds never uses up the gap or the daily quota.
                if (isValid && setDisplayTime) {
                    setAdvertDisplayTime(advertJSONObject);

                    adSettings.set(adId + "NoOfDisplaysToday", noOfDisplaysToday);

                    adSettings.set(adId + "LastDisplayDay", today);

                    adSettings.save();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return isValid;
    }

    /**
     * Reads start and end as HH:mm strings and compares them as HHmm integers with the current
     * local time, inclusive at both ends; 08:00 to 12:30 becomes 800 to 1230, so 1231 fails. A
     * missing key or non-numeric value returns false.
     */
    private boolean isTimeValid(JSONObject advertJSONObject) {
        boolean isValid = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.UK);
            int startTime = Integer.valueOf(advertJSONObject.getString("start").replace(":", ""));
            int endTime = Integer.valueOf(advertJSONObject.getString("end").replace(":", ""));
            int now = Integer.valueOf(sdf.format(new Date()));
            if (now >= startTime && now <= endTime) {
                isValid = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValid;
    }

    /**
     * Case-sensitive substring test of the current local weekday's three-letter lowercase name
     * against days.
     */
    private boolean isDayValid(String days) {
        String shortDay = null;

        // Day now
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                shortDay = "sun";
                break;
            case Calendar.MONDAY:
                shortDay = "mon";
                break;
            case Calendar.TUESDAY:
                shortDay = "tue";
                break;
            case Calendar.WEDNESDAY:
                shortDay = "wed";
                break;
            case Calendar.THURSDAY:
                shortDay = "thu";
                break;
            case Calendar.FRIDAY:
                shortDay = "fri";
                break;
            case Calendar.SATURDAY:
                shortDay = "sat";
                break;
        }

        return days.contains(shortDay);
    }

    /**
     * Stops any earlier audio load, then, when a context has been set by init or load, configures
     * the audio feed with this feed's audio timeouts and waits for its result in update. Without a
     * context nothing is fetched and observers receive the URL itself.
     */
    public void requestAudio(String url) {

        Log.d(TAG, "requestAudio(" + url + ")");

        // Stop audio feed
        audioFeed.stopFeed();

        if (context != null) {

            // Audio URL
            audioFeed.setUrl(url);

            // Max load errors
            audioFeed.setMaxLoadErrors(0);

            // Update interval
            audioFeed.setUpdateInterval(-1);

            // Connect timeout
            audioFeed.setConnectTimeout(aimAdvertAudioConnectTimeout);

            // Read timeout
            audioFeed.setReadTimeout(aimAdvertAudioReadTimeout);

            // Load timeout
            audioFeed.setLoadTimeout(aimAdvertAudioLoadTimeout);

            // Observe
            audioFeed.addObserver(this);

            // Cache
            audioFeed.setCache(context, true);

            // Start
            audioFeed.startFeed();

        } else {

            setChanged();
            notifyObservers(url);

        }

    }

    //
    // Observer
    //

    @Override
    public void update(Observable observable, Object data) {

        // Handles only results from the audio feed; the observer is removed first so each
        // requestAudio leads to a single notification, and requestAudio adds it again.
        if (observable == audioFeed) {

            Log.d(TAG, "observable == audioFeed");

            audioFeed.deleteObserver(this);

            // A String result is passed on as the local audio path; anything else reaches
            // observers as null.
            if (data.getClass() == String.class) {

                String audioPath = (String) data;
                setChanged();
                notifyObservers(audioPath);

            } else {

                Log.e(TAG, "Failed to get audio path from cached file...");
                setChanged();
                notifyObservers(null);

            }

        }

    }

}
