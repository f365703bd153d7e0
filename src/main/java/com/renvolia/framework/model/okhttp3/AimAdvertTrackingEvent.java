package com.renvolia.framework.model.okhttp3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A tracking call of an advert: its type (impression, impression.start, impression.firstQuartile,
 * ..., click) and the URL to call.
 */
public class AimAdvertTrackingEvent implements Parcelable {

    private final String type;
    private final String url;

    public AimAdvertTrackingEvent(JSONObject trackingEventJSONObject) {
        type = trackingEventJSONObject.optString("type", null);
        url = trackingEventJSONObject.optString("url", null);
    }

    private AimAdvertTrackingEvent(Parcel in) {
        type = in.readString();
        url = in.readString();
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public static final Creator<AimAdvertTrackingEvent> CREATOR = new Creator<AimAdvertTrackingEvent>() {
        @Override
        public AimAdvertTrackingEvent createFromParcel(Parcel in) {
            return new AimAdvertTrackingEvent(in);
        }

        @Override
        public AimAdvertTrackingEvent[] newArray(int size) {
            return new AimAdvertTrackingEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(url);
    }
}
