/*
 * Flattened, serializable on-demand episode used by the player, extending the framework's
 * OnDemandItem with fields such as expiry, publish time, duration, season, episode, show and
 * station. Its helpers parse the stored yyyy-MM-dd HH:mm:ss strings on each call and turn them
 * into display text through the application's language strings. getInfo combines publish date,
 * expiry state and duration into one line. Getters turn null text into empty strings, and clone
 * builds a new instance field by field.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.FuzzyDate;
import com.renvolia.framework.player.OnDemandItem;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AudibleOnDemandItem extends OnDemandItem implements Serializable {
    /**
     * Expiry as yyyy-MM-dd HH:mm:ss text; null or the all-zero timestamp means none.
     */
    public String expiry;
    public String publishedAt;
    // this duration is in sec
    public int duration = 0;
    public String type;
    /**
     * Id of the parent podcast channel, box set or listen-again show, depending on type.
     */
    public int typeId;
    /**
     * -1 means no number, and getSeasonEpisodeInfo leaves that part out.
     */
    public int season = -1;
    public int episode = -1;
    public String show;
    public String handle;
    public String stationCode;
    public String wideImageUrl;
    public int order = -1;
    public String smartLink;
    public boolean isDownloadable;
    public boolean isPremiumOnly;
    public String stationNielsenVcid;

    public String getInfo() {
        final StringBuilder info = new StringBuilder();
        // getPubDate may return null, which the builder appends as the text null.
        info.append(getPubDate());
        final ListenMainApplication app = ListenMainApplication.getInstance();
        // An expired item shows only the expired label after the date; the countdown and the
        // duration are left out.
        if (isExpired()) {
            info.append(" \u2022 ")
                .append(app.getLanguageString("later_expired"));
        } else {
            final String expiryInfo = getExpiryInfo();
            if (expiryInfo != null) {
                info.append(" \u2022 ")
                    .append(app.getLanguageString("later_expires_in"))
                    .append(" ")
                    .append(expiryInfo);
            }
            info.append(" \u2022 ")
                .append(getDurationHoursMins());
        }
        return info.toString();
    }

    public boolean hasExpiry() {
        // No expiry when the string is null or the all-zero placeholder.
        if (expiry == null || expiry.equals("0000-00-00 00:00:00"))
            return false;
        return true;
    }
    public boolean isExpired() {
        if (expiry != null && !expiry.equals("0000-00-00 00:00:00")) {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                final Date today = new Date();

                // yyyy-MM-dd HH:mm:ss
                final Date date = sdf.parse(expiry);
                // An unparseable expiry is swallowed and treated as not expired.
                if (date.before(today))
                    return true;
            } catch (Exception e) { }
        }
        return false;
    }

    /**
     * Returns now, not null, when there is no expiry or it does not parse, so callers cannot tell
     * those cases from an expiry at this moment.
     */
    public Date getExpiryDate() {
        if (expiry != null && !expiry.equals("0000-00-00 00:00:00")) {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // yyyy-MM-dd HH:mm:ss
                final Date date = sdf.parse(expiry);
                return date;
            } catch (Exception e) { }
        }
        return new Date();
    }

    /**
     * The all-zero value is not filtered here, unlike hasExpiry; any string that parses is passed
     * to FuzzyDate as epoch milliseconds.
     */
    public String getExpiryInfo() {
        if (expiry != null) {
            final SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            try {
                // yyyy-MM-dd HH:mm:ss
                final Date date = sdf.parse(expiry);
                return FuzzyDate.getTimeUntil(date.getTime());
            } catch (final Exception e) { }
        }
        return null;
    }

    /**
     * Example with labels Season and Episode: season 2, episode 5 and a serial podcast give Season
     * 2 • Episode 5; a non-serial or null podcastItem gives Episode 5; a season set with episode
     * -1 on a serial podcast ends in the bullet separator.
     */
    public String getSeasonEpisodeInfo(final String seasonStr, final String episodeStr, final ShowItem podcastItem) {
        final StringBuilder seasonEpisodeInfo = new StringBuilder();
        if (season != -1 && podcastItem != null && podcastItem.isSerialPodcast()) {
            seasonEpisodeInfo.append(seasonStr)
                    .append(" ")
                    .append(season)
                    .append(" \u2022 ");
        }
        if (episode != -1) {
            seasonEpisodeInfo.append(episodeStr)
                    .append(" ")
                    .append(episode);
        }
        return seasonEpisodeInfo.toString();
    }

    public String getPubDate() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // pubDate=yyyy-MM-dd HH:mm:ss
            final Date date = sdf.parse(publishedAt);
            return getFormattedDate(date);
        } catch (Exception e) {
            return null;
        }
    }

    public long getPubDateMs() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // pubDate=yyyy-MM-dd HH:mm:ss
            final Date date = sdf.parse(publishedAt);
            return date.getTime();
        } catch (final Exception e) {
            // Zero on parse failure, which sorts as the earliest possible time.
            return (long) 0;
        }
    }

    public static String getFormattedDate(Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.get(Calendar.DAY_OF_MONTH);
        return new SimpleDateFormat("d MMM").format(date);
    }

    public int getDuration() {
        return duration;
    }

    public int getDurationMs() {
        // Seconds to milliseconds in int arithmetic, so the result is correct only up to 2,147,483
        // seconds, beyond which it wraps.
        return duration * 1000;
    }

    public String getDurationHoursMins() {
        final ListenMainApplication app = ListenMainApplication.getInstance();
        final int mins = duration / 60;
        final int h = mins / 60;
        final int m = mins % 60;

        // Hours and minutes parts are built separately with singular or plural labels: 3660
        // seconds gives 1 hour 1 minute, 7200 gives 2 hours, and under 60 seconds both parts are
        // skipped, leaving an empty string.
        final StringBuilder durationString = new StringBuilder();
        if (h > 0) {
            durationString.append(h).append(" ");
            if (h == 1) {
                durationString.append(app.getLanguageString("time_hour"));
            } else {
                durationString.append(app.getLanguageString("time_hours"));
            }
        }
        if (m > 0) {
            if (durationString.length() > 0)
                durationString.append(" ");
            durationString.append(m).append(" ");
            if (m == 1) {
                durationString.append(app.getLanguageString("time_minute"));
            } else {
                durationString.append(app.getLanguageString("time_minutes"));
            }
        }

        return durationString.toString();
    }

    public String getCategory() {
        // type must be non-null, since equals is called on it.
        return type.equals("podcast_episode") ? "podcast" : type
                .equals("boxset_episode") ? "box set" : "listen again";
    }

    public String getShowType() {
        // boxset_episode maps to boxset and listenagain to listenagain_show; every other value,
        // podcast_episode included, maps to podcast.
        return type.equals("boxset_episode") ? "boxset" : type.equals("listenagain") ? "listenagain_show" : "podcast";
    }

    public String getAnalyticsId() {
        // Uses the stored string id, which toAudibleOnDemandItem fills from getId, so converted
        // items give the same value as AudibleItem.getAnalyticsId.
        return type + ":" + id;
    }

    public String getTitle() {
        // These getters turn null into an empty string, so callers can use the value without a
        // null check.
        return title != null ? title : "";
    }

    public String getShow() {
        return show == null ? "" : show;
    }

    public String getHandle() {
        return handle == null ? "" : handle;
    }

    public String getSmartLink() {
        return smartLink == null ? "" : smartLink;
    }

    @Override
    public String toString() {
        return "AudibleOnDemandItem{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", type='" + type + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", wideImageUrl='" + wideImageUrl + '\'' +
                '}';
    }

    @Override
    public Object clone() {

        // Built field by field rather than through super.clone, so a new field must be assigned
        // here to carry over; the Chromecast map and JSON object are shared by reference.
        final AudibleOnDemandItem item = new AudibleOnDemandItem();
        item.id = id;
        item.title = title;
        item.description = description;
        item.hqUrl = hqUrl;
        item.lqUrl = lqUrl;
        item.imageUrl = imageUrl;
        item.mimeType = mimeType;
        item.remoteUrlForChromecast = remoteUrlForChromecast;
        item.chromecastCustomData = chromecastCustomData;
        item.chromecastCustomMetadata = chromecastCustomMetadata;
        item.expiry = expiry;
        item.publishedAt = publishedAt;
        item.duration = duration;
        item.type = type;
        item.typeId = typeId;
        item.smartLink = smartLink;
        item.season = season;
        item.episode = episode;
        item.show = show;
        item.handle = handle;
        item.stationCode = stationCode;
        item.wideImageUrl = wideImageUrl;
        item.order = order;
        item.stationNielsenVcid = stationNielsenVcid;

        return item;
    }
}
