package com.renvolia.framework.model.okhttp3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The banner shown with an advert, and its own tracking calls.
 */
public class AimAdvertCompanion implements Parcelable {

    private final ArrayList<AimAdvertTrackingEvent> trackingEvents = new ArrayList<>();

    public AimAdvertCompanion(JSONObject companionJSONObject) throws JSONException {
        JSONArray events = companionJSONObject.optJSONArray("trackingEvents");
        if (events != null) {
            for (int i = 0; i < events.length(); i++) {
                trackingEvents.add(new AimAdvertTrackingEvent(events.getJSONObject(i)));
            }
        }
    }

    private AimAdvertCompanion(Parcel in) {
        in.readList(trackingEvents, AimAdvertTrackingEvent.class.getClassLoader());
    }

    public ArrayList<AimAdvertTrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }

    public static final Creator<AimAdvertCompanion> CREATOR = new Creator<AimAdvertCompanion>() {
        @Override
        public AimAdvertCompanion createFromParcel(Parcel in) {
            return new AimAdvertCompanion(in);
        }

        @Override
        public AimAdvertCompanion[] newArray(int size) {
            return new AimAdvertCompanion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(trackingEvents);
    }
}
