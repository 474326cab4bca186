/*
 * Holds one user record that Sugar ORM can persist through SugarRecord, and that can be passed
 * between Android components as a Parcelable. A record is filled in one of three ways: from a
 * server JSON object, from that JSON plus separately supplied token values, or from a Parcel
 * produced by writeToParcel. The parcel constructor and writeToParcel share one fixed field order,
 * and the two must always change together. Long fields start at -1 and String fields at null, so
 * any value a source does not supply keeps that default.
 */
package com.dalvedex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeUser extends SugarRecord<NodeUser> implements Parcelable {

    /**
     * Every Long starts at -1L, and a JSON constructor leaves it there when the key is absent or
     * cannot be read as a number, so -1 is what an unset numeric field looks like. writeToParcel
     * unboxes each of these, so none may be null when the object is parceled.
     */
    private Long id_user = -1L,level_user = -1L,  pays_residence_user = -1L,secteur_activite_user = -1L,profession_user = -1L,
            cree_par = -1L, modifie_par = -1L,etat_valide = -1L,online_user = -1L,lang_user = -1L,devise_user = -1L,old = -1L,
            role_id = -1L,abonnement_actif_id = -1L,preference_notification = -1L, preference_pays = -1L, preference_genre = -1L,
            unread_messages = -1L,expires_in=-1L;

    /**
     * Only setAbonnement fills this field. Neither JSON constructor reads it and writeToParcel
     * does not write it, so a copy rebuilt from a Parcel always has a null abonnement.
     */
    private NodeAbonnement abonnement;
    /**
     * These Strings start null and stay null when a JSON key is missing. Parcel.writeString and
     * readString carry a null through, so a null here survives a parcel round trip.
     */
    private String uuid, pseudo_user , password_user, image_user, law_user, nom_user,
            prenom_user, sexe_user,date_naiss_user, ville_user , adresse_user, email_user , phone_user   ,
            biographie_user, date_creation, date_modification, ip_user, connx_user, deconnx_user, session_user, skin, code_confirmation,
            date_confirmation, remember_token,token, token_type;

    /**
     * Reads values in exactly the order writeToParcel wrote them, one read per write. Parcel
     * values carry no names, so reordering or dropping a single read shifts every later value into
     * the wrong field without any error.
     */
    public NodeUser(Parcel pc) {

        // The first long is the SugarRecord row id that getId() wrote. Restoring it keeps the copy
        // tied to the same stored row; -1 stands for a user not saved yet, whose id stays null.
        long id = pc.readLong();
        setId(id == -1L ? null : id);
        // readLong returns a primitive that is boxed on the way in, so every Long field restored
        // from a parcel is non-null.
        setId_user(pc.readLong());
        setUuid(pc.readString());
        setPseudo_user(pc.readString());
        setPassword_user(pc.readString());
        setImage_user(pc.readString());
        setLaw_user(pc.readString());
        setLevel_user(pc.readLong());
        setNom_user(pc.readString());
        setPrenom_user(pc.readString());
        setSexe_user(pc.readString());
        setDate_naiss_user(pc.readString());
        setPays_residence_user(pc.readLong());
        setVille_user(pc.readString());
        setAdresse_user(pc.readString());
        setEmail_user(pc.readString());
        setPhone_user(pc.readString());
        setBiographie_user(pc.readString());
        setSecteur_activite_user(pc.readLong());
        setProfession_user(pc.readLong());
        setDate_creation(pc.readString());
        setDate_modification(pc.readString());
        setCree_par(pc.readLong());
        setModifie_par(pc.readLong());
        setEtat_valide(pc.readLong());
        // Two consecutive slots are read into ip_user, matching the two ip_user writes in
        // writeToParcel. The second read is the value that remains, and both reads must stay so
        // that online_user and everything after it line up.
        setIp_user(pc.readString());
        setIp_user(pc.readString());
        setOnline_user(pc.readLong());
        setConnx_user(pc.readString());
        setDeconnx_user(pc.readString());
        setSession_user(pc.readString());
        setLang_user(pc.readLong());
        setDevise_user(pc.readLong());
        setOld(pc.readLong());
        setSkin(pc.readString());
        setRole_id(pc.readLong());
        setCode_confirmation(pc.readString());
        setDate_confirmation(pc.readString());
        setRemember_token(pc.readString());
        setAbonnement_actif_id(pc.readLong());
        setPreference_notification(pc.readLong());
        setPreference_pays(pc.readLong());
        setPreference_genre(pc.readLong());
        setUnread_messages(pc.readLong());
        // The token values sit last in the parcel, in the same position as in writeToParcel. A
        // user built with the one-argument JSON constructor arrives here with null strings and an
        // expires_in of -1.
        setToken(pc.readString());
        setToken_type(pc.readString());
        setExpires_in(pc.readLong());
    }

    /**
     * Leaves every Long at -1 and every String null. The caller or the ORM fills the fields
     * through the setters.
     */
    public NodeUser() {
        super();
    }

    /**
     * Each key is read in its own try block, so a missing or unreadable key only leaves that field
     * at its default and the remaining keys are still read. This constructor never sets token,
     * token_type or expires_in, so they stay null, null and -1.
     */
    public NodeUser(JSONObject jSONObject) {

        try {
            // The Android JSONObject.getLong coerces where it can. For example, 42 or "42" gives
            // 42, and 3.7 gives 3. A JSON null or a non-numeric string throws JSONException, and
            // the field keeps -1.
            id_user = jSONObject.getLong("id_user");

        } catch (JSONException e) {

        }

        try {
            // getString coerces any present value to text, so a number 7 becomes "7" and a JSON
            // null becomes the four-character string "null" rather than a Java null. Only a
            // missing key leaves the field null.
            uuid = jSONObject.getString("uuid");

        } catch (JSONException e) {

        }
        try {
            pseudo_user = jSONObject.getString("pseudo_user");

        } catch (JSONException e) {

        }
        try {
            password_user = jSONObject.getString("password_user");

        } catch (JSONException e) {

        }
        try {
            image_user = jSONObject.getString("image_user");

        } catch (JSONException e) {

        }

        try {
            law_user = jSONObject.getString("law_user");

        } catch (JSONException e) {

        }
        try {
            level_user = jSONObject.getLong("level_user");

        } catch (JSONException e) {

        }

        try {
            nom_user = jSONObject.getString("nom_user");

        } catch (JSONException e) {

        }

        try {
            prenom_user = jSONObject.getString("prenom_user");

        } catch (JSONException e) {

        }
        try {
            sexe_user = jSONObject.getString("sexe_user");

        } catch (JSONException e) {

        }

        try {
            date_naiss_user = jSONObject.getString("date_naiss_user");

        } catch (JSONException e) {

        }

        try {
            pays_residence_user = jSONObject.getLong("pays_residence_user");

        } catch (JSONException e) {

        }
        try {
            ville_user = jSONObject.getString("ville_user");

        } catch (JSONException e) {

        }
        try {
            adresse_user = jSONObject.getString("adresse_user");

        } catch (JSONException e) {

        }

        try {
            email_user = jSONObject.getString("email_user");

        } catch (JSONException e) {

        }
        try {
            phone_user = jSONObject.getString("phone_user");

        } catch (JSONException e) {

        }

        try {
            biographie_user = jSONObject.getString("biographie_user");

        } catch (JSONException e) {

        }

        try {
            secteur_activite_user = jSONObject.getLong("secteur_activite_user");

        } catch (JSONException e) {

        }

        try {
            profession_user = jSONObject.getLong("profession_user");

        } catch (JSONException e) {

        }

        try {
            date_creation = jSONObject.getString("date_creation");

        } catch (JSONException e) {

        }
        try {
            date_modification = jSONObject.getString("date_modification");

        } catch (JSONException e) {

        }

        try {
            cree_par = jSONObject.getLong("cree_par");

        } catch (JSONException e) {

        }
        try {
            modifie_par = jSONObject.getLong("modifie_par");

        } catch (JSONException e) {

        }
        try {
            etat_valide = jSONObject.getLong("etat_valide");

        } catch (JSONException e) {

        }
        try {
            ip_user = jSONObject.getString("ip_user");

        } catch (JSONException e) {

        }

        try {
            online_user = jSONObject.getLong("online_user");

        } catch (JSONException e) {

        }

        try {
            connx_user = jSONObject.getString("connx_user");

        } catch (JSONException e) {

        }
        try {
            deconnx_user = jSONObject.getString("deconnx_user");

        } catch (JSONException e) {

        }
        try {
            session_user = jSONObject.getString("session_user");

        } catch (JSONException e) {

        }
        try {
            lang_user = jSONObject.getLong("lang_user");

        } catch (JSONException e) {

        }
        try {
            devise_user = jSONObject.getLong("devise_user");

        } catch (JSONException e) {

        }

        try {
            // A missing or non-numeric "old" leaves this field at -1, like every other Long read
            // here.
            old = jSONObject.getLong("old");

        } catch (JSONException e) {

        }

        try {
            skin = jSONObject.getString("skin");

        } catch (JSONException e) {

        }
        try {
            role_id = jSONObject.getLong("role_id");

        } catch (JSONException e) {

        }
        try {
            code_confirmation = jSONObject.getString("code_confirmation");

        } catch (JSONException e) {

        }

        try {
            date_confirmation = jSONObject.getString("date_confirmation");

        } catch (JSONException e) {

        }
        try {
            remember_token = jSONObject.getString("remember_token");

        } catch (JSONException e) {

        }
        try {
            abonnement_actif_id = jSONObject.getLong("abonnement_actif_id");

        } catch (JSONException e) {

        }

        try {
            preference_notification = jSONObject.getLong("preference_notification");

        } catch (JSONException e) {

        }

        try {
            preference_pays = jSONObject.getLong("preference_pays");

        } catch (JSONException e) {

        }
        try {
            preference_genre = jSONObject.getLong("preference_genre");

        } catch (JSONException e) {

        }
        try {
            // After this last read, any field the JSON lacked still holds its declared default.
            // Callers can only tell "absent" from "present" by comparing against -1 or null.
            unread_messages = jSONObject.getLong("unread_messages");

        } catch (JSONException e) {

        }

    }


    /**
     * Reads the same keys, with the same per-key fallback, as the one-argument JSON constructor,
     * then takes the three token values from the parameters instead of from the JSON. A null
     * expires_in is stored as given, and it would make writeToParcel throw NullPointerException
     * when unboxed.
     */
    public NodeUser(JSONObject jSONObject,String token,String token_type , Long expires_in) {

        try {
            id_user = jSONObject.getLong("id_user");

        } catch (JSONException e) {

        }

            try {
                uuid = jSONObject.getString("uuid");

            } catch (JSONException e) {

            }
            try {
                pseudo_user = jSONObject.getString("pseudo_user");

            } catch (JSONException e) {

            }
            try {
                password_user = jSONObject.getString("password_user");

            } catch (JSONException e) {

            }
            try {
                image_user = jSONObject.getString("image_user");

            } catch (JSONException e) {

            }

            try {
                law_user = jSONObject.getString("law_user");

            } catch (JSONException e) {

            }
            try {
                level_user = jSONObject.getLong("level_user");

            } catch (JSONException e) {

            }

            try {
                nom_user = jSONObject.getString("nom_user");

            } catch (JSONException e) {

            }

            try {
                prenom_user = jSONObject.getString("prenom_user");

            } catch (JSONException e) {

            }
            try {
                sexe_user = jSONObject.getString("sexe_user");

            } catch (JSONException e) {

            }

            try {
                date_naiss_user = jSONObject.getString("date_naiss_user");

            } catch (JSONException e) {

            }

            try {
                pays_residence_user = jSONObject.getLong("pays_residence_user");

            } catch (JSONException e) {

            }
            try {
                ville_user = jSONObject.getString("ville_user");

            } catch (JSONException e) {

            }
            try {
                adresse_user = jSONObject.getString("adresse_user");

            } catch (JSONException e) {

            }

            try {
                email_user = jSONObject.getString("email_user");

            } catch (JSONException e) {

            }
            try {
                phone_user = jSONObject.getString("phone_user");

            } catch (JSONException e) {

            }

            try {
                biographie_user = jSONObject.getString("biographie_user");

            } catch (JSONException e) {

            }

            try {
                secteur_activite_user = jSONObject.getLong("secteur_activite_user");

            } catch (JSONException e) {

            }

            try {
                profession_user = jSONObject.getLong("profession_user");

            } catch (JSONException e) {

            }

            try {
                date_creation = jSONObject.getString("date_creation");

            } catch (JSONException e) {

            }
            try {
                date_modification = jSONObject.getString("date_modification");

            } catch (JSONException e) {

            }

            try {
                cree_par = jSONObject.getLong("cree_par");

            } catch (JSONException e) {

            }
            try {
                modifie_par = jSONObject.getLong("modifie_par");

            } catch (JSONException e) {

            }
            try {
                etat_valide = jSONObject.getLong("etat_valide");

            } catch (JSONException e) {

            }
            try {
                ip_user = jSONObject.getString("ip_user");

            } catch (JSONException e) {

            }

            try {
                online_user = jSONObject.getLong("online_user");

            } catch (JSONException e) {

            }

            try {
                connx_user = jSONObject.getString("connx_user");

            } catch (JSONException e) {

            }
            try {
                deconnx_user = jSONObject.getString("deconnx_user");

            } catch (JSONException e) {

            }
            try {
                session_user = jSONObject.getString("session_user");

            } catch (JSONException e) {

            }
            try {
                lang_user = jSONObject.getLong("lang_user");

            } catch (JSONException e) {

            }
            try {
                devise_user = jSONObject.getLong("devise_user");

            } catch (JSONException e) {

            }

            try {
                old = jSONObject.getLong("old");

            } catch (JSONException e) {

            }

            try {
                skin = jSONObject.getString("skin");

            } catch (JSONException e) {

            }
            try {
                role_id = jSONObject.getLong("role_id");

            } catch (JSONException e) {

            }
            try {
                code_confirmation = jSONObject.getString("code_confirmation");

            } catch (JSONException e) {

            }

            try {
                date_confirmation = jSONObject.getString("date_confirmation");

            } catch (JSONException e) {

            }
            try {
                remember_token = jSONObject.getString("remember_token");

            } catch (JSONException e) {

            }
            try {
                abonnement_actif_id = jSONObject.getLong("abonnement_actif_id");

            } catch (JSONException e) {

            }

            try {
                preference_notification = jSONObject.getLong("preference_notification");

            } catch (JSONException e) {

            }

            try {
                preference_pays = jSONObject.getLong("preference_pays");

            } catch (JSONException e) {

            }
            try {
                preference_genre = jSONObject.getLong("preference_genre");

            } catch (JSONException e) {

            }
            try {
                unread_messages = jSONObject.getLong("unread_messages");

            } catch (JSONException e) {

            }

            // These assignments run whatever the JSON contained, so the parameters are the only
            // source of the token values. No "token" key is read from the JSON.
            this.token = token;
            this.token_type = token_type;
            this.expires_in = expires_in;

    }

    /**
     * Returns 0 because writeToParcel writes only longs and strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must write exactly what NodeUser(Parcel) reads, in the same order. Any new field needs a
     * matching write here and read there at the same position.
     */
    @Override
    public void writeToParcel(Parcel pc, int i) {

        // writeLong takes a primitive, so each Long getter here is unboxed. The record's row id
        // goes first, ahead of id_user, as -1 while the user is not saved.
        pc.writeLong(getId() == null ? -1L : getId());
        // Each writeLong of a Long getter throws NullPointerException if that field was set to
        // null. The JSON constructors never assign null to a Long, but the setters and the
        // expires_in parameter can.
        pc.writeLong(getId_user());
        pc.writeString(getUuid());
        pc.writeString(getPseudo_user());
        pc.writeString(getPassword_user());
        pc.writeString(getImage_user());
        pc.writeString(getLaw_user());
        pc.writeLong(getLevel_user());
        pc.writeString(getNom_user());
        pc.writeString(getPrenom_user());
        pc.writeString(getSexe_user());
        pc.writeString(getDate_naiss_user());
        pc.writeLong(getPays_residence_user());
        pc.writeString(getVille_user());
        pc.writeString(getAdresse_user());
        pc.writeString(getEmail_user());
        pc.writeString(getPhone_user());
        pc.writeString(getBiographie_user());
        pc.writeLong(getSecteur_activite_user());
        pc.writeLong(getProfession_user());
        pc.writeString(getDate_creation());
        pc.writeString(getDate_modification());
        pc.writeLong(getCree_par());
        pc.writeLong(getModifie_par());
        pc.writeLong(getEtat_valide());
        // ip_user is written twice, in adjacent slots, mirroring the two reads in the parcel
        // constructor. Removing one side alone would shift every later value.
        pc.writeString(getIp_user());
        pc.writeString(getIp_user());
        pc.writeLong(getOnline_user());
        pc.writeString(getConnx_user());
        pc.writeString(getDeconnx_user());
        pc.writeString(getSession_user());
        pc.writeLong(getLang_user());
        pc.writeLong(getDevise_user());
        pc.writeLong(getOld());
        pc.writeString(getSkin());
        pc.writeLong(getRole_id());
        pc.writeString(getCode_confirmation());
        pc.writeString(getDate_confirmation());
        pc.writeString(getRemember_token());
        pc.writeLong(getAbonnement_actif_id());
        pc.writeLong(getPreference_notification());
        pc.writeLong(getPreference_pays());
        pc.writeLong(getPreference_genre());
        pc.writeLong(getUnread_messages());
        // The two token strings may be null here, for example after the one-argument JSON
        // constructor, and writeString handles that.
        pc.writeString(getToken());
        pc.writeString(getToken_type());
        // This final unboxing is the one most exposed to null, since the token constructor stores
        // expires_in without a check.
        pc.writeLong(getExpires_in());

    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild NodeUser objects
     * from a Parcel. createFromParcel delegates to the parcel constructor.
     */
    public static final Parcelable.Creator<NodeUser> CREATOR = new Parcelable.Creator<NodeUser>() {
        public NodeUser createFromParcel(Parcel pc) {
            return new NodeUser(pc);
        }

        // Returns an array of nulls of the requested size for the framework to fill.
        public NodeUser[] newArray(int size) {
            return new NodeUser[size];
        }
    };

    public Long getId_user() {
        return id_user;
    }

    public void setId_user(Long id_user) {
        this.id_user = id_user;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPseudo_user() {
        return pseudo_user;
    }

    public void setPseudo_user(String pseudo_user) {
        this.pseudo_user = pseudo_user;
    }

    public String getPassword_user() {
        return password_user;
    }

    public void setPassword_user(String password_user) {
        this.password_user = password_user;
    }

    public String getImage_user() {
        return image_user;
    }

    public void setImage_user(String image_user) {
        this.image_user = image_user;
    }

    public String getLaw_user() {
        return law_user;
    }

    public void setLaw_user(String law_user) {
        this.law_user = law_user;
    }

    public Long getLevel_user() {
        return level_user;
    }

    public void setLevel_user(Long level_user) {
        this.level_user = level_user;
    }

    public String getNom_user() {
        return nom_user;
    }

    public void setNom_user(String nom_user) {
        this.nom_user = nom_user;
    }

    public String getPrenom_user() {
        return prenom_user;
    }

    public void setPrenom_user(String prenom_user) {
        this.prenom_user = prenom_user;
    }

    public String getSexe_user() {
        return sexe_user;
    }

    public void setSexe_user(String sexe_user) {
        this.sexe_user = sexe_user;
    }

    public String getDate_naiss_user() {
        return date_naiss_user;
    }

    public void setDate_naiss_user(String date_naiss_user) {
        this.date_naiss_user = date_naiss_user;
    }

    public Long getPays_residence_user() {
        return pays_residence_user;
    }

    public void setPays_residence_user(Long pays_residence_user) {
        this.pays_residence_user = pays_residence_user;
    }

    public String getVille_user() {
        return ville_user;
    }

    public void setVille_user(String ville_user) {
        this.ville_user = ville_user;
    }

    public String getAdresse_user() {
        return adresse_user;
    }

    public void setAdresse_user(String adresse_user) {
        this.adresse_user = adresse_user;
    }

    public String getEmail_user() {
        return email_user;
    }

    public void setEmail_user(String email_user) {
        this.email_user = email_user;
    }

    public String getPhone_user() {
        return phone_user;
    }

    public void setPhone_user(String phone_user) {
        this.phone_user = phone_user;
    }

    public String getBiographie_user() {
        return biographie_user;
    }

    public void setBiographie_user(String biographie_user) {
        this.biographie_user = biographie_user;
    }

    public Long getSecteur_activite_user() {
        return secteur_activite_user;
    }

    public void setSecteur_activite_user(Long secteur_activite_user) {
        this.secteur_activite_user = secteur_activite_user;
    }

    public Long getProfession_user() {
        return profession_user;
    }

    public void setProfession_user(Long profession_user) {
        this.profession_user = profession_user;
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

    public Long getCree_par() {
        return cree_par;
    }

    public void setCree_par(Long cree_par) {
        this.cree_par = cree_par;
    }

    public Long getModifie_par() {
        return modifie_par;
    }

    public void setModifie_par(Long modifie_par) {
        this.modifie_par = modifie_par;
    }

    public Long getEtat_valide() {
        return etat_valide;
    }

    public void setEtat_valide(Long etat_valide) {
        this.etat_valide = etat_valide;
    }

    public String getIp_user() {
        return ip_user;
    }

    public void setIp_user(String ip_user) {
        this.ip_user = ip_user;
    }

    public Long getOnline_user() {
        return online_user;
    }

    public void setOnline_user(Long online_user) {
        this.online_user = online_user;
    }

    public String getConnx_user() {
        return connx_user;
    }

    public void setConnx_user(String connx_user) {
        this.connx_user = connx_user;
    }

    public String getDeconnx_user() {
        return deconnx_user;
    }

    public void setDeconnx_user(String deconnx_user) {
        this.deconnx_user = deconnx_user;
    }

    public String getSession_user() {
        return session_user;
    }

    public void setSession_user(String session_user) {
        this.session_user = session_user;
    }

    public Long getLang_user() {
        return lang_user;
    }

    public void setLang_user(Long lang_user) {
        this.lang_user = lang_user;
    }

    public Long getDevise_user() {
        return devise_user;
    }

    public void setDevise_user(Long devise_user) {
        this.devise_user = devise_user;
    }

    public Long getOld() {
        return old;
    }

    public void setOld(Long old) {
        this.old = old;
    }

    public String getSkin() {
        return skin;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public Long getRole_id() {
        return role_id;
    }

    public void setRole_id(Long role_id) {
        this.role_id = role_id;
    }

    public String getCode_confirmation() {
        return code_confirmation;
    }

    public void setCode_confirmation(String code_confirmation) {
        this.code_confirmation = code_confirmation;
    }

    public String getDate_confirmation() {
        return date_confirmation;
    }

    public void setDate_confirmation(String date_confirmation) {
        this.date_confirmation = date_confirmation;
    }

    public String getRemember_token() {
        return remember_token;
    }

    public void setRemember_token(String remember_token) {
        this.remember_token = remember_token;
    }

    public Long getAbonnement_actif_id() {
        return abonnement_actif_id;
    }

    public void setAbonnement_actif_id(Long abonnement_actif_id) {
        this.abonnement_actif_id = abonnement_actif_id;
    }

    public Long getPreference_notification() {
        return preference_notification;
    }

    public void setPreference_notification(Long preference_notification) {
        this.preference_notification = preference_notification;
    }

    public Long getPreference_pays() {
        return preference_pays;
    }

    public void setPreference_pays(Long preference_pays) {
        this.preference_pays = preference_pays;
    }

    public Long getPreference_genre() {
        return preference_genre;
    }

    public void setPreference_genre(Long preference_genre) {
        this.preference_genre = preference_genre;
    }

    public Long getUnread_messages() {
        return unread_messages;
    }

    public void setUnread_messages(Long unread_messages) {
        this.unread_messages = unread_messages;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken_type() {
        return token_type;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }


    public Long getExpires_in() {
        return expires_in;
    }

    /**
     * A null passed here is stored as is, and it makes the next writeToParcel call throw when the
     * value is unboxed.
     */
    public void setExpires_in(Long expires_in) {
        this.expires_in = expires_in;
    }

    /**
     * The only way this reference is set. It is not carried through writeToParcel, so it must be
     * set again on any copy rebuilt from a Parcel.
     */
    public void setAbonnement(NodeAbonnement abonnement) {
        this.abonnement = abonnement;
    }
    public NodeAbonnement getAbonnement() {
        return abonnement;
    }
}
