/*
 * Represents a subscription record (reference, user, amount, start and end dates, active state,
 * payment mode and audit dates) that extends Sugar ORM's SugarRecord. It can also be filled from a
 * server JSON object and passed between Android components as a Parcel. The JSON constructor reads
 * each key separately and leaves absent ones null, while writeToParcel replaces null numbers with
 * -1 so the Parcel constructor always has a value to read.
 */
package com.dalvedex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeAbonnement extends SugarRecord<NodeAbonnement> implements Parcelable{

    /**
     * Numeric fields use boxed types so that null can mark a value the JSON did not supply.
     */
    private Long id_abonnement;
    private String ref_abonnement;
    private Long user_id;
    private Double montant;
    private String date_debut;
    private String date_fin;
    private Long etat_actif;
    private Long mode_paiement_id;
    private String date_creation;
    private String date_modification;


    /**
     * Leaves every field null; Sugar ORM uses a no-argument constructor when it loads records.
     */
    public NodeAbonnement(){}

    /**
     * Each key sits in its own try, so a key that is absent or can't be converted leaves only that
     * field null while the rest still load. No JSONException escapes this constructor.
     */
    public NodeAbonnement(JSONObject j){
        try{this.id_abonnement = j.getLong("id_abonnement");}catch (JSONException e){}
        try{this.ref_abonnement = j.getString("ref_abonnement");}catch (JSONException e){}
        try{this.user_id = j.getLong("user_id");}catch (JSONException e){}
        // Read with getDouble, so an amount sent as a numeric string is converted by org.json
        // rather than rejected.
        try{this.montant = j.getDouble("montant");}catch (JSONException e){}
        try{this.date_debut = j.getString("date_debut");}catch (JSONException e){}
        try{this.date_fin = j.getString("date_fin");}catch (JSONException e){}
        try{this.etat_actif = j.getLong("etat_actif");}catch (JSONException e){}
        try{this.mode_paiement_id = j.getLong("mode_paiement_id");}catch (JSONException e){}
        try{this.date_creation = j.getString("date_creation");}catch (JSONException e){}
        try{this.date_modification = j.getString("date_modification");}catch (JSONException e){}
    }

    /**
     * Reads in the order writeToParcel writes: long, string, long, double, two strings, two longs,
     * two strings. A field that was null before parcelling comes back as -1 (or -1.0 for montant),
     * not null.
     */
    public NodeAbonnement(Parcel in){

        setId_abonnement(in.readLong());
        setRef_abonnement(in.readString());
        setUser_id(in.readLong());
        setMontant(in.readDouble());
        setDate_debut(in.readString());
        setDate_fin(in.readString());
        setEtat_actif(in.readLong());
        setMode_paiement_id(in.readLong());
        setDate_creation(in.readString());
        setDate_modification(in.readString());
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * writeLong and writeDouble take primitives, so a Long or Double field left null by the JSON
     * constructor is written as -1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The -1 substitute matters because unboxing a null Long or Double for writeLong or
        // writeDouble would throw NullPointerException.
        dest.writeLong(this.id_abonnement == null ? -1L : this.id_abonnement);
        dest.writeString(this.ref_abonnement);
        dest.writeLong(this.user_id == null ? -1L : this.user_id);
        dest.writeDouble(this.montant == null ? -1 : this.montant);
        dest.writeString(this.date_debut);
        dest.writeString(this.date_fin);
        dest.writeLong(this.etat_actif == null ? -1L : this.etat_actif);
        dest.writeLong(this.mode_paiement_id == null ? -1L : this.mode_paiement_id);
        dest.writeString(this.date_creation);
        dest.writeString(this.date_modification);

    }

    public Long getId_abonnement() {
        return id_abonnement;
    }

    public void setId_abonnement(Long id_abonnement) {
        this.id_abonnement = id_abonnement;
    }

    public String getRef_abonnement() {
        return ref_abonnement;
    }

    public void setRef_abonnement(String ref_abonnement) {
        this.ref_abonnement = ref_abonnement;
    }

    public Long getUser_id() {
        return user_id;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }

    public Double getMontant() {
        return montant;
    }

    public void setMontant(Double montant) {
        this.montant = montant;
    }

    public String getDate_debut() {
        return date_debut;
    }

    public void setDate_debut(String date_debut) {
        this.date_debut = date_debut;
    }

    public String getDate_fin() {
        return date_fin;
    }

    public void setDate_fin(String date_fin) {
        this.date_fin = date_fin;
    }

    public Long getEtat_actif() {
        return etat_actif;
    }

    public void setEtat_actif(Long etat_actif) {
        this.etat_actif = etat_actif;
    }

    public Long getMode_paiement_id() {
        return mode_paiement_id;
    }

    public void setMode_paiement_id(Long mode_paiement_id) {
        this.mode_paiement_id = mode_paiement_id;
    }

    public String getDate_creation() {
        return date_creation;
    }

    public void setDate_creation(String date_creation) {
        this.date_creation = date_creation;
    }

    public String getDate_modification() {
        return date_modification;
    }

    public void setDate_modification(String date_modification) {
        this.date_modification = date_modification;
    }

    /**
     * Android looks up this static CREATOR by name to rebuild a NodeAbonnement through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<NodeAbonnement> CREATOR = new Parcelable.Creator<NodeAbonnement>() {
        public NodeAbonnement createFromParcel(Parcel in) {
            return new NodeAbonnement(in);
        }

        public NodeAbonnement[] newArray(int size) {
            return new NodeAbonnement[size];
        }
    };
}
