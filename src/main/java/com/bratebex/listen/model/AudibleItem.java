/*
 * Holds one playable episode read from JSON, where the SerializedName keys map the feed's
 * snake_case names onto these fields. The details come from one of three nested records: podcast
 * episode, box set episode or listen-again. Each getter checks them in the same fixed order,
 * podcast first, then box set, then listen-again, and returns -1 or null when none is set. Date
 * and duration helpers turn these values into display text through the application's language
 * strings. toAudibleOnDemandItem flattens everything into the player's on-demand model.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.FuzzyDate;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class AudibleItem implements Serializable {
	public String id;
	
	/**
	 * Type string such as podcast_episode or boxset_episode. getCategory and toAudibleOnDemandItem
	 * call equals on it, so it must be non-null there.
	 */
	public String type;

	@SerializedName("boxset_episode")
	public BoxSetEpisodeItem boxSetEpisode;
	
	@SerializedName("podcast_episode")
	public PodcastEpisodeItem podcastEpisode;

	@SerializedName("listenagain")
	public ListenAgainItem listenAgain;

	public String title;

	public String show;

	@SerializedName("published_at")
	public String publishedAt;

	@SerializedName("is_downloadable")
	public boolean isDownloadable;

	@SerializedName("is_premium_only")
	public boolean isPremiumOnly;

	@SerializedName("shuttle_url")
	public String shuttleUrl;

	/**
	 * Length in seconds, since getDurationHoursMins divides by 60 to get minutes.
	 */
	public int duration;
	
	/**
	 * Returns the nested record's own id, preferring podcast over box set over listen-again if
	 * more than one is set; -1 means none is set.
	 */
	public int getId() {
		if (podcastEpisode != null)
			return podcastEpisode.podcastId;
		else if (boxSetEpisode != null)
			return boxSetEpisode.boxSetEpisodeId;
		else if (listenAgain != null)
			return listenAgain.scheduleId;
		else
			return -1;
	}
	
	public int getShowId() {
		if (podcastEpisode != null)
			return podcastEpisode.podcastChannelId;
		else if (boxSetEpisode != null)
			return boxSetEpisode.boxSetId;
		else if (listenAgain != null)
			return listenAgain.showId;
		else
			return -1;
	}
	
	public String getAnalyticsId() {
		// Example: type podcast_episode with podcastId 42 gives podcast_episode:42, and with no
		// nested record the result ends in :-1.
		return type + ":" + getId();
	}

	public String getImageUrl() {
		if (podcastEpisode != null)
			return podcastEpisode.podcastImageUrl;
		else if (boxSetEpisode != null)
			return boxSetEpisode.boxSetEpisodeImageThumbnailUrl;
		else if (listenAgain != null)
			return listenAgain.scheduleImageUrl;
		else
			return null;
	}

	public String getImageWideUrl() {
		if (podcastEpisode != null)
			return podcastEpisode.podcastWideImageUrl;
		else if (boxSetEpisode != null)
			return boxSetEpisode.boxSetEpisodeWideImageUrl;
		else if (listenAgain != null)
			return listenAgain.scheduleWideImageUrl;
		else
			return null;
	}

	public String getDescription() {
		if (podcastEpisode != null)
			return podcastEpisode.podcastDescription;
		else if (boxSetEpisode != null)
			return boxSetEpisode.boxSetEpisodeDescription;
		else if (listenAgain != null)
			return listenAgain.scheduleDescription;
		else
			return null;
	}

	public String getAudioUrl() {
		if (podcastEpisode != null)
			return podcastEpisode.podcastExtMediaUrl;
		else if (boxSetEpisode != null)
			return boxSetEpisode.boxSetEpisodeMediaUrl;
		else if (listenAgain != null)
			return listenAgain.mediaUrl;
		else
			return null;
	}

	public String getExpiry() {
		if (podcastEpisode != null)
			return podcastEpisode.podcastExpiry;
		else if (boxSetEpisode != null)
			return boxSetEpisode.boxSetEpisodeExpiryDate;
		else if (listenAgain != null)
			return listenAgain.scheduleExpiresAt;
		else
			return null;
	}

	public String getStationCode() {
		if (podcastEpisode != null)
			return podcastEpisode.podcastStationCode;
		else if (boxSetEpisode != null)
			return boxSetEpisode.boxSetEpisodeStationCode;
		else if (listenAgain != null)
			return listenAgain.scheduleStationCode;
		else
			return null;
	}
	
	public String getInfo() {
		final StringBuilder info = new StringBuilder();
		// getPubDateText returns null for a bad date, and StringBuilder then appends the four
		// letters null.
		info.append(getPubDateText());
		final String expiryInfo = getExpiryInfo();
		// The expiry segment is added only when the expiry string parses; a missing or unparseable
		// expiry leaves just the date and the duration.
		if (expiryInfo != null) {
			final ListenMainApplication app = ListenMainApplication.getInstance();
			info.append(" \u2022 ")
				.append(app.getLanguageString("later_expires_in"))
				.append(" ")
				.append(expiryInfo);
		}
		// Segments are joined by a bullet (U+2022) with a space on each side, giving the shape
		// date • expiry label and countdown • duration.
		info.append(" \u2022 ")
			.append(getDurationHoursMins());
		return info.toString();
	}
	
	public String getInfoNoExpiry() {
		return getPubDateText() + " \u2022 " + getDurationHoursMins();
	}
	
	public boolean hasExpiry() {
		final String expiryDate = getExpiry();
		// Null and the all-zero timestamp both mean the item has no expiry.
		if (expiryDate == null || expiryDate.equals("0000-00-00 00:00:00"))
			return false;
		return true;
	}

	public boolean isExpired() {
		final String expiryDate = getExpiry();
		if (expiryDate != null && !expiryDate.equals("0000-00-00 00:00:00")) {
			// A new formatter is made on each call because SimpleDateFormat instances are not safe
			// to share across threads; it parses in the default time zone.
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				final Date today = new Date();

				// yyyy-MM-dd HH:mm:ss
				final Date date = sdf.parse(expiryDate);
				// An expiry equal to now counts as not expired, and an unparseable string lands in
				// the empty catch, which also yields false.
				if (date.before(today))
					return true;
			} catch (Exception e) { }
		}
		return false;
	}

	/**
	 * Unlike isExpired, the all-zero date is not excluded here, so the formatter parses it to a past
	 * moment, for which FuzzyDate gives none.
	 */
	public String getExpiryInfo() {
		final String expiryDate = getExpiry();
		if (expiryDate != null) {
			final SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			try {
				// yyyy-MM-dd HH:mm:ss
				final Date date = sdf.parse(expiryDate);
				return FuzzyDate.getTimeUntil(date.getTime());
			} catch (final Exception e) { }
		}
		return null;
	}
	
	public String getPubDateText() {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// yyyy-MM-dd HH:mm:ss
			final Date date = sdf.parse(publishedAt);
			// Any parse failure returns null instead of text; a null publishedAt makes parse
			// throw, and that is caught here too.
			return getFormattedDate(date);
		} catch (Exception e) {
			return null;
		}
	}
	
	public Date getPubDate() {
		final SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return iso8601.parse(publishedAt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Falls back to the current time when publishedAt does not parse, so callers always get a
		// non-null Date.
		return new Date();
	}	
	
	public static String getFormattedDate(Date date) {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.get(Calendar.DAY_OF_MONTH);
		// Day without a leading zero and a short month name in the default locale, e.g. 5 Mar.
		return new SimpleDateFormat("d MMM").format(date);
	}

	public String getDurationHoursMins() {
		// Worked cases in seconds: 45 takes the first branch and shows one minute; 7200 gives h=2,
		// m=0 and the hours branch; 150 gives h=0, m=2; 3900 gives h=1, m=5 and the last branch.
		final int mins = duration / 60;
		final int h = mins / 60;
		final int m = mins % 60;
		// Anything under a minute is shown as one minute rather than zero.
		if (duration < 60)
			return String.format("1 %s", ListenMainApplication.getInstance().getLanguageString("time_minute"));
		else if (m == 0) {
			if (h == 1)
				return String.format("%d  %s", h, ListenMainApplication.getInstance().getLanguageString("time_hour"));
			else 
				return String.format("%d %s", h, ListenMainApplication.getInstance().getLanguageString("time_hours"));
		}
		else if (h == 0) {
			if (m == 1)
				return String.format("1 %s", ListenMainApplication.getInstance().getLanguageString("time_minute"));
			else
				return String.format("%d %s", m, ListenMainApplication.getInstance().getLanguageString("time_minutes"));
		} else
			return String.format("%d %s %d %s", h, ListenMainApplication.getInstance().getLanguageString("time_hours"), m, ListenMainApplication.getInstance().getLanguageString("time_minutes"));
	}

	public String getCategory() {
		// Any type other than the podcast and box set values, including listenagain, falls through
		// to listen again.
		return type.equals("podcast_episode") ? "podcast" : type.equals("boxset_episode") ? "box set" : "listen again";
	}
	
	public boolean isTeaser() {
		// Only box set episodes can be teasers, marked by an episode type of trailer; both the
		// record and its type are null-checked first.
		return boxSetEpisode != null && boxSetEpisode.boxSetEpisodeType != null && boxSetEpisode.boxSetEpisodeType.equals("trailer");
	}

	@Override
	public String toString() {
		return "AudibleItem{"
				+ "id='"
				+ getId()
				+ "'title='"
				+ title
				+ '\''
				+ ", type='"
				+ type
				+ '\''
				+ '}';
	}

	public AudibleOnDemandItem toAudibleOnDemandItem() {
		// Builds a fresh on-demand item from the resolving getters, so the same podcast, box set,
		// listen-again priority applies to every copied value.
		final AudibleOnDemandItem oDItem = new AudibleOnDemandItem();
		
		oDItem.id = String.valueOf(getId());
		oDItem.imageUrl = getImageUrl();
		oDItem.wideImageUrl = getImageWideUrl();
		oDItem.title = title;
		oDItem.description = getDescription();
		// The feed gives one audio URL, so it serves as both the high and the low quality stream.
		oDItem.hqUrl = getAudioUrl();
		oDItem.lqUrl = getAudioUrl();
		oDItem.publishedAt = publishedAt;
		oDItem.duration = duration;
		oDItem.expiry = getExpiry();
		oDItem.type = type;
		oDItem.smartLink = shuttleUrl;
		// Season and episode numbers exist only on podcast episodes; other types keep the
		// on-demand defaults of -1.
		if (podcastEpisode != null) {
			oDItem.typeId = podcastEpisode.podcastChannelId;
			oDItem.season = podcastEpisode.podcastSeasonNumber;
			oDItem.episode = podcastEpisode.podcastEpisodeNumber;
		} else if (boxSetEpisode != null)
			oDItem.typeId = boxSetEpisode.boxSetId;
		else if (listenAgain != null)
			oDItem.typeId = listenAgain.showId;
		oDItem.show = show;
		oDItem.stationCode = getStationCode();
				
		// Chromecast metadata holds the title, the description as subtitle and the square image
		// URL.
		oDItem.chromecastCustomMetadata = new HashMap<String, String>();			
		oDItem.chromecastCustomMetadata.put("title", title);
		oDItem.chromecastCustomMetadata.put("subtitle", getDescription());
		oDItem.chromecastCustomMetadata.put("images", getImageUrl());
		// If a JSON put throws, the empty catch leaves chromecastCustomData partly filled and the
		// conversion still returns the item.
		try {
			oDItem.chromecastCustomData = new JSONObject();
			// Podcasts get the short payload; box set and listen-again items are both tagged
			// listenagain and also carry publish date, duration in seconds and station code.
			if (type.equals("podcast_episode")) {
				oDItem.chromecastCustomData.put("mediaType", "podcast");
			} else {
				oDItem.chromecastCustomData.put("mediaType", "listenagain");
				oDItem.chromecastCustomData.put("publishDate", publishedAt);
				oDItem.chromecastCustomData.put("duration", String.valueOf(duration));
				oDItem.chromecastCustomData.put("stationCode", getStationCode());
			}
			// mediaId is the string form of getId, so it is -1 when no nested record is set.
			oDItem.chromecastCustomData.put("mediaId", oDItem.id);
		} catch (Exception e) { }
		oDItem.isDownloadable = isDownloadable;
		oDItem.isPremiumOnly = isPremiumOnly;
		
		return oDItem;
	}

}
