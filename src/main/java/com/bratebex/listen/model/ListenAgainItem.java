package com.bratebex.listen.model;

import java.io.Serializable;

/**
 * The listen-again payload of an audible: a past programme (Gson; keys as the field names).
 */
public class ListenAgainItem implements Serializable {
    public int scheduleId;
    public int showId;
    public String scheduleImageUrl;
    public String scheduleWideImageUrl;
    public String scheduleDescription;
    public String mediaUrl;
    public String scheduleExpiresAt;
    public String scheduleStationCode;
}
