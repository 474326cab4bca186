package com.dalvedex.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds no fields, so its parcel and JSON layout are exactly those of DalvedexObject.
 */
public class Music extends DalvedexObject{

    public Music(Parcel in){
        super(in);
    }
    public Music(JSONObject item) throws JSONException {
        super(item);
    }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Hides the inherited CREATOR so that parcels unpack as Music.
     */
    public static final Parcelable.Creator<Music> CREATOR = new Parcelable.Creator<Music>() {
        public Music createFromParcel(Parcel in) {
            return new Music(in);
        }

        public Music[] newArray(int size) {
            return new Music[size];
        }
    };
}
