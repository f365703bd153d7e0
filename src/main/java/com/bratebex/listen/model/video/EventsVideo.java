package com.bratebex.listen.model.video;

import java.io.Serializable;

/**
 * A highlight video of an event (Gson); highlights are shown in their position order.
 */
public class EventsVideo implements Serializable, Comparable<EventsVideo> {

    public String title;
    public String videoUrl;
    public int position;
    public boolean isLoginRequired;

    public String getTitle() {
        return title;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isLoginRequired() {
        return isLoginRequired;
    }

    @Override
    public int compareTo(EventsVideo other) {
        return Integer.compare(position, other.position);
    }
}
