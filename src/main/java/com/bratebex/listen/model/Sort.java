/*
 * Lists the sort options, each tied to a language string key used to label it. It supplies
 * comparators for shows, tracks and on-demand items. Comparators are chosen by comparing that key
 * rather than the constant, so renaming a key changes which comparator a constant gets.
 */
package com.bratebex.listen.model;

import java.util.Comparator;
import java.util.Date;

public enum Sort {
    NEW_ACTIVITY("sort_activity"),
    AZ("sort_az"),
    ADDED("sort_added"),
    PUBLISHED("sort_published"),
    EXPIRY("sort_expiry"),
    TRACK_PLAYED("track_played");

    private String languageStringName;

    Sort(String languageStringName) {
        this.languageStringName = languageStringName;
    }

    public String getLanguageStringName() {
        return languageStringName;
    }

    /**
     * Only NEW_ACTIVITY gives activity ordering; every other constant, including ADDED and EXPIRY,
     * falls back to A-Z by title.
     */
    public Comparator<ShowItem> getComparator() {
        if (languageStringName.equals("sort_activity")) {
            return new ShowNewActivityComparator();
        } else {
            return new ShowAZComparator();
        }
    }

    /**
     * Every constant returns start-time ordering for tracks.
     */
    public Comparator<TracklistItem> getTrackComparator() {
        return new TrackTimeComparator();
    }

    /**
     * ADDED and PUBLISHED get their own orderings; every other constant, including AZ and
     * NEW_ACTIVITY, gets expiry ordering.
     */
    public Comparator<AudibleOnDemandItem> getAudibleComparator() {
        if (languageStringName.equals("sort_added")) {
            return new AudibleAddedComparator();
        } else if (languageStringName.equals("sort_published")) {
            return new AudiblePublishedComparator();
        } else {
            return new AudibleExpiryComparator();
        }
    }

    /**
     * Case-insensitive title order after trimming, matching the show comparator in ShowsFeed.
     */
    public class ShowAZComparator implements Comparator<ShowItem> {
        @Override
        public int compare(ShowItem thisShow, ShowItem thatShow) {
            return thisShow.title.toLowerCase().trim().compareTo(
                    thatShow.title.toLowerCase().trim());
        }
    }

    /**
     * Newest last episode first, with shows that have no date last. Returns 0 when anything throws,
     * which leaves those pairs unordered.
     */
    public class ShowNewActivityComparator implements Comparator<ShowItem> {
        @Override
        public int compare(ShowItem thisShow, ShowItem thatShow) {
            try {
                Date thisShowDate = thisShow.getLastEpisodePublishedDate();
                Date thatShowDate = thatShow.getLastEpisodePublishedDate();
                if (thisShowDate != null && thatShowDate != null) {
                    return (thatShowDate.compareTo(thisShowDate));
                } else {
                    return thisShowDate == thatShowDate ? 0 : (thisShowDate == null ? 1 : -1);
                }
            }
            catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Higher order values come first; for example, order 5 sorts before order 2 because 2 - 5 is
     * negative.
     */
    public class AudibleAddedComparator implements Comparator<AudibleOnDemandItem> {
        @Override
        public int compare(AudibleOnDemandItem thisAudible, AudibleOnDemandItem thatAudible) {
            return (thatAudible.order - thisAudible.order);
        }
    }

    /**
     * Newest publication time first, using Long.compare to avoid subtracting large millisecond
     * values.
     */
    public class AudiblePublishedComparator implements Comparator<AudibleOnDemandItem> {
        @Override
        public int compare(AudibleOnDemandItem thisAudible, AudibleOnDemandItem thatAudible) {
            return Long.compare(thatAudible.getPubDateMs(), thisAudible.getPubDateMs());
        }
    }

    /**
     * Earliest expiry date first.
     */
    public class AudibleExpiryComparator implements Comparator<AudibleOnDemandItem> {
        @Override
        public int compare(AudibleOnDemandItem thisAudible, AudibleOnDemandItem thatAudible) {
            return (thisAudible.getExpiryDate().compareTo(thatAudible.getExpiryDate()));
        }
    }

    /**
     * Ascending start position; for example, a track at 30000 ms sorts before one at 90000 ms.
     */
    public class TrackTimeComparator implements Comparator<TracklistItem> {
        @Override
        public int compare(TracklistItem thisTrack, TracklistItem thatTrack) {
            return (int)(thisTrack.startPositionMs - thatTrack.startPositionMs);
        }
    }

}
