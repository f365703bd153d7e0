package com.bratebex.listen.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A show of the shows feed (Gson; keys as the field names). It is a podcast channel, a box set or
 * a listen-again show, whichever of the three nested objects is present.
 */
public class ShowItem implements Serializable {

    public static class PodcastChannel implements Serializable {
        public int podcastChannelId;
        public int podcastChannelFeatured;
        public String podcastChannelTags;
        public int podcastChannelSerial;
    }

    public static class BoxSet implements Serializable {
        public int boxSetId;
        public int stationId;
    }

    public static class ListenAgainShow implements Serializable {
        public int showId;
    }

    public String id;
    public String title;
    public String highlightedTitle;
    public String description;
    /**
     * podcast | boxset | listenagain_show
     */
    public String type;
    public String stationCode;
    public String imageUrl;
    public String highlightedImageUrl;
    public String appUrl;
    public String shuttleUrl;
    public boolean isFeatured;
    public boolean isPremiumOnly;
    public boolean isAdultsOnly;
    public int numAudibles;
    public String lastEpisodePublishedAt;

    public PodcastChannel podcastChannel;
    public BoxSet boxSet;
    public ListenAgainShow listenAgainShow;

    /**
     * The id of the channel, box set or show, as the audibles requests use it.
     */
    public int getId() {
        if (podcastChannel != null) return podcastChannel.podcastChannelId;
        if (boxSet != null) return boxSet.boxSetId;
        if (listenAgainShow != null) return listenAgainShow.showId;
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public String getHighlightedTitle() {
        return highlightedTitle != null ? highlightedTitle : title;
    }

    public String getDescription() {
        return description;
    }

    public String getStationCode() {
        return stationCode;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getHighlightedImageUrl() {
        return highlightedImageUrl != null ? highlightedImageUrl : imageUrl;
    }

    public boolean isAdultsOnly() {
        return isAdultsOnly;
    }

    /**
     * A serial podcast is listened to in order, so its episodes show season and number.
     */
    public boolean isSerialPodcast() {
        return podcastChannel != null && podcastChannel.podcastChannelSerial == 1;
    }

    /**
     * The type the subscriptions service files a followed show under.
     */
    public String getEntityType() {
        return type;
    }

    public String getAnalyticsType() {
        return type;
    }

    public String getAnalyticsId() {
        return type + ":" + getId();
    }

    /**
     * "yyyy-MM-dd HH:mm:ss", or null.
     */
    public Date getLastEpisodePublishedDate() {
        if (lastEpisodePublishedAt == null) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(lastEpisodePublishedAt);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShowItem)) return false;
        ShowItem other = (ShowItem) o;
        return getId() == other.getId() && String.valueOf(type).equals(String.valueOf(other.type));
    }

    @Override
    public int hashCode() {
        return 31 * getId() + String.valueOf(type).hashCode();
    }

    @Override
    public String toString() {
        return "ShowItem{" + type + ":" + getId() + ", " + title + "}";
    }
}
