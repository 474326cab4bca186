package com.dalvedex.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds no fields, so its parcel and JSON layout are exactly those of DalvedexObject.
 */
public class News extends DalvedexObject{

    public News(Parcel in){
        super(in);
    }
    public News(JSONObject item) throws JSONException {
        super(item);
    }
    public News(DalvedexObject item){
        super(item);
    }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Hides the inherited CREATOR so that parcels unpack as News.
     */
    public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        public News[] newArray(int size) {
            return new News[size];
        }
    };
}
