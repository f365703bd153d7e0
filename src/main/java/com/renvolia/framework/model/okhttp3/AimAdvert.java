/*
 * Holds one advert parsed from a JSON object, with optional schedule, media links, tracking events
 * and a companion, and decides whether it may be shown now. The JSON constructor and the Parcel
 * constructor fill the same fields, and writeToParcel writes them in the order the Parcel
 * constructor reads them. isValid combines a date range, a time-of-day window and a weekday check
 * with two limits kept in a caller-supplied Settings: a minimum gap in seconds since the last
 * display and a per-day display count. Only when updateDisplayTime is true does isValid write
 * those counters back and save them.
 */
package com.renvolia.framework.model.okhttp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renvolia.framework.model.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AimAdvert implements Parcelable {

    private static final String TAG = "AimAdvert";

    private String title;
    private String id;
    private String startDate;
    private String endDate;
    private AimAdvertTime time;
    /**
     * Matched by substring against three-letter lowercase weekday names in isDayValid, so a value
     * such as "mon,wed,fri" allows those three days.
     */
    private String days;
    private String imageUrl;
    private String linkUrl;
    private String videoUrl;
    private String audioUrl;
    private String displayTime;
    /**
     * Seconds that must pass after this advert's last recorded display before isValid accepts it
     * again; parsed with Long.valueOf and defaulting to DEFAULT_MINIMUM_AD_GAP when absent.
     */
    private String minimumAdGap;
    /**
     * Highest number of displays per day, parsed with Integer.valueOf in isValid and defaulting to
     * DEFAULT_DAILY_THROTTLE when absent.
     */
    private String dailyThrottle;

    private ArrayList<AimAdvertTrackingEvent> trackingEvents;
    private AimAdvertCompanion companion;

    private static final int DEFAULT_DAILY_THROTTLE = 100;
    private static final long DEFAULT_MINIMUM_AD_GAP = 0;
    /**
     * Milliseconds in a day (86,400,000), which fits in an int; dividing epoch milliseconds by it
     * gives a UTC day number, so 172,800,000 ms gives day 2.
     */
    private static final int DAY_MS = 1000 * 60 * 60 * 24;

    /**
     * Leaves every field null, so every has*() check returns false.
     */
    public AimAdvert() {

    }

    /**
     * Copies each key that is present and leaves absent ones null. Any exception, such as a value
     * of the wrong type, ends parsing at that point, so fields read before it keep their values
     * and later ones stay null.
     */
    public AimAdvert(JSONObject adJSONObject) {

        try {

            if (adJSONObject.has("title")) {
                title = adJSONObject.getString("title");
            }

            if (adJSONObject.has("id")) {
                id = adJSONObject.getString("id");
            }

            if (adJSONObject.has("startDate")) {
                startDate = adJSONObject.getString("startDate");
            }

            if (adJSONObject.has("endDate")) {
                endDate = adJSONObject.getString("endDate");
            }

            if (adJSONObject.has("time")) {
                time = new AimAdvertTime(adJSONObject.getJSONObject("time"));
            }

            if (adJSONObject.has("days")) {
                days = adJSONObject.getString("days");
            }

            if (adJSONObject.has("imageUrl")) {
                imageUrl = adJSONObject.getString("imageUrl");
            }

            if (adJSONObject.has("linkUrl")) {
                linkUrl = adJSONObject.getString("linkUrl");
            }

            if (adJSONObject.has("videoUrl")) {
                videoUrl = adJSONObject.getString("videoUrl");
            }

            if (adJSONObject.has("audioUrl")) {
                audioUrl = adJSONObject.getString("audioUrl");
            }

            if (adJSONObject.has("displayTime")) {
                displayTime = adJSONObject.getString("displayTime");
            }

            if (adJSONObject.has("minimumAdGap")) {
                minimumAdGap = adJSONObject.getString("minimumAdGap");
            }

            if (adJSONObject.has("dailyThrottle")) {
                dailyThrottle = adJSONObject.getString("dailyThrottle");
            }

            if (adJSONObject.has("trackingEvents")) {
                JSONArray trackingEventsJSONArray = adJSONObject.getJSONArray("trackingEvents");
                // The list is created only when the key exists, so getTrackingEvents returns null
                // for adverts built from JSON without tracking events.
                trackingEvents = new ArrayList<>();
                for (int i = 0; i < trackingEventsJSONArray.length(); i++) {
                    trackingEvents.add(new AimAdvertTrackingEvent(trackingEventsJSONArray.getJSONObject(i)));
                }
            }

            if (adJSONObject.has("companion")) {
                companion = new AimAdvertCompanion(adJSONObject.getJSONObject("companion"));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * method without the other misaligns every later read.
     */
    private AimAdvert(Parcel in) {
        title = in.readString();
        id = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        time = in.readParcelable(AimAdvertTime.class.getClassLoader());
        days = in.readString();
        imageUrl = in.readString();
        linkUrl = in.readString();
        videoUrl = in.readString();
        audioUrl = in.readString();
        displayTime = in.readString();
        minimumAdGap = in.readString();
        dailyThrottle = in.readString();
        // The list must exist before readList appends into it, so after unparcelling
        // trackingEvents is a list even if it was null when written.
        trackingEvents = new ArrayList<>();
        in.readList(trackingEvents, AimAdvertTrackingEvent.class.getClassLoader());
        companion = in.readParcelable(AimAdvertCompanion.class.getClassLoader());
    }


    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public boolean hasImage() {
        return imageUrl != null;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean hasLink() {
        return linkUrl != null;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public boolean hasVideo() {
        return videoUrl != null;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean hasAudio() {
        return audioUrl != null;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getDisplayTime() {
        return displayTime;
    }

    public ArrayList<AimAdvertTrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }

    public AimAdvertCompanion getCompanion() {
        return companion;
    }

    /**
     * Every check runs in turn: the date, time and day checks can each clear isValid, but the gap
     * and throttle checks run only while it is still true. Counter keys are the advert id followed
     * by a fixed suffix, and -1 from getLong is treated as nothing stored. A failure reading
     * Settings lands in the outer catch, which returns whatever isValid held at that point.
     */
    public boolean isValid(Settings adSettings, boolean updateDisplayTime) {

        boolean isValid = true;

        try {
            Date now = new Date();

            // No of displays today
            long noOfDisplaysToday = adSettings.getLong(id + "NoOfDisplaysToday");

            // This day key is kept per id, so each advert's counter resets on its own new day.
            long lastDisplayedDay = adSettings.getLong(id + "LastDisplayDay");

            // Days since the epoch
            long today = now.getTime() / DAY_MS;

            // Set up formatter
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
            // Dates end in a literal 'Z', so they are parsed as UTC here; an unparseable date
            // skips the date checks that remain.
            df.setTimeZone(TimeZone.getTimeZone("utc"));

            try {
                // Now before start date
                if (startDate != null && now.before(df.parse(startDate))) {
                    isValid = false;
                    Log.d(TAG, "now.before(startDate)");
                }

                // Now after end date
                if (endDate != null && now.after(df.parse(endDate))) {
                    isValid = false;
                    Log.d(TAG, "now.after(endDate)");
                }
            } catch (Exception e) {

            }

            // Check time
            if (time != null && !isTimeValid(time)) {
                isValid = false;
                Log.d(TAG, "isTimeValid(time) == false");
            }

            // Check days
            if (days != null && !isDayValid(days)) {
                isValid = false;
                Log.d(TAG, "isDayValid(days) == false");
            }

            // Check minimum ad gap
            if (isValid) {
                try {
                    // The gap is in seconds and is compared with the current time in seconds: last
                    // display 1000, gap 300 and now 1200 gives 1200 < 1300, so the advert is
                    // rejected until second 1300. An unparseable gap throws into the catch and
                    // this check is skipped.
                    long minimumAdGap_ = minimumAdGap != null ? Long.valueOf(minimumAdGap) : DEFAULT_MINIMUM_AD_GAP;
                    long lastDisplayTime = adSettings.getLong(id + "LastDisplayTime");
                    if (lastDisplayTime != -1) {
                        if ((now.getTime() / 1000) < lastDisplayTime + minimumAdGap_) {
                            isValid = false;
                            Log.d(TAG, "minimumAdGap == false");
                        }
                    }
                } catch (Exception e) {

                }
            }

            if (isValid) {
                // Check daily throttle
                try {
                    int dailyThrottleMax = dailyThrottle != null ? Integer.valueOf(dailyThrottle) : DEFAULT_DAILY_THROTTLE;
                    // The stored count applies only if it was recorded on the same UTC day number;
                    // otherwise counting restarts from zero.
                    if (noOfDisplaysToday == -1 || lastDisplayedDay == -1 || lastDisplayedDay != today) {
                        noOfDisplaysToday = 0;
                    }
                    // The increment counts the display being asked about, so with a throttle of 3
                    // and 3 displays already today the count becomes 4 and the advert is rejected.
                    // The incremented count is stored below only when updateDisplayTime is true.
                    noOfDisplaysToday++;
                    if (noOfDisplaysToday > dailyThrottleMax) {
                        isValid = false;
                        Log.d(TAG, "dailyThrottleMax == false");
                    }
                } catch (Exception e) {

                }
            }

            // Stores the display time in epoch seconds, the new count and the day number together,
            // so the next call's gap and throttle checks see this display.
            if (isValid && updateDisplayTime) {
                // Set last displayed time
                adSettings.set(id + "LastDisplayTime", new Date().getTime() / 1000);

                adSettings.set(id + "NoOfDisplaysToday", noOfDisplaysToday);

                adSettings.set(id + "LastDisplayDay", today);

                adSettings.save();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "valid: " + isValid);

        return isValid;
    }

    /**
     * Compares times as HHmm integers: a start of "09:30" becomes 930 and a current time of 14:15
     * becomes 1415, so with an end of "17:00" (1700) the advert passes. Both ends are inclusive,
     * the current time uses the default time zone, and any parse failure returns false.
     */
    private boolean isTimeValid(AimAdvertTime time) {
        boolean isValid = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.UK);
            int startTime = Integer.valueOf(time.getStart().replace(":", ""));
            int endTime = Integer.valueOf(time.getEnd().replace(":", ""));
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
     * Maps the current weekday in the default time zone to a three-letter lowercase name and tests
     * whether days contains it; the match is case-sensitive, so "Mon" does not match.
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

    @Override
    public String toString() {
        return "AimAdvert{" +
                "title='" + title + '\'' +
                ", id='" + id + '\'' +
                '}';
    }

    public static final Creator<AimAdvert> CREATOR = new Creator<AimAdvert>() {
        @Override
        public AimAdvert createFromParcel(Parcel in) {
            return new AimAdvert(in);
        }

        @Override
        public AimAdvert[] newArray(int size) {
            return new AimAdvert[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the parcel layout that the Parcel constructor reads back; time and
     * companion go in as Parcelables and the tracking events as a list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(id);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeParcelable(time, flags);
        dest.writeString(days);
        dest.writeString(imageUrl);
        dest.writeString(linkUrl);
        dest.writeString(videoUrl);
        dest.writeString(audioUrl);
        dest.writeString(displayTime);
        dest.writeString(minimumAdGap);
        dest.writeString(dailyThrottle);
        dest.writeList(trackingEvents);
        dest.writeParcelable(companion, flags);
    }
}
