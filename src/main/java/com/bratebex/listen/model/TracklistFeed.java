/*
 * Loads a JSON list of played tracks, works out where each track sits, and hands the list to
 * observers. In recent mode the list refreshes every 60 seconds, each track gets an absolute start
 * time and a display clock time, and the list is sorted by play time. Otherwise start and end
 * positions are measured from the publication date. setPubDate and setTracklistOffsetSecs must be
 * called before data arrives, because parseData reads both. getItems turns the list into page
 * rows, keeping only finished tracks and, in recent mode, adding a date title when the day
 * changes.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TracklistFeed extends Feed {
    private static final int UPDATE_INTERVAL_SECS = 60;

    /**
     * Parses a track's play time; the two output formats give the clock time used as liveStartTime
     * and the day shown in date titles.
     */
    private final SimpleDateFormat trackTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat trackTimeOutputFormat = new SimpleDateFormat("HH:mm:ss");
    private final SimpleDateFormat trackDateOutputFormat = new SimpleDateFormat("d MMMM");

    private Gson gson = new Gson();
    public ArrayList<TracklistItem> tracklist = new ArrayList<>();
    public Date pubDate = null;
    public int tracklistOffsetMs = 0;

    public boolean recentMode = false;

    public void setRecentMode(boolean recent) {
        recentMode = recent;

        if (recentMode) {
            setUpdateInterval(UPDATE_INTERVAL_SECS);
        } else {
            // Outside recent mode, -1 is passed in place of the 60-second refresh.
            setUpdateInterval(-1);
        }
    }

    @Override
    public void parseData(InputStream is) {
        Log.d("parseData()");

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));

            Type listType = new TypeToken<ArrayList<TracklistItem>>() {}.getType();
            ArrayList<TracklistItem> list = gson.fromJson(bufferedReader, listType);
            // Gson returns null for empty input; an empty list is stored instead.
            if (list == null) {
                list = new ArrayList<>();
            }
            tracklist = list;

            if (recentMode) {
                for (TracklistItem item : list) {
                    // calculate start pos, set live start times
                    try {
                       // In recent mode the position is an absolute epoch time in ms, moved back
                       // by the offset; for example, an offset of 5 s moves it back 5000 ms.
                       item.startPositionMs = item.getNowPlayingDate(trackTimeFormat).getTime();
                       item.startPositionMs -= tracklistOffsetMs;
                       if (item.startPositionMs < 0) {
                           item.startPositionMs = 0;
                       }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A set liveStartTime makes getStartHoursMinsSecs show the clock time instead
                    // of a position.
                    item.liveStartTime = item.getNowPlayingTime(trackTimeFormat, trackTimeOutputFormat);
                }

                // Sorted only in recent mode; otherwise the list keeps its parsed order.
                Collections.sort(tracklist, Sort.TRACK_PLAYED.getTrackComparator());

            } else {
                for (TracklistItem item : list) {
                    try {
                        // Measured from pubDate: a track played at 10:04:30 in an item published
                        // at 10:00:00 starts at 270000 ms, and at 240000 ms with a 30 s offset. A
                        // track played in the first 30 s would go negative and is clamped to 0.
                        item.startPositionMs = item.getNowPlayingDate(trackTimeFormat).getTime() - pubDate.getTime();
                        item.startPositionMs -= tracklistOffsetMs;
                        if (item.startPositionMs < 0) {
                            item.startPositionMs = 0;
                        }
                    } catch (Exception e) {
                        // A failure here, including a missing pubDate, is printed and leaves
                        // startPositionMs as it was; the end is still computed from that value.
                        e.printStackTrace();
                    }

                    // Duration is in seconds, so with duration 180s an item at 270000 ends at
                    // 450000.
                    item.endPositionMs = item.startPositionMs + (item.nowPlayingDuration * 1000);
                }

                }

        } catch(JsonSyntaxException e) {
            // A syntax error leaves the previous tracklist in place, and observers are not
            // notified.
            return;
        }

        setChanged();
        notifyObservers(tracklist);
    }

    public void setTracklistOffsetSecs(int offsetSecs) {
        // Stored in ms, so 30 s becomes 30000.
        tracklistOffsetMs = offsetSecs * 1000;
    }

    public void setPubDate(long date) {
        pubDate = new Date(date);
    }

    public List<PageItem> getItems() {
        List<PageItem> items = new ArrayList<>();
        Calendar cal = null;
        for (TracklistItem item : tracklist) {
            Calendar c = new GregorianCalendar();

            // An unparsable time falls back to the current time, as
            // TracklistItem.getNowPlayingDate does.
            Date d = item.getNowPlayingDate(trackTimeFormat);

            c.setTime(d);

            if (recentMode) {
                // No title goes before the first row. After that, a title is added when this
                // track's day of year differs from the previous track's.
                if (items.size() > 0) {
                    int days = daysInBetween(cal, c);
                    if (days != 0) {
                        try {
                            items.add(new PageItem(PageItemType.TITLE, item.getNowPlayingDateText(trackTimeFormat, trackDateOutputFormat)));
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // filter to items that are in the past
            if (d.getTime() + (item.nowPlayingDuration * 1000) < System.currentTimeMillis()) {
                // For example, a track played at 12:00:00 with a duration of 180 s is listed once
                // the clock passes 12:03:00.
                items.add(new PageItem(PageItemType.TRACK, item));
            }

            // Updated for every track, listed or not, so the day comparison is always with the
            // track just before it in the list.
            cal = c;
        }

        return items;
    }

    public int daysInBetween(Calendar startDate, Calendar endDate) {
        // Difference of day of year: a start on day 45 and an end on day 44 give 1. getItems only
        // checks whether the result is zero.
        return startDate.get(Calendar.DAY_OF_YEAR) - endDate.get(Calendar.DAY_OF_YEAR);
    }

}
