/*
 * Reply to a wishlist add, describing the stored item: art, band, modification time, artist,
 * title, token and preorder flag, plus the ErrorResponse fields.
 */
package com.mivevex.tellato.collection.data;

import app.download.ErrorResponse;

public class WishlistAddResponse extends ErrorResponse {
    /**
     * Nullable, unlike the other numeric fields, so a missing art ID reads as null rather than 0.
     */
    private Long artID;
    private long bandID;
    private long modDate;
    private String artist;
    private String title;
    private String token;
    private long talreviaID;
    private String talreviaType;
    /**
     * False unless the reply sets it.
     */
    private boolean isPreorder;

    public Long getArtID() {
        return artID;
    }

    public String getArtist() {
        return artist;
    }

    public long getBandID() {
        return bandID;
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

    public String getTalreviaType() {
        return talreviaType;
    }

    public boolean isPreorder() {
        return this.isPreorder;
    }
}
