/*
 * Gives events their own Parcelable type on top of DalvedexObject. Each constructor delegates to
 * the matching parent constructor, and writeToParcel writes the parent layout unchanged.
 */
package com.dalvedex.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds no fields, so its parcel and JSON layout are exactly those of DalvedexObject.
 */
public class Evenement extends DalvedexObject{

    public Evenement(){
        super();
    }
    public Evenement(Parcel in){
        super(in);
    }
    public Evenement(JSONObject item) throws JSONException {
        super(item);
    }
    public Evenement(DalvedexObject item){
        super(item);
    }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Its own CREATOR makes unparcelling yield an Evenement, built through the Parcel constructor
     * that reads the parent layout.
     */
    public static final Parcelable.Creator<Evenement> CREATOR = new Parcelable.Creator<Evenement>() {
        public Evenement createFromParcel(Parcel in) {
            return new Evenement(in);
        }

        public Evenement[] newArray(int size) {
            return new Evenement[size];
        }
    };
}
