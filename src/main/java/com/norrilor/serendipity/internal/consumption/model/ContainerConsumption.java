/*
 * Records one consumption event together with an internal casting flag, and orders events by
 * timestamp so that sorting a collection puts them in time order. Every field except casting is
 * final. JSONObject is not Serializable, so metaData is transient, and writeObject and readObject
 * carry it as JSON text after the default fields. The constructor swaps a null metaData for an
 * empty object, which lets writeObject call toString without a null check.
 */
package com.norrilor.serendipity.internal.consumption.model;

import app.common.SdkDateUtils;

import com.norrilor.serendipity.api.consumption.Consumption;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal class that wraps the {@link Consumption DtoConsumption} to add meta fields that are
 * only used internally, such as whether the mediaAsset was cast.
 */
@SuppressWarnings("FieldCanBeLocal")
public class ContainerConsumption implements Serializable, Comparable<ContainerConsumption> {

    private static final long serialVersionUID = 5321356125886248169L;

    private final String consumptionId;
    private final String mediaAssetId;
    private final String safeMediaAssetId;
    private final Consumption.Action action;
    private final Consumption.Delivery delivery;
    /**
     * Drives compareTo, and toString prints it as a formatted date.
     */
    private final long timestamp;
    private final long offset;
    /**
     * JSONObject is not Serializable, so Java serialization writes it as its JSON text.
     */
    private transient JSONObject metaData;
    private final long playHeadPosition;
    private final long mediaAssetDuration;

    /**
     * The only mutable state; it is written by default serialization along with the other
     * non-transient fields.
     */
    private boolean casting; // default is false

    public ContainerConsumption(String consumptionId, String mediaAssetId, String safeMediaAssetId, Consumption.Action action, Consumption.Delivery delivery, long timestamp, long offset, long playHeadPosition, long mediaAssetDuration, JSONObject metaData) {
        this.consumptionId = consumptionId;
        this.mediaAssetId = mediaAssetId;
        this.safeMediaAssetId = safeMediaAssetId;
        this.action = action;
        this.delivery = delivery;
        this.timestamp = timestamp;
        this.offset = offset;
        this.playHeadPosition = playHeadPosition;
        this.mediaAssetDuration = mediaAssetDuration;
        // Guarantees metaData is never null for instances built here, so getMetaData and
        // writeObject can use it directly.
        this.metaData = metaData == null ? new JSONObject() : metaData;
    }

    @Override
    public int compareTo(ContainerConsumption o) {
        // Long.compare avoids the overflow a subtraction could hit; timestamps 1000 and 2000 give
        // -1, and equal timestamps give 0 even when the consumption ids differ.
        return Long.compare(timestamp, o.timestamp);
    }

    public Consumption.Action getAction() {
        return action;
    }

    public String getConsumptionId() {
        return consumptionId;
    }

    public Consumption.Delivery getDelivery() {
        return delivery;
    }

    public long getMediaAssetDuration() {
        return mediaAssetDuration;
    }

    public String getMediaAssetId() {
        return mediaAssetId;
    }

    public JSONObject getMetaData() {
        return metaData;
    }

    public long getOffset() {
        return offset;
    }

    public long getPlayHeadPosition() {
        return playHeadPosition;
    }

    public String getSafeMediaAssetId() { return safeMediaAssetId; }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCasting() {
        return casting;
    }

    public void setCasting(boolean casting) {
        this.casting = casting;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Default fields must come first and the JSON string second, because readObject reads them
        // back in that same order.
        out.defaultWriteObject();
        // An empty metaData is written as the text "{}", which readObject parses back into an
        // empty object.
        out.writeObject(metaData.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            // Rebuilds the transient field from the string written by writeObject.
            metaData = new JSONObject((String) in.readObject());
        } catch (JSONException e) {
            // Turns a parse failure into the standard serialization error, so callers of
            // readObject see an IOException subtype rather than a JSON one.
            throw new InvalidObjectException(e.getMessage());
        }
    }

    @Override
    public String
    toString() {
        // The timestamp is formatted through SdkDateUtils.formatMillis, while offset and the other
        // longs print as raw numbers.
        return "ContainerConsumption{" +
                "consumptionId='" + consumptionId + '\'' +
                ", mediaAssetId='" + mediaAssetId + '\'' +
                ", safeMediaAssetId='" + safeMediaAssetId + '\'' +
                ", action=" + action +
                ", delivery=" + delivery +
                ", metaData=" + metaData +
                ", playHeadPosition=" + playHeadPosition +
                ", mediaAssetDuration=" + mediaAssetDuration +
                ", timestamp=" + SdkDateUtils.formatMillis(timestamp) +
                ", offset=" + offset +
                ", casting=" + casting +
                '}';
    }
}
