/*
 * Holds one comment's data (ids, type, validity state, text, creation and edit stamps, and the
 * poster's pseudonym and image) and carries it between Android components as a Parcel.
 * writeToParcel and the Parcel constructor move the eleven fields in one fixed order, four ints
 * then seven strings. CREATOR ties that constructor to the framework, so the three must change
 * together.
 */
package com.dalvedex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Commentaire implements Parcelable {


    private int id_commentaire;
    private int id_item;
    private int type_commentaire;
    private int etat_valide;
    private String libelle_commentaire;
    /**
     * Dates are kept as plain strings; nothing here parses or checks their format.
     */
    private String date_creation;
    private String date_modification;
    private String cree_par;
    private String modifie_par;
    private String pseudo_user;
    private String image_user;


    /**
     * Leaves every int at 0 and every String null until the setters fill them.
     */
    public Commentaire() {}

    /**
     * Rebuilds a comment by reading values in exactly the order writeToParcel wrote them; reading
     * one out of place would shift every later value into the wrong field.
     */
    public Commentaire(Parcel in){

        setId_commentaire(in.readInt());
        setId_item(in.readInt());
        setType_commentaire(in.readInt());
        setEtat_valide(in.readInt());
        setLibelle_commentaire(in.readString());
        setDate_creation(in.readString());
        setDate_modification(in.readString());
        setCree_par(in.readString());
        setModifie_par(in.readString());
        setPseudo_user(in.readString());
        setImage_user(in.readString());
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor needing special parcel handling.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Ints go first and strings after, matching the read order in the Parcel constructor; a
        // null String is written and read back as null.
        dest.writeInt(this.id_commentaire);
        dest.writeInt(this.id_item);
        dest.writeInt(this.type_commentaire);
        dest.writeInt(this.etat_valide);
        dest.writeString(this.libelle_commentaire);
        dest.writeString(this.date_creation);
        dest.writeString(this.date_modification);
        dest.writeString(this.cree_par);
        dest.writeString(this.modifie_par);
        dest.writeString(this.pseudo_user);
        dest.writeString(this.image_user);

    }

    public int getId_commentaire() {
        return id_commentaire;
    }

    public void setId_commentaire(int id_commentaire) {
        this.id_commentaire = id_commentaire;
    }

    public int getId_item() {
        return id_item;
    }

    public void setId_item(int id_item) {
        this.id_item = id_item;
    }

    public int getType_commentaire() {
        return type_commentaire;
    }

    public void setType_commentaire(int type_commentaire) {
        this.type_commentaire = type_commentaire;
    }

    public int getEtat_valide() {
        return etat_valide;
    }

    public void setEtat_valide(int etat_valide) {
        this.etat_valide = etat_valide;
    }

    public String getLibelle_commentaire() {
        return libelle_commentaire;
    }

    public void setLibelle_commentaire(String libelle_commentaire) {
        this.libelle_commentaire = libelle_commentaire;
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

    public String getCree_par() {
        return cree_par;
    }

    public void setCree_par(String cree_par) {
        this.cree_par = cree_par;
    }

    public String getModifie_par() {
        return modifie_par;
    }

    public void setModifie_par(String modifie_par) {
        this.modifie_par = modifie_par;
    }

    public String getPseudo_user() {
        return pseudo_user;
    }

    public void setPseudo_user(String pseudo_user) {
        this.pseudo_user = pseudo_user;
    }

    public String getImage_user() {
        return image_user;
    }

    public void setImage_user(String image_user) {
        this.image_user = image_user;
    }

    /**
     * Android finds this static field by the name CREATOR when it rebuilds a Commentaire from a
     * parcel; createFromParcel delegates to the Parcel constructor and newArray sizes typed
     * arrays.
     */
    public static final Parcelable.Creator<Commentaire> CREATOR = new Parcelable.Creator<Commentaire>() {
        public Commentaire createFromParcel(Parcel in) {
            return new Commentaire(in);
        }

        public Commentaire[] newArray(int size) {
            return new Commentaire[size];
        }
    };
}
