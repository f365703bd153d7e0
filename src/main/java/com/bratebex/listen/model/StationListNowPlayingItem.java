package com.bratebex.listen.model;

/**
 * The track playing on a station (Gson; keys as the field names).
 */
public class StationListNowPlayingItem {
    public String nowPlayingTrack;
    public String nowPlayingArtist;
    public String nowPlayingImage;
    public String nowPlayingSmallImage;
    public String nowPlayingTime;
    public int nowPlayingDuration;
}
