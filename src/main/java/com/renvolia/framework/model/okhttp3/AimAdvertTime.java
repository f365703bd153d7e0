package com.renvolia.framework.model.okhttp3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The daily window in which an advert may run: start and end as "HH:mm" (or "HHmm"), local time.
 */
public class AimAdvertTime implements Parcelable {

    private final String start;
    private final String end;

    public AimAdvertTime(JSONObject timeJSONObject) {
        start = timeJSONObject.optString("start", null);
        end = timeJSONObject.optString("end", null);
    }

    private AimAdvertTime(Parcel in) {
        start = in.readString();
        end = in.readString();
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public static final Creator<AimAdvertTime> CREATOR = new Creator<AimAdvertTime>() {
        @Override
        public AimAdvertTime createFromParcel(Parcel in) {
            return new AimAdvertTime(in);
        }

        @Override
        public AimAdvertTime[] newArray(int size) {
            return new AimAdvertTime[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(start);
        dest.writeString(end);
    }
}
