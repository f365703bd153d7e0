package com.bratebex.listen.model;

/**
 * The episode on air on a station (Gson; keys as the field names).
 */
public class StationListOnAirItem {
    public String episodeTitle;
    public String episodeImageUrl;
    public String episodeStart;
    public int episodeDuration;
    public boolean episodeIsSkippable;
}
