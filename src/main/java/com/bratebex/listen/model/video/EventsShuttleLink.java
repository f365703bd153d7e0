package com.bratebex.listen.model.video;

import java.io.Serializable;

/**
 * A share link of a video event for one app and station (Gson).
 */
public class EventsShuttleLink implements Serializable {
    public int appId;
    public int stationId;
    public String shuttlelinkUrl;
}
