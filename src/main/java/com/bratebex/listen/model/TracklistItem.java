/*
 * Holds one track as parsed from a tracklist response, together with the positions the feed
 * computes for it, and formats its duration, start and play time for display. Two items are equal
 * when their track id, title and artist all match.
 */
package com.bratebex.listen.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class TracklistItem {
    public int nowPlayingTrackId;
    public String nowPlayingTrack;
    public String nowPlayingArtist;
    public String nowPlayingSmallImage;
    public String nowPlayingTime;
    public int nowPlayingDuration;

    public long startPositionMs = 0;
    public long endPositionMs = 0;
    public String liveStartTime = null;

    @Override
    public String toString() {
        return "TracklistItem{" +
                "nowPlayingTrack='" + nowPlayingTrack + '\'' +
                ", nowPlayingArtist='" + nowPlayingArtist + '\'' +
                ", nowPlayingTime='" + nowPlayingTime + '\'' +
                ", nowPlayingDuration=" + nowPlayingDuration +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TracklistItem that = (TracklistItem) o;
        return nowPlayingTrackId == that.nowPlayingTrackId &&
                Objects.equals(nowPlayingTrack, that.nowPlayingTrack) &&
                Objects.equals(nowPlayingArtist, that.nowPlayingArtist);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nowPlayingTrackId, nowPlayingTrack, nowPlayingArtist);
    }

    public String getDurationMinsSecs() {
        int mins = nowPlayingDuration / 60;
        int secs = nowPlayingDuration % 60;

        // A duration under a minute shows seconds only, so 45 gives "45", while 185 gives "03:05".
        if (nowPlayingDuration < 60) {
            return String.format("%02d", secs);
        }

        return String.format("%02d:%02d", mins, secs);
    }

    public String getStartHoursMinsSecs() {

        // A set liveStartTime, which recent mode provides, takes precedence over the computed
        // position.
        if (liveStartTime != null) {
            return liveStartTime;
        }

        // Split
        int secs = (int) (startPositionMs / 1000) % 60 ;
        int mins = (int) ((startPositionMs / (1000*60)) % 60);
        // Hours wrap at 24. For example, 3723000 ms gives "1:02:03", and 125000 ms gives "02:05"
        // with no hour part.
        int hours   = (int) ((startPositionMs / (1000*60*60)) % 24);

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, mins, secs);
        }

        return String.format(Locale.US, "%02d:%02d", mins, secs);
    }

    public Date getNowPlayingDate(SimpleDateFormat format) {
        Date d;
        try {
            d = format.parse(nowPlayingTime);

        } catch (Exception e) {
            // An unparsable or null time falls back to the current time, so callers always get a
            // Date.
            d = new Date();
        }
        return d;
    }

    public String getNowPlayingDateText(SimpleDateFormat in, SimpleDateFormat out) {
        try {
            return out.format(in.parse(nowPlayingTime));

        } catch (Exception e) {
            // Returns the raw text when the time cannot be parsed.
            return nowPlayingTime;
        }

    }

    public String getNowPlayingTime(SimpleDateFormat in, SimpleDateFormat out) {
        try {
            // Goes through getNowPlayingDate, so an unparsable time is formatted as the current
            // time rather than returned raw.
            return out.format(getNowPlayingDate(in));

        } catch (Exception e) {
            return nowPlayingTime;
        }

    }
}
