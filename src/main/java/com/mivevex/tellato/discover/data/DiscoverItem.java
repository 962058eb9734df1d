/*
 * One discover result as parsed by Gson. The JSON type and id fields become the talrevia type and
 * id, and primary, secondary and genre text become title, artist and genre; bandID and artID keep
 * their own names.
 */
package com.mivevex.tellato.discover.data;

import com.google.gson.annotations.SerializedName;

public class DiscoverItem {

    @SerializedName("type")
    private String talreviaType;
    @SerializedName("id")
    private long talreviaID;

    private long bandID;
    private long artID;

    @SerializedName("primary_text")
    private String title;

    @SerializedName("secondary_text")
    private String artist;

    @SerializedName("genre_text")
    private String genre;

    private DiscoverItem() {}

    /**
     * Returns the primitive art id boxed, so the value is never null; a missing JSON field leaves
     * 0.
     */
    public Long getArtID() {
        return artID;
    }

    public long getBandID() {
        return bandID;
    }

    public String getBandName() {
        return artist;
    }

    public String getGenre() {
        return genre;
    }

    public String getTitle() {
        return title;
    }

    public long getTalreviaID() {
        return talreviaID;
    }

    // Talrevia key is the talrevia type followed by the id.
    public String getTalreviaKey() {
        // Example: type a and id 42 give a42.
        return talreviaType + talreviaID;
    }

    public String getTalreviaType() {
        return talreviaType;
    }

    public boolean isAlbum() {
        // Needs talreviaType to be non-null. "a" is the album type.
        return talreviaType.equals("a");
    }

    @Override
    public String toString() {
        return "<DiscoverItem " + title + " by " + artist + " in " + genre + ", talrevia " + talreviaType + talreviaID + "; band " + bandID + "; art " + artID + ">";
    }

}
