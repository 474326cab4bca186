/*
 * Gives DalvedexObject a concrete Parcelable type whose CREATOR rebuilds Pays instances, so
 * parcels and arrays come back typed as Pays.
 */
package com.dalvedex.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds no fields to DalvedexObject, so its parcel layout and JSON reading are entirely the
 * superclass's.
 */
public class Pays extends DalvedexObject implements Parcelable{

   public Pays(){
   }

    public Pays(Parcel pc) {
        super(pc);
    }

    /**
     * Lets any JSONException from the superclass propagate to the caller, unlike NodeUser, which
     * swallows failures key by key.
     */
    public Pays(JSONObject obj) throws JSONException{
        super(obj);

    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel,i);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Android under this exact name, so that unparceling yields Pays objects rather
     * than plain DalvedexObject ones.
     */
    public static final Parcelable.Creator<Pays> CREATOR= new Parcelable.Creator<Pays>() {
        public Pays createFromParcel(Parcel pc){
            return new Pays(pc);
        }

        public Pays[] newArray(int size){
            return new Pays[size];
        }
    };
}
