package com.bratebex.listen.model;

import java.io.Serializable;

/**
 * The box-set payload of an audible (Gson; keys as the field names). Type "trailer" marks a
 * teaser.
 */
public class BoxSetEpisodeItem implements Serializable {
    public int boxSetEpisodeId;
    public int boxSetId;
    public String boxSetEpisodeImageThumbnailUrl;
    public String boxSetEpisodeWideImageUrl;
    public String boxSetEpisodeDescription;
    public String boxSetEpisodeMediaUrl;
    public String boxSetEpisodeExpiryDate;
    public String boxSetEpisodeStationCode;
    public String boxSetEpisodeType;
}
