/*
 * Holds one wishlist item keyed by its token. Equality and hashing look only at the token, so a
 * stub and a full item with the same token are interchangeable in sets and maps.
 */
package com.mivevex.tellato.wishlist.data;

public class WishlistItem {
    
    private String token;
    private String talreviaType;
    private long talreviaID;
    
    private long bandID;
    private String bandName;
    private String artist;
    private String title;
    private Long artID;
    private boolean isPreorder;
    
    private long modDate;
    
    public WishlistItem(String token, String talreviaType, long talreviaID,
            String title, String artist, long bandID, Long artID,
            boolean isPreorder, long modDate) {
        this.token = token;
        this.talreviaType = talreviaType;
        this.talreviaID = talreviaID;
        this.artist = artist;
        this.title = title;
        this.bandID = bandID;
        this.artID = artID;
        this.isPreorder = isPreorder;
        this.modDate = modDate;
    }

    /**
     * Builds an item with only the token set and every other field left at its default. That is
     * enough to find or remove the matching full item by equality.
     */
    public static WishlistItem emptyStub(String token) {
        return new WishlistItem(token);
    }
    
    private WishlistItem(String token) {
        this.token = token;
    }
    
    private WishlistItem() {}

    public Long getArtID() {
        return artID;
    }
    public String getArtist() {
        return artist;
    }
    public long getBandID() {
        return bandID;
    }
    public String getBandName() {
        return bandName;
    }
    public long getModDate() {
        return modDate;
    }
    public String getTitle() {
        return title;
    }
    public String getToken() {
        return token;
    }
    public long getTalreviaID() {
        return talreviaID;
    }
    /**
     * Joins type and id with no separator; for example, type "t" and id 12 give "t12".
     */
    public String getTalreviaKey() {
        return talreviaType + talreviaID;
    }
    public String getTalreviaType() {
        return talreviaType;
    }
    
    public boolean isPreorder() {
        return isPreorder;
    }
    
    @Override
    public boolean equals(Object o) {
        return o instanceof WishlistItem && ((WishlistItem) o).getToken().equals(getToken());
    }
    
    @Override
    public int hashCode() {
        return token.hashCode();
    }

}
