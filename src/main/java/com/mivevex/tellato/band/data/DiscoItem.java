package com.mivevex.tellato.band.data;

import java.util.Date;

/**
 * One album or track of a band's discography, as the band_details endpoints return it. Gson
 * fills the fields.
 */
public class DiscoItem {
    private String itemType;
    private long itemID;
    private long bandID;
    private String title;
    private String artistName;
    private Long artID;
    private Date releaseDate;

    public DiscoItem() {
    }

    public String getItemType() {
        return itemType;
    }

    public long getItemId() {
        return itemID;
    }

    public long getBandId() {
        return bandID;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null when the item carries no artist of its own.
     */
    public String getArtist() {
        return artistName;
    }

    public Long getArtId() {
        return artID;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }
}
