package com.bratebex.listen.model;

import java.io.Serializable;

/**
 * The podcast payload of an audible (Gson; keys as the field names).
 */
public class PodcastEpisodeItem implements Serializable {
    public int podcastId;
    public int podcastChannelId;
    public String podcastImageUrl;
    public String podcastWideImageUrl;
    public String podcastDescription;
    public String podcastExtMediaUrl;
    public String podcastExpiry;
    public String podcastStationCode;
    public int podcastSeasonNumber;
    public int podcastEpisodeNumber;
}
