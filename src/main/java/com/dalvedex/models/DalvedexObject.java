/*
 * Models a content item (title, description, images, media, category, genre, country, author,
 * integer fields such as rating and comments, and an event date) that can be built three ways:
 * from a server JSON object, from a Parcel, or by copying another item. The JSON path reads every
 * key with strict getters, passes most text through MainActivity.toUtf8, and turns the imageall
 * payload into a list of strings. The Parcel path mirrors writeToParcel field for field. Evenement
 * extends it without adding fields, reusing all three constructors and the parcel layout.
 */
package com.dalvedex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvedex.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are protected, so subclasses such as Evenement can reach them without the getters.
 */
public class DalvedexObject implements Parcelable {

    protected int id;
    protected int type;
    protected int rating;
    protected int vues;
    protected int comments;
    protected String title;
    protected String description;
    protected String image;
    protected String image1;
    protected String media;
    protected String releaseYear;
    protected String categorie;
    protected String genre;
    protected String pays;
    protected String keywords;
    protected String author_name;
    protected String author_image;
    /**
     * List of image strings; the JSON constructor always sets it to a list, possibly empty, never
     * null.
     */
    protected ArrayList<String> imageall;
    protected String link;
    protected int sell;
    protected int old;
    /**
     * Kept as a raw string; the JSON and copy constructors both fall back to an empty string when
     * reading it throws.
     */
    protected String date_evenement;

    /**
     * Leaves ints at 0 and references, imageall included, null.
     */
    public DalvedexObject(){}

    /**
     * Copies field by field. The imageall list is shared with item rather than duplicated, so a
     * change to one list shows in both.
     */
    public DalvedexObject(DalvedexObject item){

        setId(item.getId());
        setTitle(item.getTitle());
        setDescription(item.getDescription());
        setImage(item.getImage());
        setImage1(item.getImage1());
        setMedia(item.getMedia());
        setReleaseYear(item.getReleaseYear());
        setCategorie(item.getCategorie());
        setGenre(item.getGenre());
        setPays(item.getPays());
        setKeywords(item.getKeywords());
        setAuthor_name(item.getAuthor_name());
        setAuthor_image(item.getAuthor_image());
        setRating(item.getRating());
        setType(item.getType());
        setVues(item.getVues());
        setComments(item.getComments());
        setImageall(item.getImageall());
        setLink(item.getLink());
        setSell(item.getSell());
        setOld(item.getOld());
        try{
            setDate_evenement(item.getDate_evenement());
        }catch (Exception e){
            setDate_evenement("");
        }

    }

    /**
     * Each getInt and getString throws JSONException when its key is absent or cannot be
     * converted, so any missing key other than date_evenement aborts the whole construction.
     */
    public DalvedexObject(JSONObject item) throws JSONException {

        setId(item.getInt("id"));
        // Text fields go through MainActivity.toUtf8 before storage, but link and date_evenement
        // are stored exactly as read.
        setTitle(MainActivity.toUtf8(item.getString("title")));
        setDescription(MainActivity.toUtf8(item.getString("description")));
        setImage(MainActivity.toUtf8(item.getString("image")));
        setImage1(MainActivity.toUtf8(item.getString("image1")));
        setMedia(MainActivity.toUtf8(item.getString("media")));
        setReleaseYear(MainActivity.toUtf8(item.getString("releaseYear")));
        setCategorie(MainActivity.toUtf8(item.getString("categorie")));
        setGenre(MainActivity.toUtf8(item.getString("genre")));
        setPays(MainActivity.toUtf8(item.getString("pays")));
        setKeywords(MainActivity.toUtf8(item.getString("keywords")));
        setAuthor_name(MainActivity.toUtf8(item.getString("author_name")));
        setAuthor_image(MainActivity.toUtf8(item.getString("author_image")));
        setRating(item.getInt("rating"));
        setType(item.getInt("type"));
        setVues(item.getInt("vues"));
        // The comment count is read as a string and then parsed, so a non-numeric value raises
        // NumberFormatException rather than JSONException.
        setComments(Integer.valueOf(item.getString("comments")));
        // "imageall" holds a JSON array whose first entry is a comma-separated list of images
        String imageall = item.getString("imageall").replace("\\\"","");
        ArrayList<String> img = new ArrayList<>();
        // By this point every backslash immediately followed by a quote has been removed from the
        // raw text. A value such as ["a.jpg,b.jpg"] parses to one entry that splits into a.jpg and
        // b.jpg; an empty array leaves the list empty.
        JSONArray reqJSONArray = new JSONArray(imageall);
        if(reqJSONArray.length() > 0){
            // Only the first array entry is used and later entries are ignored. String.split drops
            // trailing empty pieces, so "a,b," yields two images, while an empty first entry
            // yields a single empty string.
            String[] arrs = reqJSONArray.getString(0).split(",");
            for (int a = 0; a < arrs.length; a++) {
                img.add(arrs[a]);
            }
        }
        setImageall(img);
        setLink(item.getString("link"));
        setSell(item.getInt("sell"));
        setOld(item.getInt("old"));
        try{
            // A missing date_evenement is tolerated and becomes an empty string, unlike every
            // other key.
            setDate_evenement(item.getString("date_evenement"));
        }catch (Exception e){
            setDate_evenement("");
        }

    }
    /**
     * Reads in exactly the order writeToParcel writes, which is not the field declaration order:
     * id, twelve strings, four ints, the image list, link, two ints, then the date.
     */
    public DalvedexObject(Parcel in){
        setId(in.readInt());
        setTitle(in.readString());
        setDescription(in.readString());
        setImage(in.readString());
        setImage1(in.readString());
        setMedia(in.readString());
        setReleaseYear(in.readString());
        setCategorie(in.readString());
        setGenre(in.readString());
        setPays(in.readString());
        setKeywords(in.readString());
        setAuthor_name(in.readString());
        setAuthor_image(in.readString());
        setRating(in.readInt());
        setType(in.readInt());
        setVues(in.readInt());
        setComments(in.readInt());
        // readArrayList with the String class loader pairs with writeList; a list written as null
        // comes back null.
        setImageall(in.readArrayList(String.class.getClassLoader()));
        setLink(in.readString());
        setSell(in.readInt());
        setOld(in.readInt());
        setDate_evenement(in.readString());

    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    public int describeContents() { return 0; }

    public void writeToParcel(Parcel dest, int flags) {

        // Any change to the order or count of writes here must be mirrored in the Parcel
        // constructor, which Evenement also reuses through super.
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.image);
        dest.writeString(this.image1);
        dest.writeString(this.media);
        dest.writeString(this.releaseYear);
        dest.writeString(this.categorie);
        dest.writeString(this.genre);
        dest.writeString(this.pays);
        dest.writeString(this.keywords);
        dest.writeString(this.author_name);
        dest.writeString(this.author_image);
        dest.writeInt(this.rating);
        dest.writeInt(this.type);
        dest.writeInt(this.vues);
        dest.writeInt(this.comments);
        dest.writeList(this.imageall);
        dest.writeString(this.link);
        dest.writeInt(this.sell);
        dest.writeInt(this.old);
        dest.writeString(this.date_evenement);

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVues() {
        return vues;
    }

    public void setVues(int vues) {
        this.vues = vues;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage1() {
        return image1;
    }

    public void setImage1(String image1) {
        this.image1 = image1;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getReleaseYear() {
        return releaseYear;
    }

    public void setReleaseYear(String releaseYear) {
        this.releaseYear = releaseYear;
    }

    public String getCategorie() {
        return categorie;
    }

    public void setCategorie(String categorie) {
        this.categorie = categorie;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getPays() {
        return pays;
    }

    public void setPays(String pays) {
        this.pays = pays;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getAuthor_name() {
        return author_name;
    }

    public void setAuthor_name(String author_name) {
        this.author_name = author_name;
    }

    public String getAuthor_image() {
        return author_image;
    }

    public void setAuthor_image(String author_image) {
        this.author_image = author_image;
    }


    /**
     * Returns the stored list itself, so a caller that modifies it changes this object's images.
     */
    public ArrayList<String> getImageall() {
        return imageall;
    }

    /**
     * Stores the given list without copying it.
     */
    public void setImageall(ArrayList<String> imageall) {
        this.imageall = imageall;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getSell() {
        return sell;
    }

    public void setSell(int sell) {
        this.sell = sell;
    }

    public int getOld() {
        return old;
    }

    public void setOld(int old) {
        this.old = old;
    }

    public String getDate_evenement() {
        return date_evenement;
    }

    public void setDate_evenement(String date_evenement) {
        this.date_evenement = date_evenement;
    }

    public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        public News[] newArray(int size) {
            return new News[size];
        }
    };
}
