package com.norrilor.serendipity.api.consumption;

import java.util.Date;

import org.json.JSONObject;

/**
 * One media consumption event reported by the app: a media asset starting or stopping to play at a
 * given time and play head position.
 */
public class Consumption {

    /**
     * What happened to the media asset. PLAY is uploaded as "commenceMedia", anything else as
     * "ceaseMedia".
     */
    public enum Action {
        PLAY,
        STOP
    }

    /**
     * How the media asset reaches the device; uploaded as the lower-case name.
     */
    public enum Delivery {
        STREAM,
        DOWNLOAD
    }

    private final String mediaAssetId;
    private final Action action;
    private final Delivery delivery;
    private final Date timestamp;
    private final long playHeadPosition;
    private final long mediaAssetDuration;
    private final JSONObject metaData;

    public Consumption(String mediaAssetId, Action action, Delivery delivery, Date timestamp,
                       long playHeadPosition, long mediaAssetDuration, JSONObject metaData) {
        this.mediaAssetId = mediaAssetId;
        this.action = action;
        this.delivery = delivery;
        this.timestamp = timestamp;
        this.playHeadPosition = playHeadPosition;
        this.mediaAssetDuration = mediaAssetDuration;
        this.metaData = metaData;
    }

    public String getMediaAssetId() {
        return mediaAssetId;
    }

    public Action getAction() {
        return action;
    }

    public Delivery getDelivery() {
        return delivery;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public long getPlayHeadPosition() {
        return playHeadPosition;
    }

    public long getMediaAssetDuration() {
        return mediaAssetDuration;
    }

    public JSONObject getMetaData() {
        return metaData;
    }
}
