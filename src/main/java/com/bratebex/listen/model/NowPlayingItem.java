/*
 * Holds one now-playing track that Gson fills from JSON using either capitalized or camel-case
 * keys. It also formats the track as display text and as an analytics label.
 */
package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;

public class NowPlayingItem
{
    private static final SimpleDateFormat eventTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Gson reads "EventId" as the primary name and also accepts "eventId"; the same pattern
     * applies to the annotated fields below.
     */
    @SerializedName(alternate = "eventId", value = "EventId")
	public int eventId;
	@SerializedName(alternate = "eventSongTitle", value = "TrackTitle")
	public String eventSongTitle;
	@SerializedName(alternate = "eventSongArtist", value = "ArtistName")
	public String eventSongArtist;
	@SerializedName(alternate = "eventImageUrl", value = "ImageUrl")
	public String eventImageUrl;
	@SerializedName(alternate = "eventImageUrlSmall", value = "ImageUrlSmall")
	public String eventImageUrlSmall;
	/**
	 * Not annotated, so only the exact keys eventStart and eventFinish fill these fields.
	 */
	public String eventStart;
	public String eventFinish;

	@Override
	public String toString() {
        return "NowPlayingItem{" +
                "eventId='" + eventId + '\'' +
                ", eventSongTitle='" + eventSongTitle + '\'' +
                ", eventSongArtist='" + eventSongArtist + '\'' +
                ", eventFinish='" + eventFinish + '\'' +
                '}';
	}

    public String getTrackInfo() {
        return getTrackInfo(" - ");
    }

    /**
     * Returns null when the title is missing or empty. Spaces go around the separator, so the
     * default " - " produces "Song  -  Artist" with two spaces on each side.
     */
    public String getTrackInfo(String separator) {
        String trackInfo = null;
        if ((eventSongTitle != null) && (!eventSongTitle.isEmpty())) {
            // Song title
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(eventSongTitle);

            // Separator and Artist
            if ((eventSongArtist != null) && (!eventSongArtist.isEmpty())) {
                stringBuilder.append(" ");
                stringBuilder.append(separator);
                stringBuilder.append(" ");
                stringBuilder.append(eventSongArtist);
            }

            trackInfo = stringBuilder.toString();
        }

        return trackInfo;
    }

    /**
     * "Morning" with both artist and song gives "Morning | Artist | Song"; if either is missing
     * the tail is "None | None"; a null contentName drops the prefix.
     */
    public String getAnalyticsTrackInfo(final String contentName) {
		StringBuilder stringBuilder = new StringBuilder();
        if (contentName != null) {
            stringBuilder.append(contentName);
            stringBuilder.append(" | ");
        }
		if ((eventSongArtist != null) && (!eventSongArtist.isEmpty()) && (eventSongTitle != null) && (!eventSongTitle.isEmpty())) {
			stringBuilder.append(eventSongArtist);
			stringBuilder.append(" | ");
			stringBuilder.append(eventSongTitle);
		} else {
			stringBuilder.append("None | None");
		}
		return stringBuilder.toString();
	}

}
