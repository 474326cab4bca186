package com.dalvedex.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds no fields, so its parcel and JSON layout are exactly those of DalvedexObject.
 */
public class Video extends DalvedexObject{

    public Video(Parcel in){
        super(in);
    }
    public Video(JSONObject item) throws JSONException {
        super(item);
    }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Hides the inherited CREATOR so that parcels unpack as Video.
     */
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
