package com.norrilor.serendipity.internal.servicelayer.serialisable.consumption;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One consumption event as uploaded; action is "commenceMedia" or "ceaseMedia".
 */
public class RetrofitConsumptionEntity implements Serializable {

    private static final long serialVersionUID = -7060934911352317905L;

    @SerializedName("delivery") private final String delivery;
    @SerializedName("media_asset_id") private final String mediaAssetId;
    @SerializedName("play_head") private final long playHead;
    @SerializedName("action") private final String action;
    @SerializedName("duration") private final long duration;
    @SerializedName("metadata") private final JsonObject metadata;
    @SerializedName("timestamp") private final String timestamp;
    @SerializedName("consumption_id") private String consumptionId;

    public RetrofitConsumptionEntity(String delivery, String mediaAssetId, long playHead, String action,
                                     long duration, JsonObject metadata, String timestamp, String consumptionId) {
        this.delivery = delivery;
        this.mediaAssetId = mediaAssetId;
        this.playHead = playHead;
        this.action = action;
        this.duration = duration;
        this.metadata = metadata;
        this.timestamp = timestamp;
        this.consumptionId = consumptionId;
    }

    public String getConsumptionId() {
        return consumptionId;
    }

    public void setConsumptionId(String consumptionId) {
        this.consumptionId = consumptionId;
    }
}
