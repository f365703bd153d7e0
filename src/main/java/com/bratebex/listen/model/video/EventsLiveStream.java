package com.bratebex.listen.model.video;

import java.io.Serializable;

/**
 * A livestream of a video event, with its stream assets (Gson).
 */
public class EventsLiveStream implements Serializable {

    public static class Assets implements Serializable {
        public String hls;
    }

    public Assets assets;
}
