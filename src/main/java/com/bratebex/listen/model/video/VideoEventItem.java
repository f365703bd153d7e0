/*
 * Holds one event as Gson fills it from the feed, with timestamps kept as strings and parsed again
 * on every query. updateTimezones must run before the date methods, because each of them parses
 * with the pattern yyyy-MM-dd'T'HH:mm:ss.SSSZ, which needs a numeric offset such as +0000. The
 * state checks compare the current time against either the live window (liveStartAt/liveEndAt) or
 * the availability window (startAt/endAt). They turn parse errors into a fixed default instead of
 * throwing. Identity for equals and hashCode is the numeric id alone.
 */
package com.bratebex.listen.model.video;

import android.graphics.Color;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

// Single VideoEvent item
public class VideoEventItem implements Serializable {
    private static final String TAG = "VideoEventItem";

    private static final int MS_IN_AN_HOUR = 3600000;

    public String title;
    public String description;
    /**
     * Live window strings, used by isLive, isPost, isEarly, isFeaturedLive, getDurationSecs and
     * the start countdown.
     */
    public String liveStartAt ;
    public String liveEndAt ;
    public boolean isLivePopupEnabled;
    public String livePopupTitle ;
    public String livePopupDescription ;
    public String livePopupImageHero ;
    public String livePopupButtonText ;
    public String livePopupButtonUrl ;
    /**
     * Availability window strings, used by isLivestream, isExpired, isOnDemand and the expiry
     * countdown.
     */
    public String  startAt ;
    public String  endAt ;
    /**
     * Sole field compared by equals and hashCode.
     */
    public int id ;
    public String slug ;
    public String status ;
    public String createdAt ;
    public String updatedAt ;
    /**
     * Compared against the exact strings "livestream" and "onDemand"; any other value makes
     * isLivestream false and leaves isOnDemand to the plain post-live test.
     */
    public String eventType ;
    public ArrayList<EventsLiveStream> eventsLivestreams ;
    public String highlightColour ;
    public boolean isFeaturedEvent ;
    public boolean isPremiumOnly ;
    public boolean isLoginRequired ;
    public String  imageHeroLarge ;
    public String  imageHeroSmall ;
    public ArrayList<EventsVideo> videos ;
    public ArrayList<EventsShuttleLink> eventsShuttlelinks ;
    public ArrayList<Integer> appIds ;
    public ArrayList<Integer> stationIds ;
    public ArrayList<Integer> regionIds ;

    public VideoEventItem() {

    }

    // Update the VideoEventItem date strings to include timezone
    public void updateTimezones() {

        if(startAt != null) {
            // String.replace swaps every Z, so a value ending in ...:00.000Z becomes
            // ...:00.000+0000, which the Z pattern letter can parse.
            startAt = startAt.replace("Z", "+0000");
        }

        if(endAt != null) {
            endAt = endAt.replace("Z", "+0000");
        }

        if(liveStartAt != null) {
            liveStartAt = liveStartAt.replace("Z", "+0000");
        }

        if(liveEndAt != null) {
            liveEndAt = liveEndAt.replace("Z", "+0000");
        }

        if(createdAt != null) {
            createdAt = createdAt.replace("Z", "+0000");
        }

        if(updatedAt != null) {
            updatedAt = updatedAt.replace("Z", "+0000");
        }

    }

    public String getId() {
        // Converted to a String for lookups such as the feed's getEvent; an id absent from the
        // JSON leaves the int at 0, giving "0".
        return String.valueOf(id);
    }

    public String getTitle() {
        return (title != null ? title.trim() : null);
    }

    public String getDescription() {
        return description;
    }

    // Event image highlight colour
    public int getHighlightColor() {
        // There is no fallback: Color.parseColor throws IllegalArgumentException for an
        // unrecognised string, so a valid value such as #FF0000 is needed.
        return Color.parseColor(highlightColour);
    }

    // Return the event's created date/time in a string format
    public String getCreatedAtDate() {
        // Parse the date into a string
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // Formatters are built on each call, so no SimpleDateFormat instance is shared between
        // threads; the output uses the device's default locale and time zone.
        SimpleDateFormat oSdf = new SimpleDateFormat("d MMM, H:mma");

        String dateStr = "<Unknown date>";
        try {
            // Any parse failure, including a null createdAt, leaves the placeholder text.
            dateStr = oSdf.format(sdf.parse(createdAt)).toString();
        }
        catch(Exception e) {
        }

        return dateStr;
    }

    // Return the event's end date/time in a string format
    public String getEndAtDate() {
        // Parse the date into a string
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        SimpleDateFormat oSdf = new SimpleDateFormat("d MMM, H:mma");

        String dateStr = "<Unknown date>";
        try {
            dateStr = oSdf.format(sdf.parse(endAt)).toString();
        }
        catch(Exception e) {
        }

        return dateStr;
    }

    // Return the event's start date/time in a string format
    public String getLiveStartAtDate() {
        // Parse the date into a string
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        SimpleDateFormat oSdf = new SimpleDateFormat("d MMM, H:mma");

        String dateStr = "<Unknown date>";
        try {
            dateStr = oSdf.format(sdf.parse(liveStartAt)).toString();
        }
        catch(Exception e) {
        }

        return dateStr;
    }

    // Return the event's recorded date text
    public String getRecordedDate(String recordedText) {
        // Parse the date into a string
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        SimpleDateFormat oSdf = new SimpleDateFormat("d MMM");

        String dateStr = recordedText;
        try {
            // Only the day and month are substituted; if parsing fails, the text is returned with
            // #DAY# still in it.
            String dayStr = oSdf.format(sdf.parse(liveStartAt)).toString();
            //Replace #DAY# with the recorded day
            dateStr = recordedText.replace("#DAY#", dayStr);
        }
        catch(Exception e) {
        }

        return dateStr;
    }

    // Return the event's duration in seconds
    public int getDurationSecs() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        long durationSecs = 0;
        try {
            Date startDate = sdf.parse(liveStartAt);
            Date endDate = sdf.parse(liveEndAt);
            // The millisecond difference is divided down to seconds, e.g. a 90-minute live window
            // gives 5400. An end before the start gives a negative value, and any parse failure
            // gives 0.
            durationSecs = endDate.getTime() - startDate.getTime();
            durationSecs /= 1000;
        }
        catch(Exception e) {
            durationSecs = 0;
        }

        return (int)durationSecs;
    }

    // Event small image url
    public String getImageHeroSmallUrl() {
        return imageHeroSmall;
    }

    // Event large image url
    public String getImageHeroLargeUrl() {
        return imageHeroLarge;
    }

    // Determine if the event is live
    public boolean isLive() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        boolean isLive = false;
        try {
            Date nowDate = new Date();
            Date startDate = sdf.parse(liveStartAt);
            Date endDate = sdf.parse(liveEndAt);
            // Both bounds are exclusive, so the exact start or end instant does not count as live.
            isLive = (nowDate.after(startDate) && nowDate.before(endDate));
        }
        catch(Exception e) {
        }

        return isLive;
    }

    // Determine if the event is available on demand
    public boolean isOnDemand() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        boolean isOnDemand = false;
        try {
            Date nowDate = new Date();
            // endAt is parsed first, so a missing or malformed endAt makes the result false on
            // every path.
            Date endDate = sdf.parse(endAt);

            // With a live end, the event is on demand either between liveEndAt and endAt, or, for
            // onDemand types, at any time after liveEndAt. Both paths then also require at least
            // one video.
            if (liveEndAt != null) {
                Date liveEndDate = sdf.parse(liveEndAt);
                boolean isAfterLive = (nowDate.after(liveEndDate) && nowDate.before(endDate));
                boolean isOnDemandShow = (eventType != null && eventType.equals("onDemand") && nowDate.after(liveEndDate));
                isOnDemand = (isAfterLive || isOnDemandShow);
                if(isOnDemand) {
                    if(videos == null || videos.size() <= 0) {
                        isOnDemand = false;
                    }
                }
            } else {
                //might have event type of on demand that is still not expired
                if (eventType != null && eventType.equals("onDemand") && nowDate.before(endDate)) {
                    // Without a live end no video check is made, so an onDemand event before endAt
                    // qualifies even with an empty videos list.
                    isOnDemand = true;
                }
            }

        }
        catch(Exception e) {
        }

        return isOnDemand;
    }

    // Determine if the event has not started yet
    public boolean isEarly() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        boolean isEarly = false;
        try {
            Date nowDate = new Date();
            Date startDate = sdf.parse(liveStartAt);
            isEarly = nowDate.before(startDate);
        }
        catch(Exception e) {
        }

        return isEarly;
    }


    // Determine if the event is past its live end
    public boolean isPost() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        boolean isPost = false;
        try {
            Date nowDate = new Date();
            // A missing liveEndAt counts as finished, but a malformed one falls to the catch and
            // counts as not finished.
            if(liveEndAt!=null) {
                Date endDate = sdf.parse(liveEndAt);
                isPost = nowDate.after(endDate);
            } else {
                //no live date means post
                isPost = true;
            }
        }
        catch(Exception e) {
        }

        return isPost;
    }
    // Determine if the event is expired
    public boolean isExpired() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        boolean isExpired = false;
        try {
            Date nowDate = new Date();
            Date endDate = sdf.parse(endAt);
            isExpired = nowDate.after(endDate);
        }
        catch(Exception e) {
            // An unparseable or missing endAt is treated as expired, the opposite default to
            // isPost's parse failure.
            isExpired = true;
        }

        return isExpired;
    }

    // Determine if the event is a livestream that is currently running
    public boolean isLivestream() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        boolean isLivestream = false;
        // The type check comes first, so non-livestream events are never parsed; the window here
        // is startAt–endAt, not the live window used by isLive.
        if ("livestream".equals(eventType)) {
            try {
                Date nowDate = new Date();
                Date startDate = sdf.parse(startAt);
                Date endDate = sdf.parse(endAt);
                isLivestream = (nowDate.after(startDate) && nowDate.before(endDate));
            } catch (Exception e) {
            }
        }

        return isLivestream;
    }

    // Determine if the event is featured and live
    public boolean isFeaturedLive() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        boolean isFeaturedLive = false;
        // Applies the same exclusive live-window test as isLive, gated by the featured flag.
        if(isFeaturedEvent) {
            try {
                Date nowDate = new Date();
                Date startDate = sdf.parse(liveStartAt);
                Date endDate = sdf.parse(liveEndAt);
                isFeaturedLive = (nowDate.after(startDate) && nowDate.before(endDate));
            } catch (Exception e) {
            }
        }

        return isFeaturedLive;
    }

    // Check whether event has a live popup
    public boolean hasLivePopup() {
        return isLivePopupEnabled;
    }

    // Return the event's video url
    public String getVideoUrl() {
        String videoUrl = null;

        if(eventsLivestreams != null && eventsLivestreams.size() > 0) {
            // Takes the first livestream that has assets, even if its hls value is null; later
            // entries are not consulted.
            for(EventsLiveStream item : eventsLivestreams) {
                if(item.assets != null) {
                    videoUrl = item.assets.hls;
                    break;
                }
            }
        }

        return videoUrl;
    }

    // Determine if the event has highlights
    public boolean hasHighlights() {
        boolean hasHighlights = (videos != null && videos.size() > 0);
        return hasHighlights;
    }

    // Return the sorted event highlights
    public List<EventsVideo> getHighlights() {
        if(videos != null) {
            // Sorts the item's own list in place, so the order persists for later callers;
            // EventsVideo supplies the ordering through Comparable.
            Collections.sort(videos);
        }

        return videos;
    }

    // Return the shuttle link url for the given app and station
    public String getShuttleLinkUrl(int appId, int stationId) {
        Log.d(TAG, "getShuttleLinkUrl(" + appId + ", " + stationId + ")");

        EventsShuttleLink matchedLink = null;
        EventsShuttleLink appShuttleLink = null;
        if(eventsShuttlelinks != null && eventsShuttlelinks.size() > 0) {
            for(EventsShuttleLink link : eventsShuttlelinks) {
                // Remembers the first link for the app in list order as a fallback; the loop stops
                // at the first exact app and station match.
                if(appShuttleLink == null) {
                    if(link.appId == appId) {
                        appShuttleLink = link;
                    }
                }

                if(link.appId == appId && link.stationId == stationId) {
                    matchedLink = link;
                    break;
                }
            }
        }

        String linkUrl = (matchedLink != null ? matchedLink.shuttlelinkUrl : null);

         // No app/station match, so just use first available app match
        if(matchedLink == null) {
            // For example, links (app 1, station 5) and (app 1, station 7) queried with app 1,
            // station 9 return the first link's url; with no app match the result is null.
            linkUrl = (appShuttleLink != null) ? appShuttleLink.shuttlelinkUrl : null;
        }

        return linkUrl;
    }

    // Get the countdown breakdown to event
    public VideoEventCountdown getCountdown() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        SimpleDateFormat sdfHills = new SimpleDateFormat("d MMM, H:mma");
        SimpleDateFormat sdfDays = new SimpleDateFormat("d MMM");

        // Returned as constructed if liveStartAt cannot be parsed.
        VideoEventCountdown countdown = new VideoEventCountdown();
        try {
            Date startDate = sdf.parse(liveStartAt);
            // The remaining milliseconds to liveStartAt are split by TimeUnit into whole days,
            // then hours, then minutes, each subtracted before the next. For example, 90,061,000
            // ms gives 1 day, 1 hour and 1 minute, and the last second is not passed on. Once the
            // start has passed, every part is zero or negative.
            long timeDiff = startDate.getTime() - System.currentTimeMillis();
            int hours = (int)TimeUnit.MILLISECONDS.toDays(timeDiff);
            timeDiff -= TimeUnit.DAYS.toMillis(hours);
            int minutes = (int)TimeUnit.MILLISECONDS.toHours(timeDiff);
            timeDiff -= TimeUnit.HOURS.toMillis(minutes);
            int seconds = (int)TimeUnit.MILLISECONDS.toMinutes(timeDiff);
            timeDiff -= TimeUnit.MINUTES.toMillis(seconds);
            int millis = (int)TimeUnit.MILLISECONDS.toSeconds(timeDiff);

            countdown.setDays(hours);
            countdown.setHours(minutes);
            countdown.setMinutes(seconds);
        }
        catch(Exception e) {
        }

        return countdown;
    }

    // Get the countdown until event expiry
    public VideoEventCountdown getCountdownUntilExpiry() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        SimpleDateFormat sdfHills = new SimpleDateFormat("d MMM, H:mma");
        SimpleDateFormat sdfDays = new SimpleDateFormat("d MMM");

        VideoEventCountdown countdown = new VideoEventCountdown();
        try {
            Date endDate = sdf.parse(endAt);
            // Uses the same days, hours and minutes split as getCountdown, measured to endAt
            // instead of liveStartAt.
            long timeDiff = endDate.getTime() - System.currentTimeMillis();
            int hours = (int)TimeUnit.MILLISECONDS.toDays(timeDiff);
            timeDiff -= TimeUnit.DAYS.toMillis(hours);
            int minutes = (int)TimeUnit.MILLISECONDS.toHours(timeDiff);
            timeDiff -= TimeUnit.HOURS.toMillis(minutes);
            int seconds = (int)TimeUnit.MILLISECONDS.toMinutes(timeDiff);
            timeDiff -= TimeUnit.MINUTES.toMillis(seconds);
            int millis = (int)TimeUnit.MILLISECONDS.toSeconds(timeDiff);

            countdown.setDays(hours);
            countdown.setHours(minutes);
            countdown.setMinutes(seconds);
        }
        catch(Exception e) {
        }

        return countdown;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VideoEventItem that = (VideoEventItem) o;
        // Only id is compared, matching hashCode, so two items with different titles or dates but
        // the same id are equal.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        String logStr = "VideoEventItem{";
        logStr += "id='" + id + '\'';
        logStr += ", title='" + title + '\'';
        logStr += ", description='" + description + '\'';
        logStr += ", liveStartAt='" + liveStartAt + '\'';
        logStr += ", imageHeroSmall='" + imageHeroSmall + '\'';
        logStr += '}';
        return  logStr;
    }
}
