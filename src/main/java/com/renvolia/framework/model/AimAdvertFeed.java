/*
 * Loads a JSON advert feed whose "adUnits" array groups adverts by "type" and "id", and picks
 * adverts that pass date, time-of-day, weekday, minimum-gap and daily-count checks. The per-advert
 * last display time, daily count and display day are kept in a Settings store named
 * "AimAdvertSettings", shared by every check. load(Context, String, int) must run before a network
 * failure can happen, because handleError falls back on the context and resource id that it
 * stores. Observers get the parsed adUnits array after a load, and a String path or null after
 * requestAudio.
 */
package com.renvolia.framework.model;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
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

/**
 * Subclass of JSONFeed that loads and parses the AIM ad json structure
 */
@Deprecated
public class AimAdvertFeed extends JSONFeed implements Observer {

    private static final int DAY_MS = 86400000;
    private static final int DEFAULT_DAILY_THROTTLE = 100;
    private static final long DEFAULT_MINIMUM_AD_GAP = 0;

    private static final int AIM_ADVERT_CONNECTION_TIMEOUT_MS = 5000;
    private static final int AIM_ADVERT_READ_TIMEOUT_MS = 5000;

    private static final int AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS = 5000;
    private static final int AIM_ADVERT_AUDIO_READ_TIMEOUT_MS = 5000;

    /**
     * Stays null until parseData succeeds, so every lookup method returns null before the first
     * successful load.
     */
    private JSONArray adUnits = null;

    private int advertCacheResourceId;

    /**
     * One AudioFeed is reused for every audio request; requestAudio stops and reconfigures it each
     * time.
     */
    private AudioFeed audioFeed = new AudioFeed();
    private Settings adSettings = new Settings();

    public AimAdvertFeed() {
        setConnectTimeout(AIM_ADVERT_CONNECTION_TIMEOUT_MS);
        setReadTimeout(AIM_ADVERT_READ_TIMEOUT_MS);
    }

    public AimAdvertFeed(Context context) {
        this();
        // Reads the stored per-advert display history so validity checks work even before load()
        // is called.
        adSettings.load(context, "AimAdvertSettings");
    }

    @Override
    public void parseData(JSONObject jsonObject) {
        try {
            // If "adUnits" is missing, the exception skips the notify, so observers are not told
            // and any earlier adUnits stay in place.
            adUnits = jsonObject.getJSONArray("adUnits");

            setChanged();
            notifyObservers(adUnits);
        } catch (JSONException e) {
            Log.e("AD", "JSONException: " + e.getMessage());
        }
    }


    /**
     * Uses the context and advertCacheResourceId stored by load(), so it needs load() to have run
     * first.
     */
    @Override
    public void handleError(int error) {
        //Note we do not go through the maxLoadErrors just use the first failure and go straight for the bundled advert resource
        loadFromResourceSingleThread(context, advertCacheResourceId);
    }


    public boolean load(Context context, String advertUrl, int advertCacheResourceId) {
        // Reloads the display history each time, so counts saved by other instances of the same
        // store name are picked up.
        adSettings.load(context, "AimAdvertSettings");

        this.context = context;
        this.advertCacheResourceId = advertCacheResourceId;
        // A -1 interval and zero allowed errors make this a one-shot fetch whose first failure
        // goes to handleError.
        setUpdateInterval(-1);
        setMaxLoadErrors(0);
        setCache(this.context, true);
        setHostType("advertHost");
        setUrl(advertUrl);

        if (!load()) {
            loadFromResourceSingleThread(context, advertCacheResourceId);
        }

        return true;
    }

    /**
     * Returns the valid adverts of the first unit whose "type" matches, even if that list is
     * empty. Units with no "type" or "adverts" are skipped by the empty catch.
     */
    public JSONArray getAdvertsByType(String adType) {

        if (adType != null && adUnits != null) {
            for (int i = 0; i < adUnits.length(); i++) {
                try {
                    if (adUnits.getJSONObject(i).getString("type").equals(adType)) {
                        // getValidAds checks without recording a display, so listing adverts does
                        // not use up their gap or daily count.
                        return getValidAds(adUnits.getJSONObject(i).getJSONArray("adverts"));
                    }
                } catch (JSONException e) {
                }
            }
        }
        return null;
    }

    public JSONObject getRandomAdvertByType(String adType) {

        if (adType != null && adUnits != null) {
            for (int i = 0; i < adUnits.length(); i++) {
                try {
                    // Unlike getAdvertsByType, a matching unit with no valid adverts does not end
                    // the search; later units with the same type are still tried.
                    if (adUnits.getJSONObject(i).getString("type").equals(adType)) {
                        JSONArray validAds = getValidAds(adUnits.getJSONObject(i).getJSONArray("adverts"));
                        if (validAds != null && validAds.length() > 0) {
                            // Both branches return one of the adverts that passed getValidAds.
                            // Nothing is recorded for the chosen advert; a caller who shows it has
                            // to call isAdvertValid(advert) to store the display.
                            if (validAds.length() == 1)
                            {
                                return validAds.getJSONObject(0);
                            }
                            else
                            {
                                Random rand = new Random();
                                return validAds.getJSONObject(rand.nextInt(validAds.length()));
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        return null;
    }

    public JSONArray getAdvertsById(String adId) {

        if (adId != null && adUnits != null) {
            for (int i = 0; i < adUnits.length(); i++) {
                try {
                    // Same search as getAdvertsByType, but matched on the unit's "id" rather than
                    // "type".
                    if (adUnits.getJSONObject(i).getString("id").equals(adId)) {
                        return getValidAds(adUnits.getJSONObject(i).getJSONArray("adverts"));
                    }
                } catch (JSONException e) {
                }
            }
        }
        return null;
    }

    public JSONObject getRandomAdvertById(String adId) {

        if (adId != null && adUnits != null) {
            for (int i = 0; i < adUnits.length(); i++) {
                try {
                    if (adUnits.getJSONObject(i).getString("id").equals(adId)) {
                        JSONArray validAds = getValidAds(adUnits.getJSONObject(i).getJSONArray("adverts"));
                        if (validAds != null && validAds.length() > 0) {
                            if (validAds.length() == 1)
                            {
                                return validAds.getJSONObject(0);
                            }
                            else
                            {
                                Random rand = new Random();
                                return validAds.getJSONObject(rand.nextInt(validAds.length()));
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        return null;
    }


    private void setAdvertDisplayTime(JSONObject jsonObject) {

        if (jsonObject != null) {
            try {
                String advertId = jsonObject.getString("id");
                String advertLastDisplayTimeId = advertId + "LastDisplayTime";
                long lastDisplayTime = (new Date()).getTime() / 1000;
                adSettings.set(advertLastDisplayTimeId, lastDisplayTime);
                adSettings.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


    /**
     * Return an array of the supplied adverts that are currently valid
     */
    public JSONArray getValidAds(JSONArray jsonArray) {

        JSONArray validAds = new JSONArray();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject advert = jsonArray.getJSONObject(i);
                    // false means check only: the stored time, count and day for the advert are
                    // left unchanged.
                    if (isAdvertValid(advert,false)) {
                        validAds.put(advert);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return validAds;


    }

    public boolean isAdvertValid(JSONObject jsonObject) {
        // Checks and, if valid, records a display, so each true result uses one of the day's
        // allowed displays.
        return isAdvertValid(jsonObject,true);
    }

    /**
     * Is this advert currently valid. Checks the start/end date, time HHmm, day sun,mon,tue... all need to pass, then minimum gap, then daily throttle.
     * When the advert is about to be displayed the display time and daily count are stored.
     */
    public boolean isAdvertValid(JSONObject jsonObject, boolean isAbouttoBeDisplayed) {

        boolean isValid = true;

        if (jsonObject != null) {

            try {

                Date today = new Date();

                String advertId = jsonObject.getString("id");
                String advertDailyThrottleId = advertId + "NoOfDisplaysToday";

                long advertDailyThrottleCurrent = adSettings.getLong(advertDailyThrottleId);
                long advertToday = adSettings.getLong(advertId + "LastDisplayDay");
                // Example: 172800000 ms since the epoch gives day 2; the number changes at UTC
                // midnight, not at local midnight.
                long todayDays = (today.getTime()) / DAY_MS;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
                format.setTimeZone(TimeZone.getTimeZone("utc"));

                //Date
                try {

                    String startDateStr = jsonObject.has("startDate") ? jsonObject.getString("startDate") : null;
                    String endDateStr = jsonObject.getString("endDate");

                    //if not null then compare dates
                    if (startDateStr != null) {
                        Date startDate = format.parse(startDateStr);
                        // isValid is still true at this point, so this line sets the result only
                        // from the start date.
                        isValid = today.before(startDate) ? false : true;
                    }
                    // Dates use the pattern yyyy-MM-dd'T'HH:mm:ss'Z' in UTC. A missing endDate throws
                    // JSONException, which skips both date checks.
                    if (endDateStr != null) {
                        Date endDate = format.parse(endDateStr);
                        if (today.after(endDate)) {
                            isValid = false;
                        }
                    }

                } catch (Exception ex) {
                    //startDate or endDate not provided, assume true
                }

                //Time
                try {
                    // Time is checked even when the dates already failed; each failed check only
                    // sets isValid to false and never back to true.
                    JSONObject timeJSON = jsonObject.getJSONObject("time");
                    if (timeJSON != null) {
                        if (!isTimeValid(timeJSON)) {
                            isValid = false;
                        }
                    }
                } catch (JSONException ex) {
                    //time not provided, assume true
                }

                //Days
                try {
                    String days = jsonObject.getString("days");
                    if (days != null) {
                        if (!isDayValid(days)) {
                            isValid = false;
                        }
                    }
                } catch (JSONException ex) {
                    //days not provided, assume true
                }


                //Minimum gap
                if (isValid) {
                    try {
                        // The gap is in seconds and read as a string, so a value that is not a
                        // number throws into the empty catch and the gap check is skipped.
                        long minimumAdGap = jsonObject.has("minimumAdGap")?Long.valueOf(jsonObject.getString("minimumAdGap")):DEFAULT_MINIMUM_AD_GAP;
                        long minimumLastDisplayTime = adSettings.getLong(advertId + "LastDisplayTime");
                        long todaySecs = today.getTime() / 1000;
                        // Example: last shown at 1000 s, gap 600, now 1500 s; 1500 < 1600, so the
                        // advert is held back.
                        if (minimumLastDisplayTime != -1 && todaySecs < (minimumLastDisplayTime + minimumAdGap)) {
                            isValid = false;
                        }
                    } catch (Exception ex) {
                    }
                }

                //Daily throttle
                if (isValid) {
                    try {
                        // Example: dailyThrottle "3" with a stored count of 2 for today gives 3,
                        // which is allowed; a stored count of 3 gives 4 and is refused.
                        int dailyThrottleSetting = jsonObject.has("dailyThrottle")?Integer.valueOf(jsonObject.getString("dailyThrottle")):DEFAULT_DAILY_THROTTLE;
                        // "LastDisplayDay" is stored per advert, so a count from an earlier day
                        // restarts from zero on that advert's next check.
                        if (advertDailyThrottleCurrent == -1 || advertToday == -1 || advertToday != todayDays) {
                            advertDailyThrottleCurrent = 0;
                        }
                        advertDailyThrottleCurrent++;
                        isValid = advertDailyThrottleCurrent > dailyThrottleSetting ? false : true;
                    } catch (Exception ex) {
                    }
                }


                if (isValid) {
                    // Saving only here means a check-only call (false) never changes the stored
                    // history.
                    if (isAbouttoBeDisplayed) {
                        setAdvertDisplayTime(jsonObject);
                        // advertDailyThrottleCurrent already includes this display, and the day
                        // saved next makes the count restart on a later day.
                        adSettings.set(advertDailyThrottleId, advertDailyThrottleCurrent);
                        adSettings.set(advertId + "LastDisplayDay", todayDays);
                        adSettings.save();
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        return isValid;

    }


    private boolean isTimeValid(JSONObject time) {

        boolean isTimeValid = false;

        try {

            SimpleDateFormat format = new SimpleDateFormat("HHmm", Locale.UK);
            // "09:30" becomes 930 once the colon is removed, which lets it be compared with the
            // current HHmm number as an integer.
            int timeStart = Integer.valueOf(time.getString("start").replace(":", ""));
            int timeEnd = Integer.valueOf(time.getString("end").replace(":", ""));
            // The formatter uses the device's default time zone, while the start and end dates are
            // read in UTC.
            int timeNow = Integer.valueOf(format.format(new Date()));

            // Both ends are inclusive: a window of 930 to 1700 accepts 09:30 through 17:00. A
            // window whose start is later than its end matches no time, and a parse error leaves
            // the result false.
            if (timeNow >= timeStart && timeNow <= timeEnd) {
                isTimeValid = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isTimeValid;

    }

    private boolean isDayValid(String allowedDays) {

        boolean isDayValid = false;

        // The weekday is taken in the device's default time zone.
        Calendar cal = Calendar.getInstance();
        String currentDay = null;

        switch (cal.get(Calendar.DAY_OF_WEEK)) {

            case Calendar.SUNDAY: {
                currentDay = "sun";
                break;

            }
            case Calendar.MONDAY: {
                currentDay = "mon";
                break;

            }
            case Calendar.TUESDAY: {
                currentDay = "tue";
                break;

            }
            case Calendar.WEDNESDAY: {
                currentDay = "wed";
                break;

            }
            case Calendar.THURSDAY: {
                currentDay = "thu";
                break;

            }
            case Calendar.FRIDAY: {
                currentDay = "fri";
                break;

            }
            case Calendar.SATURDAY: {
                currentDay = "sat";
                break;

            }
        }

        // A plain substring test, so "mon,wed" and "monwed" both allow Monday; the separator does
        // not matter.
        isDayValid = allowedDays.contains(currentDay);
        return isDayValid;
    }

    public void requestAudio(String adAudioUrl) {

        audioFeed.stopFeed();
        audioFeed.setUrl(adAudioUrl);
        audioFeed.setMaxLoadErrors(0);
        audioFeed.setUpdateInterval(-1);
        audioFeed.setConnectTimeout(AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS);
        audioFeed.setReadTimeout(AIM_ADVERT_AUDIO_READ_TIMEOUT_MS);
        // The observer is added again on every request; update removes it after the first
        // notification, so each request is answered once.
        audioFeed.addObserver(this);
        // context is the one set by load(), so load() must have run before audio is requested.
        audioFeed.setCache(context, true);

        audioFeed.startFeed();

    }

    @Override
    public void update(final Observable observable, final Object data) {

        if (observable == audioFeed) {
            // Detaching right away means later notifications from the shared AudioFeed are not
            // forwarded until the next requestAudio.
            audioFeed.deleteObserver(this);

            // Only a String path is forwarded; any other payload sends null. Observers of this
            // feed therefore get a JSONArray after parseData and a String or null here, and must
            // tell them apart by type.
            if (data.getClass() == String.class) {
                String adAudioPath = (String) data;
                setChanged();
                notifyObservers(adAudioPath);
            } else {
                Log.e("AD", "Failed to get audio path from cached file...");
                setChanged();
                notifyObservers(null);
            }
        }

    }


}
