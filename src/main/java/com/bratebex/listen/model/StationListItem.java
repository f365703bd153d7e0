/*
 * Holds one station as parsed by Gson from the station list feed, with field names matching the
 * JSON keys and int flags that are compared with 1. Its helpers turn the nested now-playing and
 * on-air data into display text, image links, share text and analytics strings, taking the track
 * first and the episode or strapline as fallback. Per-split values are read from the matching
 * entry in stationSplits, or else from the station itself. Items are equal by stationId, sort by
 * name ignoring case, and convert to a NowPlayingItem when a track is known.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class StationListItem implements Comparable<StationListItem> {

    public static final int DEFAULT_STREAM_DELAY_SECS = 60;

    public int stationAppId;
    public String stationCode;
    public String stationName;
    public String stationType;
    public String stationHeaderLogo;
    public String stationListenBarLogo;
    public StationListOnAirItem stationOnAir;
    public StationListNowPlayingItem stationNowPlaying;
    public String stationHomepage;
    public String stationPlaylistUrl;
    public String stationTwitter;
    public String stationSmartLink;
    public int brandOrder;
    public String stationStudioEmail;
    public String stationStrapline;
    public String stationBrandColour;
    /**
     * The 60-second default stays when the feed omits the key, since Gson creates the item through
     * its implicit no-argument constructor.
     */
    public int stationStreamDelay = DEFAULT_STREAM_DELAY_SECS;
    public ArrayList<StationListItem> stationRelated;
    public ArrayList<StationListItem> stationSplits;
    public int hasSchedule = 0;
    public String stationScheduleURL;
    public int hlsStreamEnabled = 0;
    public int hlsInteractiveStream = 0;
    public int hlsPlayFromShowStart = 0;
    public int hlsPlayFromSongStart = 0;
    public int hlsSuperBuffer = 0;
    /**
     * Either a nested brand object or a flat brand code may be present; getBrandCode prefers the
     * nested one.
     */
    private StationListBrandItem brand;
    private String stationBrandCode;
    public int premiumEnabled = 0;
    public int premiumOnlyStation = 0;
    public int rcsSkipEnabled = 0;
    public int hlsDvrSkipEnabled = 0;

    /**
     * Shared parser for now-playing and episode start times; no zone is set, so it reads them in
     * the device's default time zone.
     */
    public static final java.text.SimpleDateFormat inputFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public String toString() {
        return "StationListItem{" +
                "stationName='" + stationName + '\'' +
                ", stationCode='" + stationCode + '\'' +
                ", hlsDvrSkipEnabled='" + hlsDvrSkipEnabled + '\'' +
                ", rcsSkipEnabled='" + rcsSkipEnabled + '\'' +
                ", isPremiumOnly='" + isPremium() + '\'' +
                '}';
    }

    /**
     * Prefers the now-playing image, then the episode image; a value counts only if it starts with
     * "http", which also covers https, and otherwise the result is null.
     */
    public String getNowPlayingImageUrl() {
        String imageUrl = null;
        if (stationNowPlaying != null && stationNowPlaying.nowPlayingImage != null && stationNowPlaying.nowPlayingImage.startsWith("http"))
            imageUrl = stationNowPlaying.nowPlayingImage;
        else if (stationOnAir != null && stationOnAir.episodeImageUrl != null && stationOnAir.episodeImageUrl.startsWith("http"))
            imageUrl = stationOnAir.episodeImageUrl;
        return imageUrl;
    }

    /**
     * Same fallback order as getNowPlayingImageUrl, but with the small now-playing image first;
     * the episode fallback uses the same episode image.
     */
    public String getNowPlayingSmallImageUrl() {
        String imageUrl = null;
        if (stationNowPlaying != null && stationNowPlaying.nowPlayingSmallImage != null && stationNowPlaying.nowPlayingSmallImage.startsWith("http"))
            imageUrl = stationNowPlaying.nowPlayingSmallImage;
        else if (stationOnAir != null && stationOnAir.episodeImageUrl != null && stationOnAir.episodeImageUrl.startsWith("http"))
            imageUrl = stationOnAir.episodeImageUrl;
        return imageUrl;
    }

    public String getName() {
        return stationName;
    }

    /**
     * Episode title when it is non-empty, else the strapline, which may itself be null.
     */
    public String getShowInfo() {
        String showInfo = stationStrapline;
        if (stationOnAir != null && stationOnAir.episodeTitle != null && !stationOnAir.episodeTitle.isEmpty())
            showInfo = stationOnAir.episodeTitle;
        return showInfo;
    }

    public String getShowImageUrl() {
        if (stationOnAir != null && stationOnAir.episodeImageUrl != null && stationOnAir.episodeImageUrl.startsWith("http"))
            return stationOnAir.episodeImageUrl;
        else
            return null;
    }

    /**
     * Unlike getShowInfo, this never falls back to the strapline and yields the empty string
     * instead of null.
     */
    public String getShow() {
        String showInfo = null;
        if (stationOnAir != null && stationOnAir.episodeTitle != null && !stationOnAir.episodeTitle.isEmpty())
            showInfo = stationOnAir.episodeTitle;
        if (showInfo == null)
            showInfo = "";
        return showInfo;
    }

    public boolean hasShow() {
        return stationOnAir != null && stationOnAir.episodeTitle != null && !stationOnAir.episodeTitle.isEmpty();
    }

    public boolean hasTrackInfo() {
        // Like getTrackInfo this returns false when stationNowPlaying is absent.
        return stationNowPlaying != null && stationNowPlaying.nowPlayingTrack != null && !stationNowPlaying.nowPlayingTrack.isEmpty();
    }

    /**
     * getTrack and getArtist read stationNowPlaying directly, so callers check hasTrackInfo first,
     * as getAnalyticsTrackInfo does; a missing track or artist gives the empty string.
     */
    public String getTrack() {
        return stationNowPlaying.nowPlayingTrack != null ? stationNowPlaying.nowPlayingTrack : "";
    }

    public String getArtist() {
        return stationNowPlaying.nowPlayingArtist != null ? stationNowPlaying.nowPlayingArtist : "";
    }

    /**
     * Builds "track - artist", or just the track when the artist is missing or empty, e.g. track A
     * with artist B gives "A - B"; null when there is no track.
     */
    public String getTrackInfo() {
        String trackInfo = null;
        if (stationNowPlaying != null && stationNowPlaying.nowPlayingTrack != null && !stationNowPlaying.nowPlayingTrack.isEmpty()) {
            StringBuilder s = new StringBuilder();
            s.append(stationNowPlaying.nowPlayingTrack);
            if (stationNowPlaying.nowPlayingArtist != null && !stationNowPlaying.nowPlayingArtist.isEmpty())
                s.append(" - ").append(stationNowPlaying.nowPlayingArtist);
            trackInfo = s.toString();
        }
        return trackInfo;
    }

    public String getTrackOrShowInfo() {
        // Null only when there is no track and there is neither an episode title nor a strapline.
        String info = getTrackInfo();
        if (info == null)
            info = getShowInfo();
        return info;
    }

    public String getStationTwitter() {
        return stationTwitter;
    }

    public String getStationSmartLink() {
        return stationSmartLink == null ? "" : stationSmartLink;
    }

    /**
     * Picks one of three language templates by which parts exist and fills #TRACK# and #EPISODE#,
     * then #STATION#; e.g. track info "A - B" with show "Breakfast" uses
     * share_station_track_episode with both filled.
     */
    public String getShareInfo() {
        ListenMainApplication app = ListenMainApplication.getInstance();

        String trackInfo = getTrackInfo();
        String showInfo = getShowInfo();
        String s;
        // getShowInfo can be null if there is no episode and no strapline; then the episode
        // template branch substitutes an empty string.
        if (trackInfo != null && showInfo != null)
            s = app.getLanguageString("share_station_track_episode").replace("#TRACK#", trackInfo).replace("#EPISODE#", showInfo);
        else if (trackInfo != null)
            s = app.getLanguageString("share_station_track").replace("#TRACK#", trackInfo);
        else
            s = app.getLanguageString("share_station_episode").replace("#EPISODE#", showInfo != null ? showInfo : "");

        return s.replace("#STATION#", stationName);
    }

    /**
     * These three read from the split whose stationName equals id, so id is a split name, not a
     * code; an unmatched id uses this station's own values.
     */
    public String getStudioEmail(String id) {
        return getStationListItemInSplit(id).stationStudioEmail;
    }

    public String getPlaylistUrl(String id) {
        return getStationListItemInSplit(id).stationPlaylistUrl;
    }

    public String getId(String id) {
        return getStationListItemInSplit(id).stationCode;
    }

    public String getRootId() {
        return stationCode;
    }

    /**
     * Searches stationSplits by exact name, and the first match wins; it returns this when there
     * are no splits or no match, so the result is never null.
     */
    public StationListItem getStationListItemInSplit(String id) {
        if (stationSplits != null) {
            for (StationListItem item : stationSplits) {
                if (item.stationName.equals(id))
                    return item;
            }
        }
        return this;
    }

    public String getBrandCode() {
        return brand != null ? brand.brandCode : stationBrandCode;
    }

    /**
     * Gives the empty string, not the flat code, when only stationBrandCode is known.
     */
    public String getBrandName() {
        return brand != null ? brand.brandName : "";
    }

    public String getAnalyticsId() {
        return "station:" + stationCode;
    }

    /**
     * Produces "code | artist | track" when useId is true, e.g. "X | B | A" for track A by artist
     * B; without track info the artist and track parts are both "None".
     */
    public String getAnalyticsTrackInfo(boolean useId) {
        StringBuilder builder = new StringBuilder();
        if (useId)
            builder.append(stationCode).append(" | ");

        if (hasTrackInfo())
            builder.append(getArtist()).append(" | ").append(getTrack());
        else
            builder.append("None").append(" | ").append("None");
        return builder.toString();
    }

    public StationListBrandItem getBrand() {
        return brand;
    }

    /**
     * Only radio stations can match; the argument is compared with getBrandCode, so a brand code
     * is expected.
     */
    public boolean isBrand(String strBrandName) {
        if (stationType.equals("radio"))
            return strBrandName.equals(getBrandCode());
        return false;
    }

    public boolean isPremium() {
        return premiumOnlyStation == 1;
    }

    /**
     * Parses the start time, adds nowPlayingDuration seconds, and reports true while the current
     * time is before that end, e.g. start 12:00:00 with 180 is true until 12:03:00; missing data
     * or an unparsable time gives false.
     */
    public boolean isTrackValid() {
        boolean isValid = false;

        if (stationNowPlaying != null && stationNowPlaying.nowPlayingTime != null) {
            try {
                Date trackDate = inputFormat.parse(stationNowPlaying.nowPlayingTime);
                long trackEnd = (trackDate.getTime()) + stationNowPlaying.nowPlayingDuration * 1000;
                if (System.currentTimeMillis() < trackEnd)
                    isValid = true;
            } catch (Exception ex) {
                // Do nothing
            }
        }

        return isValid;
    }

    /**
     * Same rule as isTrackValid, applied to episodeStart and episodeDuration.
     */
    public boolean isShowValid() {
        boolean isValid = false;

        if (stationOnAir != null && stationOnAir.episodeStart != null) {
            try {
                Date showDate = inputFormat.parse(stationOnAir.episodeStart);
                long showEnd = (showDate.getTime()) + stationOnAir.episodeDuration * 1000;
                if (System.currentTimeMillis() < showEnd)
                    isValid = true;
            } catch (Exception ex) {
                // Do nothing
            }
        }

        return isValid;
    }

    /**
     * False when no on-air data is present.
     */
    public boolean isEpisodeSkippable() {
        if(stationOnAir != null) {
            return stationOnAir.episodeIsSkippable;
        }
        return false;
    }

    /**
     * Identity is stationId alone, so two items with the same id are equal even if every other
     * field differs; hashCode uses the same field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StationListItem that = (StationListItem) o;
        return Objects.equals(stationId, that.stationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stationId);
    }

    /**
     * Orders by lower-cased name, e.g. "beta" before "Charlie", separately from equals, which uses
     * stationId.
     */
    @Override
    public int compareTo(StationListItem o) {
        return stationName.toLowerCase().compareTo(o.stationName.toLowerCase());
    }

    /**
     * Numeric id used by equals, hashCode and StationListFeed.getStationListItem(int).
     */
    public int stationId;

    public NowPlayingItem toNowPlayingItem() {
        Log.d("NOW toNowPlayingItem()");
        // Returns null unless a non-empty track is present; otherwise it copies the title, artist
        // and both image links.
        if (stationNowPlaying != null && stationNowPlaying.nowPlayingTrack != null && !stationNowPlaying.nowPlayingTrack.isEmpty()) {
            NowPlayingItem item = new NowPlayingItem();
            Log.d("NOW nowPlayingTrack:" + stationNowPlaying.nowPlayingTrack);
            item.eventSongTitle = stationNowPlaying.nowPlayingTrack;
            Log.d("NOW nowPlayingArtist:" + stationNowPlaying.nowPlayingArtist);
            item.eventSongArtist = stationNowPlaying.nowPlayingArtist;
            item.eventImageUrl = stationNowPlaying.nowPlayingImage;
            item.eventImageUrlSmall = stationNowPlaying.nowPlayingSmallImage;
            return item;
        } else
            return null;
    }
}
