/*
 * Deserialises a JSON events payload with Gson into a private wrapper list of VideoEventItem,
 * normalises every item's timestamps, then notifies observers with either the result or the parse
 * error. The query methods filter that stored list on each call by asking items for their
 * time-based state, so their answers shift with the clock without a new parse. After clear, every
 * list query returns an empty list and getEvent returns null.
 */
package com.bratebex.listen.model.video;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

// Class to handle the parsing of the events feed
public class VideoEventFeed extends Feed {
    private static final String TAG = "VideoEventFeed";

    private Gson gson;
    /**
     * Last stored payload; null before any parse or after clear. A syntax error leaves the
     * previous payload in place.
     */
    private VideoEventsItem videoEventsItem ;


    public VideoEventFeed() {
        gson = new GsonBuilder().create();
    }

    @Override
    public void parseData(InputStream inputStream) {
        Log.d(TAG, "parseData()");

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            // Normalising here means every later date parse in VideoEventItem sees +0000 instead
            // of a trailing Z.
            videoEventsItem = gson.fromJson(reader, VideoEventsItem.class);
            videoEventsItem.updateTimezones();
            Log.d(TAG, "videoEventsItem: " + videoEventsItem.toString());
        }
        catch(JsonSyntaxException e) {
            // Observers receive the exception itself rather than data, so they must check the
            // argument's type.
            Log.e(TAG, "JsonSyntaxException: " + e.getMessage());
            setChanged();
            notifyObservers(e);
            return;
        }

        // Notify observers
        setChanged();
        notifyObservers(videoEventsItem);
    }

    // Return the first featured event in the feed
    public VideoEventItem getFirstFeaturedEvent() {
        VideoEventItem featuredEvent = null;
        if(videoEventsItem != null && videoEventsItem.items != null) {
            for(VideoEventItem item : videoEventsItem.items) {
                // Skips items past their live end, including any with no liveEndAt.
                if(item.isPost()) {
                    continue;
                }

                // List order decides: the first non-post featured item whose startAt–endAt window
                // holds now and whose type is livestream wins; null if none matches.
                if(item.isFeaturedEvent && item.isLivestream()) {
                    featuredEvent = item;
                    break;
                }
            }
        }

        return featuredEvent;
    }

    // Return the featured events other than the first one
    public List<VideoEventItem> getFeaturedEvents() {
        List<VideoEventItem> featuredEvents = new ArrayList<>();

        if(videoEventsItem != null && videoEventsItem.items != null) {
            // With no first featured event, no item can pass the same test below, so the list
            // stays empty.
            VideoEventItem firstFeaturedEvent = getFirstFeaturedEvent();
            if(firstFeaturedEvent != null) {
                for (VideoEventItem item : videoEventsItem.items) {
                    // Exclusion uses equals, which compares only id.
                    if (!item.isPost() && !item.equals(firstFeaturedEvent)) {
                        if (item.isFeaturedEvent && item.isLivestream()) {
                            featuredEvents.add(item);
                        }
                    }
                }
            }
        }

        return featuredEvents;
    }

    // Return the list of livestream events
    public List<VideoEventItem> getLivestreamEvents() {
        List<VideoEventItem> livestreamEvents = new ArrayList<>();
        // Any running livestream qualifies here, featured or not; only the first featured event is
        // left out.
        VideoEventItem firstFeaturedEvent = getFirstFeaturedEvent();

        if(videoEventsItem != null && videoEventsItem.items != null) {
            for(VideoEventItem item : videoEventsItem.items) {
                if(!item.isPost() && item.isLivestream()) {
                    if(firstFeaturedEvent == null || !item.equals(firstFeaturedEvent)) {
                        livestreamEvents.add(item);
                    }
                }
            }
        }

        return livestreamEvents;
    }

    // Return the list of on demand events
    public List<VideoEventItem> getOnDemandEvents() {
        List<VideoEventItem> onDemandEvents = new ArrayList<>();
        if(videoEventsItem != null && videoEventsItem.items != null) {
            for(VideoEventItem item : videoEventsItem.items) {
                // A missing or malformed endAt counts as expired, so such items are never returned
                // as on demand.
                if(item.isExpired()) {
                    continue;
                }

                if(item.isOnDemand()) {
                    onDemandEvents.add(item);
                }
            }
        }

        return onDemandEvents;
    }

    // Clear the events
    public void clear() {
        videoEventsItem = null;
    }

    // Pull out an event with the given ID
    public VideoEventItem getEvent(String id) {
        if(videoEventsItem != null && videoEventsItem.items != null) {
            for(VideoEventItem item : videoEventsItem.items) {
                // Compares against the decimal form of the int id, e.g. "42"; the first match in
                // list order wins.
                if(item.getId().equals(id)) {
                    return item;
                }
            }
        }

        return null;
    }

    // VideoEventsItem wrapper for the GSON-parsed feed
    private class VideoEventsItem {

        ArrayList<VideoEventItem> items;

        // Update all the VideoEventItem date values to include the timezone
        public void updateTimezones() {
            if(items != null && items.size() > 0) {
                for(VideoEventItem item : items) {
                    item.updateTimezones();
                }
            }
        }

        @Override
        public String toString() {
            String logStr = "VideoEventsItem{";
            logStr += ", items=" + items;
            logStr += "}";
            return logStr;
        }
    }
}
